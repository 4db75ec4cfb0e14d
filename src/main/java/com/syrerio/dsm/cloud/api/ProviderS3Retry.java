/*
 * Wraps each S3 operation of the parent provider in a retry loop that makes up to three attempts,
 * each on its own client. Each public operation builds an anonymous Op whose callOp delegates to
 * the parent's client-taking overload and whose doRetry classifies the result through one of the
 * doRetry* mappers. connect() only records the credentials that getClient() later passes to the
 * parent, so it must run before any operation. Attempts that fail in a retryable way close their
 * client with a penalty, and cloud writes also sleep first. getDefaultRetention is the one
 * operation here that makes a single unwrapped attempt.
 */
package com.syrerio.dsm.cloud.api;

import com.syrerio.dsm.cloud.DSMSystem;
import com.syrerio.dsm.cloud.log.Log;

import java.nio.ByteBuffer;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;

/*
 * Subclass of ProviderS3 which supports retry.
 *
 * Each attempt obtains its S3Client via getClient() and closes it
 * afterwards. Clients that failed in a retryable way are closed with a
 * penalty; clients that threw are marked as unrecoverable.
 */
public class ProviderS3Retry extends ProviderS3 {

	/**
	 * Total number of attempts, not extra retries: run() loops with i taking the values 0, 1 and
	 * 2.
	 */
	private static final int MAX_RETRIES = 3;
	/**
	 * Used by retryDelay when the CloudRetryAfterFailure option gives no value.
	 */
	private static final int DEFAULT_RETRY_DELAY_IN_SECONDS = 60;

	/**
	 * Kept as passed to the constructor and sent to getS3Client on every attempt, along with id
	 * and password.
	 */
	private String completeEndpoint;
	private String id;
	private String password;
	/**
	 * Built by connect() as endpoint followed by id, so endpoint "e" with id "u" gives "eu"; it
	 * stays null until connect() runs.
	 */
	private String readCacheKey;

	/*
	 * Outcome of a single attempt of an operation.
	 */
	private enum DoRetryResponse {
		/**
		 * Only SuccessNoRetry and FailedNoRetry make singleAttempt hand the result back, so a
		 * failed non-retryable result reaches the caller as it is; FailedRetry discards the result
		 * and is the only value that closes the client with a penalty.
		 */
		SuccessNoRetry,
		FailedRetry,
		FailedNoRetry
	}

	/**
	 * Takes no credentials; operations can only reach the parent with credentials once connect()
	 * has stored them.
	 */
	public ProviderS3Retry(String endpoint) {
		super(endpoint);
		this.completeEndpoint = endpoint;
	}

	@Override
	public ReturnCode connect(String id, String password) {
		this.id = id;
		this.password = password;
		this.readCacheKey = completeEndpoint + id;
		return ReturnCode.Success;
	}

	@Override
	public ReturnCode close() {
		return ReturnCode.Success;
	}

	/*
	 * Internal class to execute the request. In particular, this
	 * is responsible for retry. Throws NotConnectedException if
	 * no attempt produced a result.
	 *
	 * Retry is accomplished by calling singleAttempt() up to
	 * MAX_RETRIES times. The analysis of the success of an
	 * individual operation is done in doRetry().
	 */
	private abstract class Op<R> {
		// Implementation must supply this method which performs the actual operation API
		abstract R callOp(S3Client c);
		// Implementation must supply method which tells whether the operation arrived at
		// a good result, a failed but retryable result or a failed not retryable result.
		abstract DoRetryResponse doRetry(R result);

		// User calls this method when he wants to perform the request with retry
		public R run() {
			// A null from singleAttempt means "try again", so the loop stops at the first non-null
			// result or after MAX_RETRIES attempts.
			R result = null;
			for (int i = 0; i < MAX_RETRIES && result == null; i++) {
				result = singleAttempt(i);
			}
			// After three null attempts (for example no client, a stale client, or three retryable
			// failures) the caller gets NotConnectedException rather than a result.
			if (result == null)
				throw new NotConnectedException();
			else
				return result;
		}

		// Attempts to operate once, possibly retryable
		private R singleAttempt(int attemptCount) {
			final String METHOD = "singleAttempt";
			// Starts false, so every exit except FailedRetry closes the client without a penalty.
			boolean penalize = false;
			R result = null;
			// No client counts as a failed attempt: it returns null and uses up one of the
			// MAX_RETRIES.
			S3Client c = getClient();
			if (c == null) {
				return null;
			}
			try {
				// A stale client ends the attempt here, before the try whose finally closes the
				// client.
				c.connect();
			} catch (S3StaleClientException sce) {
				return null;
			}
			try {
				result = callOp(c);
				if (result == null) {
					Log.ffdc(this, METHOD, "Got a null result from a callOp call. Should always get a result. Open a defect.");
					return null;
				}
				// doRetry runs inside the try, so for cloud writes the retry sleep happens while
				// this client is still held, and the finally closes it only after the sleep.
				switch(doRetry(result)) {
				case SuccessNoRetry:
					penalize = false;
					return result;
				case FailedRetry:
					penalize = true;
					Log.trace(this, METHOD, "op at endpoint %s failed. Retry count %d.", c.getEndpoint(), attemptCount);
					return null;
				case FailedNoRetry:
					penalize = false;
					Log.trace(this, METHOD, "op at endpoint %s failed. Not retryable. result: %s", c.getEndpoint(), result.toString());
					return result;
				}
			} catch (IllegalStateException ise) {
				c.setUnrecoverableError();
				Log.ffdc(this, METHOD, "IllegalStateException out of callOp.", ise);
				return null;
			} catch (Throwable t) {
				Log.ffdc(this, METHOD, "Throwable out of callOp that wasn't handled", t);
				c.setUnrecoverableError();
				return null;
			} finally {
				// Runs on every path after a successful connect, with penalize true only after
				// FailedRetry.
				c.close(penalize);
			}
			// Reached only if the switch matches no case without throwing.
			Log.ffdc(this, METHOD, "Exit without reason");
			return null;
		}
	}

	@Override
	public ValidateResult verifyCredentials(String id, String password, String bucketName, ValidateCloudAction action) {

		// Stores these credentials first, so getClient inside the Op builds its client with them.
		connect(id, password);
		return new Op<ValidateResult>() {
			public ValidateResult callOp(S3Client c) {
				return ProviderS3Retry.super.verifyCredentials(c, id, password, bucketName, action);
			}
			// Every ValidateResult is final; only a null result or an exception inside
			// singleAttempt leads to another attempt.
			DoRetryResponse doRetry(ValidateResult result) {
				return DoRetryResponse.SuccessNoRetry;
			}
		}.run();

	}

	@Override
	public ReturnCode createContainer(final String cloudPath, final boolean autoCreateBucket) {

		return new Op<ReturnCode>(){
			public ReturnCode callOp(S3Client c) {
				return ProviderS3Retry.super.createContainer(c, cloudPath, autoCreateBucket);
			}
			DoRetryResponse doRetry(ReturnCode value) {
				return ProviderS3Retry.this.doRetryReturnCode(value);
			}
		}.run();

	}

	@Override
	public ReturnCode deleteContainer(final String cloudPath) {

		return new Op<ReturnCode>() {
			public ReturnCode callOp(S3Client c) {
				return ProviderS3Retry.super.deleteContainer(c, cloudPath);
			}
			DoRetryResponse doRetry(ReturnCode value) {
				return ProviderS3Retry.this.doRetryReturnCode(value);
			}
		}.run();

	}

	@Override
	public int getDefaultRetention(String bucketName) {
		// Makes one attempt without Op: a missing client throws NotConnectedException, and an
		// exception from connect() or getDefaultRetention reaches the caller.
		S3Client c = getClient();
		if (c == null) {
			throw new NotConnectedException();
		}
		c.connect();
		try {
			return c.getDefaultRetention(bucketName);
		} finally {
			// Closes without a penalty whether the call returns or throws.
			c.close(false);
		}
	}

	@Override
	public UploadResult writeObject(final String cloudPath, final String key, final ByteBuffer header, final ByteBuffer buffer, final int storageClass, final int lockDuration, final ChronoUnit chronoUnit) {

		return new Op<UploadResult>() {
			public UploadResult callOp(S3Client c) {
				return ProviderS3Retry.super.writeObject(c, cloudPath, key, header, buffer, storageClass, lockDuration, chronoUnit);
			}
			DoRetryResponse doRetry(UploadResult value) {
				return ProviderS3Retry.this.doRetryUploadResult(value);
			}
		}.run();

	}

	@Override
	public UploadResult writeBuffer(final String cloudPath, final String key, final ByteBuffer buffer, final int storageClass, final int lockDurationInDays) {

		return new Op<UploadResult>() {
			// Lives in the one Op instance that run() reuses across attempts, so it counts callOp
			// calls over the whole run, 1 on the first call and 3 on the third; singleAttempt's
			// own count starts at 0.
			private int attemptCount = 0;

			public UploadResult callOp(S3Client c) {
				attemptCount++;
				return ProviderS3Retry.super.writeBuffer(c, cloudPath, key, buffer, storageClass, lockDurationInDays);
			}
			DoRetryResponse doRetry(UploadResult value) {
				// The key names the object in the retry log, and attemptCount is the one-based
				// count from callOp.
				return ProviderS3Retry.this.doRetryOnCloudWriteOp(value, key, attemptCount);
			}
		}.run();

	}

	@Override
	public ReturnCode readObject(final String cloudPath, final String key, final ByteBuffer buffer, final long offset, final long length, final String versionID) {

		return new Op<ReturnCode>() {
			public ReturnCode callOp(S3Client c) {
				return ProviderS3Retry.super.readObject(c, cloudPath, key, buffer, offset, length, versionID);
			}
			DoRetryResponse doRetry(ReturnCode value) {
				return ProviderS3Retry.this.doRetryReturnCode(value);
			}
		}.run();

	}

	@Override
	public ReturnCode readObject(final String cloudPath, final String key, final ByteBuffer buffer, final long offset, final long length, final boolean updateCntrInfo, final String versionID) {

		return new Op<ReturnCode>() {
			public ReturnCode callOp(S3Client c) {
				return ProviderS3Retry.super.readObject(c, cloudPath, key, buffer, offset, length, updateCntrInfo, versionID);
			}
			DoRetryResponse doRetry(ReturnCode value) {
				return ProviderS3Retry.this.doRetryReturnCode(value);
			}
		}.run();

	}

	@Override
	public UploadResult uploadFile(final String cloudPath, final String key, final String filename, final long length, final long ctlAddress, final int storageClass, final int lockDurationInDays) {

		return new Op<UploadResult>() {

			private int attemptCount = 0;

			public UploadResult callOp(S3Client c) {
				attemptCount++;
				// The extra 0 is passed to the parent overload as it stands.
				return ProviderS3Retry.super.uploadFile(c, cloudPath, key, filename, length, 0, ctlAddress, storageClass, lockDurationInDays);
			}
			DoRetryResponse doRetry(UploadResult value) {
				return ProviderS3Retry.this.doRetryOnCloudWriteOp(value, key, attemptCount);
			}
		}.run();

	}

	@Override
	public ReturnCode downloadFile(final String cloudPath, final String key, final String filename, final boolean multi) {

		return new Op<ReturnCode>() {
			public ReturnCode callOp(S3Client c) {
				return ProviderS3Retry.super.downloadFile(c, cloudPath, key, filename, multi);
			}
			DoRetryResponse doRetry(ReturnCode value) {
				return ProviderS3Retry.this.doRetryReturnCode(value);
			}
		}.run();

	}

	@Override
	public ReturnCode deleteObjects(final String cloudPath, final String[] keys, final String[] versionIDs) {

		return new Op<ReturnCode>() {
			public ReturnCode callOp(S3Client c) {
				// This overload passes a minimum age of 0; the other deleteObjects passes the
				// caller's minAgeInDays.
				return ProviderS3Retry.super.deleteObjects(c, cloudPath, keys, versionIDs, 0 /*minAge*/);
			}
			DoRetryResponse doRetry(ReturnCode value) {
				return ProviderS3Retry.this.doRetryReturnCode(value);
			}
		}.run();

	}

	@Override
	public ReturnCode deleteObjects(final String cloudPath, final String[] keys, final String[] versionIDs, final int minAgeInDays) {

		return new Op<ReturnCode>() {
			public ReturnCode callOp(S3Client c) {
				return ProviderS3Retry.super.deleteObjects(c, cloudPath, keys, versionIDs, minAgeInDays);
			}
			DoRetryResponse doRetry(ReturnCode value) {
				return ProviderS3Retry.this.doRetryReturnCode(value);
			}
		}.run();

	}

	@Override
	public ReturnCode deleteLargeObjects(final String cloudConstruct, final String[] objectNames, final String[] versionIDs) {

		return new Op<ReturnCode>() {
			public ReturnCode callOp(S3Client c) {
				return ProviderS3Retry.super.deleteLargeObjects(c, cloudConstruct, objectNames, versionIDs);
			}
			DoRetryResponse doRetry(ReturnCode value) {
				return ProviderS3Retry.this.doRetryReturnCode(value);
			}
		}.run();

	}

	@Override
	public AuditResult auditObject(final String cloudPath, final String key, final String eTag, final String versionID) {

		return new Op<AuditResult>() {
			public AuditResult callOp(S3Client c) {
				return ProviderS3Retry.super.auditObject(c, cloudPath, key, eTag, versionID);
			}
			DoRetryResponse doRetry(AuditResult value) {
				return ProviderS3Retry.this.doRetryAuditResult(value);
			}
		}.run();

	}

	@Deprecated
	@Override
	public String[] sortedListOfObjects(final String cloudPath, final String initialMarker) {
		return new Op<String[]>() {
			public String[] callOp(S3Client c) {
				return ProviderS3Retry.super.sortedListOfObjects(c, cloudPath, initialMarker);
			}
			// The outcome comes from the status string in the listing's last element, parsed by
			// doRetryStringArray.
			DoRetryResponse doRetry(String[] value) {
				return ProviderS3Retry.this.doRetryStringArray(value);
			}
		}.run();
	}

	@Override
	public ListingResult listObjects(final String bucketName, final String prefix, final String delimiter,
			final String startAfter, final String marker, final int maxKeys) {
		return new Op<ListingResult>() {
			public ListingResult callOp(S3Client c) {
				return ProviderS3Retry.super.listObjects(c, bucketName, prefix, delimiter, startAfter, marker, maxKeys);
			}
			DoRetryResponse doRetry(ListingResult value) {
				return ProviderS3Retry.this.doRetryListingResult(value);
			}
		}.run();
	}

	@Override
	public ReturnCode abortMultipartObject(final String cloudPath, final String key, final String uploadId) {
		return new Op<ReturnCode>() {
			public ReturnCode callOp(S3Client c) {
				return ProviderS3Retry.super.abortMultipartObject(c, cloudPath, key, uploadId);
			}
			DoRetryResponse doRetry(ReturnCode value) {
				return ProviderS3Retry.this.doRetryReturnCode(value);
			}
		}.run();
	}

	@Override
	public ReturnCode updateStorageClass(final String cloudPath, final String key, final int storageClass) {
		return new Op<ReturnCode>() {
			public ReturnCode callOp(S3Client c) {
				return ProviderS3Retry.super.updateStorageClass(c, cloudPath, key, storageClass);
			}
			DoRetryResponse doRetry(ReturnCode value) {
				return ProviderS3Retry.this.doRetryReturnCode(value);
			}
		}.run();
	}

	@Override
	public MetadataResult getObjectMetadata(final String cloudPath, final String key) {
		return new Op<MetadataResult>() {
			public MetadataResult callOp(S3Client c) {
				return ProviderS3Retry.super.getObjectMetadata(c, cloudPath, key);
			}
			DoRetryResponse doRetry(MetadataResult value) {
				return ProviderS3Retry.this.doRetryGetObjectMetadata(value);
			}
		}.run();
	}

	@Override
	public UploadResult extendObjectLock(final String bucketWithFullKey, final String versionId, final int lockDurationInDays) {
		return new Op<UploadResult>() {
			public UploadResult callOp(S3Client c) {
				return ProviderS3Retry.super.extendObjectLock(c, bucketWithFullKey, versionId, lockDurationInDays);
			}
			DoRetryResponse doRetry(UploadResult value) {
				return ProviderS3Retry.this.doRetryUploadResult(value);
			}
		}.run();
	}

	@Override
	public ReturnCode restoreObject(final String cloudPath, final String key, final int expirationInDays, final int tier) {
		return new Op<ReturnCode>() {
			public ReturnCode callOp(S3Client c) {
				return ProviderS3Retry.super.restoreObject(c, cloudPath, key, expirationInDays, tier);
			}
			DoRetryResponse doRetry(ReturnCode value) {
				return ProviderS3Retry.this.doRetryReturnCode(value);
			}
		}.run();
	}

	@Override
	public UploadResult completeMultipartObject(final String cloudPath, final String key, final String uploadId, final ArrayList<String> eTag, final int storageClass, final int lockDuration) {
		return new Op<UploadResult>() {
			public UploadResult callOp(S3Client c) {
				return ProviderS3Retry.super.completeMultipartObject(c, cloudPath, key, uploadId, eTag, storageClass, lockDuration);
			}
			DoRetryResponse doRetry(UploadResult value) {
				return ProviderS3Retry.this.doRetryUploadResult(value);
			}
		}.run();
	}

	@Override
	public UploadResult initiateMultipartObject(final String cloudPath, final String key, final int storageClass, final int lockDurationInDays) {
		return new Op<UploadResult>() {
			public UploadResult callOp(S3Client c) {
				return ProviderS3Retry.super.initiateMultipartObject(c, cloudPath, key, storageClass, lockDurationInDays);
			}
			DoRetryResponse doRetry(UploadResult value) {
				return ProviderS3Retry.this.doRetryUploadResult(value);
			}
		}.run();
	}

	@Override
	public UploadResult writeObjectPart(final String cloudPath, final String key, final String uploadId, final ByteBuffer buffer, final int partNumber) {
		return new Op<UploadResult>() {
			private int attemptCount = 0;
			public UploadResult callOp(S3Client c) {
				attemptCount++;
				return ProviderS3Retry.super.writeObjectPart(c, cloudPath, key, uploadId, buffer, partNumber);
			}
			DoRetryResponse doRetry(UploadResult value) {
				// The log label includes the part number, so key "k" with partNumber 2 logs "k
				// part 2".
				return ProviderS3Retry.this.doRetryOnCloudWriteOp(value, key + " part " + partNumber, attemptCount);
			}
		}.run();
	}


	@Override
	public String getReadCacheKey() {
		// Null until connect() has been called.
		return this.readCacheKey;
	}

	/**
	 * Success ends the run and the six listed codes retry; every other code returns the result to
	 * the caller without retrying.
	 */
	private DoRetryResponse doRetryReturnCode(ReturnCode rvalue) {
		switch(rvalue) {
		case Success:
			return DoRetryResponse.SuccessNoRetry;
		case NotConnected:
		case HTTP_503Error:
		case HTTP_Conflict:
		case BadCloudLocation:
		case ContainerNotFoundException:
		case CloudStreamResetException:
			return DoRetryResponse.FailedRetry;
		default:
			return DoRetryResponse.FailedNoRetry;
		}
	}

	private DoRetryResponse doRetryUploadResult(UploadResult result) {
		// Same mapping as doRetryReturnCode except that HTTP_NotFound also retries here.
		switch(result.getReturnCodeEnum()) {
		case Success:
			return DoRetryResponse.SuccessNoRetry;
		case NotConnected:
		case HTTP_503Error:
		case HTTP_Conflict:
		case BadCloudLocation:
		case ContainerNotFoundException:
		case CloudStreamResetException:
		case HTTP_NotFound:
			return DoRetryResponse.FailedRetry;
		default:
			return DoRetryResponse.FailedNoRetry;
		}
	}

	private DoRetryResponse doRetryGetObjectMetadata(MetadataResult result) {
		// The ReturnCode inside the result decides whether to retry, using the same mapping as
		// plain ReturnCode operations.
		return doRetryReturnCode(result.getReturnCode());
	}

	private DoRetryResponse doRetryAuditResult(AuditResult result) {
		return doRetryReturnCode(result.getReturnCode());
	}

	private DoRetryResponse doRetryListingResult(ListingResult result) {
		return doRetryReturnCode(result.getReturnCodeEnum());
	}

	// The last element of the listing holds the HTTP status of the request
	private DoRetryResponse doRetryStringArray(String[] result) {
		// An empty array or a non-numeric last element throws here; singleAttempt catches it,
		// marks the client unrecoverable, and the attempt counts as failed.
		String resultAsString = result[result.length - 1];
		int value = Integer.parseInt(resultAsString);
		return doRetryReturnCode(ReturnCode.lookupHTTPStatus(value));
	}

	private S3Client getClient() {
		// Each call asks the parent for a client with the stored endpoint and credentials; a null
		// result fails the current attempt.
		return super.getS3Client(completeEndpoint, id, password);
	}

	/**
	 * Used only by writeBuffer, uploadFile and writeObjectPart, which add a delay before a
	 * retryable write is tried again.
	 */
	private DoRetryResponse doRetryOnCloudWriteOp(UploadResult value, String objectKey, int attemptCount) {
		final String METHOD = "doRetryOnCloudWriteOp";
		DoRetryResponse rr = doRetryUploadResult(value);
		if (rr == DoRetryResponse.FailedRetry) {
			try {
				// The sleep runs for every retryable failure, including the last allowed attempt,
				// because doRetry cannot see the attempt limit.
				retryDelay(objectKey, attemptCount);
			} catch (InterruptedException e) {
				Log.ffdc(this, METHOD, "InterruptedException waiting for retry.", e);
				// Restores the interrupt flag, and the change to FailedNoRetry makes singleAttempt
				// return the failed result at once so run() stops without retrying.
				Thread.currentThread().interrupt();
				rr = DoRetryResponse.FailedNoRetry;
			}
		}
		return rr;
	}

	@Override
	protected void retryDelay(String key, int attempts) throws InterruptedException {
		final String METHOD = "retryDelay";
		// With the default of 60 seconds the thread sleeps 60 * 1000 = 60000 ms.
		int delayInSeconds =
				DSMSystem.getIntOption("CloudRetryAfterFailure",
						DEFAULT_RETRY_DELAY_IN_SECONDS);
		Thread.sleep(delayInSeconds * 1000);
		// Logs only after the sleep has finished, so an interrupted sleep leaves no retry message.
		Log.ffdc(this, METHOD, "Retrying " + key + "; attempts = " + attempts + "; " + "delay = " + delayInSeconds + " seconds");
	}

}
