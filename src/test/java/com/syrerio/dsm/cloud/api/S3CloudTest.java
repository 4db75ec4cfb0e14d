/*
 * Runs every test of S3MockJobsTest with cloud type "s3" and ProviderS3. It adds object-lock
 * tests, whose buckets are prepared through the base class's admin client.
 */
package com.syrerio.dsm.cloud.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.amazonaws.services.s3.model.CreateBucketRequest;
import com.amazonaws.services.s3.model.DefaultRetention;
import com.amazonaws.services.s3.model.GetObjectRetentionRequest;
import com.amazonaws.services.s3.model.ObjectLockConfiguration;
import com.amazonaws.services.s3.model.ObjectLockRetentionMode;
import com.amazonaws.services.s3.model.ObjectLockRule;
import com.amazonaws.services.s3.model.SetObjectLockConfigurationRequest;

import java.util.Date;

import org.junit.jupiter.api.Test;

/**
 * The jobs of cloud type "s3" through CloudHandler, against S3Mock on loopback: those of S3MockJobsTest,
 * and those that only ProviderS3 has.
 */
class S3CloudTest extends S3MockJobsTest {

	@Override
	String cloudType() {
		// Passed by the base tests to CloudHandler.connect and verifyCredentials.
		return "s3";
	}

	@Override
	AbstractCloudProvider provider(String endpoint) {
		// Used by the base tests that call the provider directly, without CloudHandler.
		return new ProviderS3(endpoint);
	}

	@Test
	void createsAContainerWithObjectLock() {
		// Object lock has to be enabled when the bucket is made; the 3-day governance rule is what
		// getDefaultRetention must report after createContainer accepts the existing bucket.
		admin.createBucket(new CreateBucketRequest("lockbucket").withObjectLockEnabledForBucket(true));
		admin.setObjectLockConfiguration(new SetObjectLockConfigurationRequest().withBucketName("lockbucket").withObjectLockConfiguration(
				new ObjectLockConfiguration().withObjectLockEnabled("Enabled").withRule(new ObjectLockRule().withDefaultRetention(
						new DefaultRetention().withMode(ObjectLockRetentionMode.GOVERNANCE).withDays(3)))));
		assertEquals(0, handler.createContainer("lockbucket/subdir", false));
		assertEquals(3, handler.getDefaultRetention("lockbucket"));
	}

	@Test
	void extendsTheLockOfAnObjectVersion() {
		admin.createBucket(new CreateBucketRequest("locked").withObjectLockEnabledForBucket(true));
		handler.writeObject("locked/subdir", "obj", null, bytes("data"), 0, 0);
		UploadResult result = handler.extendObjectLock("locked/subdir/obj", null, 2);
		assertEquals(ReturnCode.Success, result.getReturnCodeEnum(), result.toString());
		Date until = admin.getObjectRetention(new GetObjectRetentionRequest().withBucketName("locked").withKey("subdir/obj")).getRetention()
				.getRetainUntilDate();
		// 2 days were asked for; the check only requires more than 36 hours from now.
		assertTrue(until.after(new Date(System.currentTimeMillis() + 36 * 3600 * 1000L)), until.toString());
		// An extension of 0 days ends in InternalError.
		assertEquals(ReturnCode.InternalError, handler.extendObjectLock("locked/subdir/obj", null, 0).getReturnCodeEnum());
	}

	@Test
	void aRestoreS3MockRefusesEndsInItsHttpStatus() {
		handler.writeObject(cloudPath, "obj", null, bytes("data"), 0, 0);
		// S3Mock's refusal comes back as the numeric value of HTTP_BadRequest.
		assertEquals(ReturnCode.HTTP_BadRequest.getValue(), handler.restoreObject(cloudPath, "obj", 1, 0));
	}

}
