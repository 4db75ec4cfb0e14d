package com.syrerio.dsm.cloud.api;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/**
 * The jobs of cloud type "ibmcos" through CloudHandler, against S3Mock on loopback: those of
 * S3MockJobsTest, and IBM COS's own calls, which S3Mock answers with an error.
 */
class IBMCloudTest extends S3MockJobsTest {

	@Override
	String cloudType() {
		return "ibmcos";
	}

	@Override
	AbstractCloudProvider provider(String endpoint) {
		return new ProviderIBM(endpoint);
	}

	@Test
	void aProtectionS3MockAnswersWithAListingLeavesTheRetentionUnknown() {
		// -3 when the protection call gets a listing instead of a retention answer.
		assertEquals(-3, handler.getDefaultRetention(bucket));
	}

	@Test
	void anExtendedRetentionS3MockRefusesEndsInItsHttpStatus() {
		handler.writeObject(cloudPath, "obj", null, bytes("data"), 0, 0);
		// S3Mock's 400 is passed through as HTTP_BadRequest rather than a generic error.
		assertEquals(ReturnCode.HTTP_BadRequest, handler.extendObjectLock(bucket + "/subdir/obj", null, 2).getReturnCodeEnum());
	}

	@Test
	void aRestoreS3MockRefusesEndsInItsHttpStatus() {
		handler.writeObject(cloudPath, "obj", null, bytes("data"), 0, 0);
		assertEquals(ReturnCode.HTTP_BadRequest.getValue(), handler.restoreObject(cloudPath, "obj", 1, 0));
	}
}
