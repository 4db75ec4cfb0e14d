/*
 * Wraps another Provider and passes every call through to it, re-running cloud operations whose
 * result code marks a failure as recoverable. Each retryable method builds an anonymous Op whose
 * callOp makes one call to the wrapped provider and whose doRetry maps the result to a retry
 * decision, mostly through doRetryReturnCode. Op.call runs up to three attempts in the calling
 * thread. Reads against a ProviderGoogle instead run on a shared thread pool under a ten-minute
 * limit. Write operations that upload data sleep for a configurable delay before each retry; other
 * operations retry at once.
 */
package com.syrerio.dsm.cloud.api;

import com.syrerio.dsm.cloud.DSMSystem;
import com.syrerio.dsm.cloud.log.Log;

import java.nio.ByteBuffer;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * This class is a wrapper for the Provider class, adding the capability to
 * retry any operations that are retryable.
 */
public class ProviderRetry implements Provider {

    /**
     * Total attempts, not extra retries: an op that keeps returning a retryable code runs three
     * times, and the third result is returned to the caller.
     */
    private static final int MAX_RETRIES = 3;
    /**
     * Used only when the CloudRetryAfterFailure option is not set; retryDelay multiplies it by
     * 1000 to get milliseconds.
     */
    private static final int DEFAULT_RETRY_DELAY_IN_SECONDS = 60; /* IN SECONDS */
    /**
     * Static, so one cached pool is shared by every ProviderRetry instance; it creates threads on
     * demand and is used only by Op.call with a timeout.
     */
    private static final ExecutorService workPool = Executors.newCachedThreadPool();
    /**
     * Every delegated call and every Op attempt goes to this provider.
     */
    private Provider baseProvider;

    /**
     * SuccessNoRetry and FailedNoRetry both end the attempt loop with the current result;
     * FailedRetry lets Op.call make another attempt if any remain.
     */
    private enum DoRetryResponse {
	SuccessNoRetry, FailedRetry, FailedNoRetry
    }

    public ProviderRetry(Provider baseProvider) {
	// Dereferences baseProvider here, so a null provider fails at construction.
	Log.trace(this, "ProviderRetry", "Wrapping " + baseProvider.getIdentifier());
	this.baseProvider = baseProvider;
    }

    @Override
    public String getIdentifier() {
	// Prefixes the wrapped identifier so log output can tell the wrapper from the provider it
	// wraps.
	return "ProviderRetry:" + baseProvider.getIdentifier();
    }

    @Override
    public ReturnCode connect(String id, String password) {
	return baseProvider.connect(id, password);
    }

    @Override
    public ReturnCode close() {
	return baseProvider.close();
    }

    @Override
    public CloudVendor getVendorType() {
	return baseProvider.getVendorType();
    }

    @Override
    public CloudStats getStats() {
	return baseProvider.getStats();
    }

    @Override
    public int getDefaultRetention(String bucketName) {
	return baseProvider.getDefaultRetention(bucketName);
    }

    /**
     * Non-static inner class, so each Op reads baseProvider from the enclosing ProviderRetry.
     * Subclasses are single-use and carry their own per-call state, such as attemptCount.
     */
    private abstract class Op<R> implements Callable<R> {

	abstract R callOp();

	abstract DoRetryResponse doRetry(R value);

	/**
	 * Loop rules: a null result is treated as an error and stops the loop, and FailedRetry goes on
	 * to the next pass. After the last pass, or a caught Throwable, the last non-null result is
	 * returned. For example, results 503, 503 and then a thrown exception return the second 503
	 * result.
	 */
	@Override
	public R call() {
	    final String METHOD = "call";
	    R result = null;
	    try {
		for (int i = 0; i < MAX_RETRIES; i++) {
		    Provider c = baseProvider;
		    // If there is no wrapped provider, no call is made on any pass, result stays null, and
		    // NotConnectedException is thrown below.
		    if (c != null) {
			result = callOp();
			if (result == null) {
			    Log.ffdc(this, METHOD, "Got a null result from a callOp call. Should always get a result. Open a defect.");
			    break;
			}
			switch (doRetry(result)) {
			case FailedRetry:
			    Log.trace(this, METHOD, "op at endpoint %s failed. Retry count %d.", ProviderRetry.this.baseProvider.getIdentifier(), i);
			    break;
			case FailedNoRetry:
			    Log.trace(this, METHOD, "op at endpoint %s failed. Not retryable.", ProviderRetry.this.baseProvider.getIdentifier());
			    return result;
			case SuccessNoRetry:
			    return result;
			default:
			    break;
			}
		    }
		}
	    } catch (Throwable t) {
		Log.ffdc(this, METHOD, "Error in the ProviderS3Retry run method.", t);
	    }
	    // Outside the try, so this exception reaches the caller. Under call(timeout) it reaches
	    // the Future as the cause of an ExecutionException.
	    if (result == null) throw new NotConnectedException();
	    return result;
	}

	/**
	 * Runs the same attempt loop on workPool and waits at most timeout units; the caller gets
	 * timeoutReturn if the wait expires or is interrupted.
	 */
	public R call(long timeout, TimeUnit units, R timeoutReturn) {
	    final String METHOD = "call";
	    Future<R> f = workPool.submit(this);
	    try {
		R rc = f.get(timeout, units);
		// get returned without throwing, so the task has finished and its result is passed back.
		if (f.isDone()) return rc;
	    } catch (InterruptedException e) {
		Log.ffdc(this, METHOD, "Interrupted while waiting for Future.get", e);
		// Restores the interrupt flag that get cleared, then falls through and returns
		// timeoutReturn.
		Thread.currentThread().interrupt();
	    } catch (ExecutionException e) {
		// Rethrows a fresh NotConnectedException so callers see the same exception type as with
		// the plain call(). Any other cause becomes SPInternalErrorException.
		if (e.getCause() instanceof NotConnectedException) throw new NotConnectedException();
		Log.ffdc(this, METHOD, "Got unexpected ExecutionException", e);
		throw new SPInternalErrorException("Unexpected ExecutionException", e);
	    } catch (TimeoutException e) {
		Log.ffdc(this, METHOD, "TimeoutException waiting for Future.get");
		// cancel(true) interrupts the worker thread, which may be blocked in the provider call or
		// in retryDelay.
		f.cancel(true);
		return timeoutReturn;
	    }
	    Log.ffdc(this, METHOD, "Unexpected exit waiting for Future.get");
	    return timeoutReturn;
	}
    }

    @Override
    public ValidateResult verifyCredentials(String id, String password, String bucketName, ValidateCloudAction action) {
	// Connects with the given credentials before verifying; the ReturnCode from connect is
	// ignored.
	this.connect(id, password);
	// doRetry always answers SuccessNoRetry, so verification is tried once whatever it returns;
	// only a null result changes the outcome, turning into NotConnectedException.
	ValidateResult result = new Op<ValidateResult>() {
	    @Override
	    public ValidateResult callOp() {
		return baseProvider.verifyCredentials(id, password, bucketName, action);
	    }

	    @Override
	    DoRetryResponse doRetry(ValidateResult result) {
		// We don't recover from a bad id/password. Early error
		// detection means we should punt
		return DoRetryResponse.SuccessNoRetry;
	    }
	}.call();
	return result;
    }

    @Override
    public ReturnCode createContainer(String cloudPath, boolean autoCreateBucket) {
	return new Op<ReturnCode>() {
	    @Override
	    public ReturnCode callOp() {
		return baseProvider.createContainer(cloudPath, autoCreateBucket);
	    }

	    @Override
	    DoRetryResponse doRetry(ReturnCode value) {
		return doRetryReturnCode(value);
	    }
	}.call();
    }

    @Override
    public ReturnCode deleteContainer(String cloudPath) {
	return new Op<ReturnCode>() {
	    @Override
	    public ReturnCode callOp() {
		return baseProvider.deleteContainer(cloudPath);
	    }

	    @Override
	    DoRetryResponse doRetry(ReturnCode value) {
		return doRetryReturnCode(value);
	    }
	}.call();
    }

    @Override
    public UploadResult writeObject(final String cloudPath, final String key, final ByteBuffer header, final ByteBuffer buffer,
	    final int storageClass, final int lockDurationInDays, final ChronoUnit chronoUnit) {
	return new Op<UploadResult>() {
	    @Override
	    public UploadResult callOp() {
		return baseProvider.writeObject(cloudPath, key, header, buffer, storageClass, lockDurationInDays, chronoUnit);
	    }

	    @Override
	    DoRetryResponse doRetry(UploadResult value) {
		return doRetryUploadResult(value);
	    }
	}.call();
    }

    @Override
    public UploadResult writeBuffer(final String cloudPath, final String key, final ByteBuffer buffer, final int storageClass, final int lockDurationInDays) {
	return new Op<UploadResult>() {
	    // Counts callOp invocations for this one write, so doRetryOnCloudWriteOp sees 1, 2 and 3
	    // on successive attempts.
	    private int attemptCount = 0;

	    @Override
	    public UploadResult callOp() {
		attemptCount++;
		return baseProvider.writeBuffer(cloudPath, key, buffer, storageClass, lockDurationInDays);
	    }

	    @Override
	    DoRetryResponse doRetry(UploadResult value) {
		// Unlike createContainer or writeObject, a retryable failure here sleeps through
		// retryDelay before the next attempt.
		return doRetryOnCloudWriteOp(value, key, attemptCount);
	    }
	}.call();
    }

    @Override
    public ReturnCode readObject(String cloudPath, String key, ByteBuffer buffer, long offset, long length, String versionID) {
	// The short form never asks the provider to update container info.
	return readObject(cloudPath, key, buffer, offset, length, false, versionID);
    }

    @Override
    public ReturnCode readObject(final String cloudPath, final String key, final ByteBuffer buffer, final long offset, final long length,
	    final boolean updateCntrInfo, final String versionID) {
	Op<ReturnCode> op = new Op<ReturnCode>() {
	    @Override
	    public ReturnCode callOp() {
		return baseProvider.readObject(cloudPath, key, buffer, offset, length, updateCntrInfo, versionID);
	    }

	    @Override
	    DoRetryResponse doRetry(ReturnCode value) {
		return doRetryReturnCode(value);
	    }
	};
	// Only reads against a ProviderGoogle run on the pool with a ten-minute limit; on timeout the
	// caller gets HTTP_RequestTimeout instead of waiting on the read.
	if (baseProvider instanceof ProviderGoogle) {
	    return op.call(10, TimeUnit.MINUTES, ReturnCode.HTTP_RequestTimeout);
	}
	return op.call();
    }

    @Override
    public UploadResult uploadFile(final String cloudPath, final String key, final String filename, final long length, final long ctlAddress,
	    final int storageClass, final int lockDurationInDays) {
	return new Op<UploadResult>() {
	    private int attemptCount = 0;

	    @Override
	    public UploadResult callOp() {
		attemptCount++;
		return baseProvider.uploadFile(cloudPath, key, filename, length, ctlAddress, storageClass, lockDurationInDays);
	    }

	    @Override
	    DoRetryResponse doRetry(UploadResult value) {
		return doRetryOnCloudWriteOp(value, key, attemptCount);
	    }
	}.call();
    }

    @Override
    public ReturnCode downloadFile(final String cloudPath, final String key, final String filename, final boolean multi) {
	return new Op<ReturnCode>() {
	    @Override
	    public ReturnCode callOp() {
		return baseProvider.downloadFile(cloudPath, key, filename, multi);
	    }

	    @Override
	    DoRetryResponse doRetry(ReturnCode value) {
		return doRetryReturnCode(value);
	    }
	}.call();
    }

    @Override
    public ReturnCode deleteObjects(final String cloudPath, final String[] keys, final String[] versionIDs) {
	return new Op<ReturnCode>() {
	    @Override
	    public ReturnCode callOp() {
		// Passes 0 as minAgeInDays; the four-argument overload below lets the caller choose the
		// value.
		return baseProvider.deleteObjects(cloudPath, keys, versionIDs, 0);
	    }

	    @Override
	    DoRetryResponse doRetry(ReturnCode value) {
		return doRetryReturnCode(value);
	    }
	}.call();
    }

    @Override
    public ReturnCode deleteObjects(final String cloudPath, final String[] keys, final String[] versionIDs, final int minAgeInDays) {
	return new Op<ReturnCode>() {
	    @Override
	    public ReturnCode callOp() {
		return baseProvider.deleteObjects(cloudPath, keys, versionIDs, minAgeInDays);
	    }

	    @Override
	    DoRetryResponse doRetry(ReturnCode value) {
		return doRetryReturnCode(value);
	    }
	}.call();
    }

    @Override
    public ReturnCode deleteLargeObjects(final String cloudConstruct, final String[] objectNames, final String[] versionIDs) {
	return new Op<ReturnCode>() {
	    @Override
	    public ReturnCode callOp() {
		return baseProvider.deleteLargeObjects(cloudConstruct, objectNames, versionIDs);
	    }

	    @Override
	    DoRetryResponse doRetry(ReturnCode value) {
		return doRetryReturnCode(value);
	    }
	}.call();
    }

    @Override
    public AuditResult auditObject(final String cloudPath, final String key, final String eTag, final String versionID) {
	return new Op<AuditResult>() {
	    @Override
	    public AuditResult callOp() {
		return baseProvider.auditObject(cloudPath, key, eTag, versionID);
	    }

	    @Override
	    DoRetryResponse doRetry(AuditResult value) {
		return doRetryAuditResult(value);
	    }
	}.call();
    }

    @Override
    @Deprecated
    public String[] sortedListOfObjects(final String cloudPath, final String initialMarker) {
	// The result is an array whose last element must hold a numeric HTTP status, which
	// doRetryStringArray parses to decide on a retry.
	return new Op<String[]>() {
	    @Override
	    public String[] callOp() {
		return baseProvider.sortedListOfObjects(cloudPath, initialMarker);
	    }

	    @Override
	    DoRetryResponse doRetry(String[] value) {
		return doRetryStringArray(value);
	    }
	}.call();
    }

    @Override
    public ListingResult listObjects(final String bucketName, final String prefix, final String delimiter, final String startAfter, final String marker,
	    final int maxKeys) {
	return new Op<ListingResult>() {
	    @Override
	    public ListingResult callOp() {
		return baseProvider.listObjects(bucketName, prefix, delimiter, startAfter, marker, maxKeys);
	    }

	    @Override
	    DoRetryResponse doRetry(ListingResult value) {
		return doRetryListingResult(value);
	    }
	}.call();
    }

    @Override
    public ReturnCode abortMultipartObject(final String cloudPath, final String key, final String uploadId) {
	return new Op<ReturnCode>() {
	    @Override
	    public ReturnCode callOp() {
		return baseProvider.abortMultipartObject(cloudPath, key, uploadId);
	    }

	    @Override
	    DoRetryResponse doRetry(ReturnCode value) {
		return doRetryReturnCode(value);
	    }
	}.call();
    }

    @Override
    public ReturnCode updateStorageClass(final String cloudPath, final String key, final int storageClass) {
	return new Op<ReturnCode>() {
	    @Override
	    public ReturnCode callOp() {
		return baseProvider.updateStorageClass(cloudPath, key, storageClass);
	    }

	    @Override
	    DoRetryResponse doRetry(ReturnCode value) {
		return doRetryReturnCode(value);
	    }
	}.call();
    }

    @Override
    public MetadataResult getObjectMetadata(final String cloudPath, final String key) {
	return new Op<MetadataResult>() {
	    @Override
	    public MetadataResult callOp() {
		return baseProvider.getObjectMetadata(cloudPath, key);
	    }

	    @Override
	    DoRetryResponse doRetry(MetadataResult value) {
		return doRetryGetObjectMetadata(value);
	    }
	}.call();
    }

    @Override
    public UploadResult extendObjectLock(final String bucketWithFullKey, final String versionId, final int lockDurationInDays) {
	return new Op<UploadResult>() {
	    @Override
	    public UploadResult callOp() {
		return baseProvider.extendObjectLock(bucketWithFullKey, versionId, lockDurationInDays);
	    }

	    @Override
	    DoRetryResponse doRetry(UploadResult value) {
		return doRetryUploadResult(value);
	    }
	}.call();
    }

    @Override
    public ReturnCode restoreObject(final String cloudPath, final String key, final int expirationInDays, final int tier) {
	return new Op<ReturnCode>() {
	    @Override
	    public ReturnCode callOp() {
		return baseProvider.restoreObject(cloudPath, key, expirationInDays, tier);
	    }

	    @Override
	    DoRetryResponse doRetry(ReturnCode value) {
		return doRetryReturnCode(value);
	    }
	}.call();
    }

    @Override
    public UploadResult completeMultipartObject(final String cloudPath, final String key, final String uploadId, final ArrayList<String> eTag,
	    final int storageClass, final int lockDuration) {
	return new Op<UploadResult>() {
	    @Override
	    public UploadResult callOp() {
		return baseProvider.completeMultipartObject(cloudPath, key, uploadId, eTag, storageClass, lockDuration);
	    }

	    @Override
	    DoRetryResponse doRetry(UploadResult value) {
		return doRetryUploadResult(value);
	    }
	}.call();
    }

    @Override
    public UploadResult initiateMultipartObject(final String cloudPath, final String key, final int storageClass, final int lockDurationInDays) {
	return new Op<UploadResult>() {
	    @Override
	    public UploadResult callOp() {
		return baseProvider.initiateMultipartObject(cloudPath, key, storageClass, lockDurationInDays);
	    }

	    @Override
	    DoRetryResponse doRetry(UploadResult value) {
		return doRetryUploadResult(value);
	    }
	}.call();
    }

    @Override
    public UploadResult writeObjectPart(final String cloudPath, final String key, final String uploadId, final ByteBuffer buffer, final int partNumber) {
	return new Op<UploadResult>() {
	    private int attemptCount = 0;

	    @Override
	    public UploadResult callOp() {
		attemptCount++;
		return baseProvider.writeObjectPart(cloudPath, key, uploadId, buffer, partNumber);
	    }

	    @Override
	    DoRetryResponse doRetry(UploadResult value) {
		// The part number is added to the key only for the retry log message; the provider call
		// still uses key and partNumber separately.
		return doRetryOnCloudWriteOp(value, key + " part " + partNumber, attemptCount);
	    }
	}.call();
    }

    @Override
    public String getReadCacheKey() {
	return baseProvider.getReadCacheKey();
    }

    /**
     * This looks at the result code for an operation and decides whether the operation succeeded, failed in a
     * retryable way, or failed for good.
     * 
     * @param rvalue
     * @return DoRetryResponse
     */
    private DoRetryResponse doRetryReturnCode(ReturnCode rvalue) {
	// A null code makes this switch throw NullPointerException, which Op.call catches, returning
	// the current result with no further attempts.
	switch (rvalue) {
	case Success:
	    return DoRetryResponse.SuccessNoRetry;
	case NotConnected:
	case HTTP_503Error:
	case HTTP_Conflict:
	case BadCloudLocation:
	case ContainerNotFoundException:
	case ConnectException_LostConnection:
	    // Any of these are eventually recoverable, so we should keep trying.
	    return DoRetryResponse.FailedRetry;
	default:
	    // Anything other than the above are not retryable and we should get
	    // on with life.
	    return DoRetryResponse.FailedNoRetry;
	}
    }

    /**
     * Upload, metadata, audit and listing results are all judged only by their return code,
     * through doRetryReturnCode.
     */
    private DoRetryResponse doRetryUploadResult(UploadResult result) {
	return doRetryReturnCode(result.getReturnCodeEnum());
    }

    private DoRetryResponse doRetryGetObjectMetadata(MetadataResult result) {
	return doRetryReturnCode(result.getReturnCode());
    }

    private DoRetryResponse doRetryAuditResult(AuditResult result) {
	return doRetryReturnCode(result.getReturnCode());
    }

    private DoRetryResponse doRetryListingResult(ListingResult result) {
	return doRetryReturnCode(result.getReturnCodeEnum());
    }

    private DoRetryResponse doRetryStringArray(String[] result) {
	// Reads only the last element. For example {"a", "b", "503"} parses to 503, maps through
	// lookupHTTPStatus and is retried if that gives HTTP_503Error. An empty array or a non-numeric
	// last element throws, which Op.call catches.
	String resultAsString = result[result.length - 1];
	int value = Integer.parseInt(resultAsString);
	return doRetryReturnCode(ReturnCode.lookupHTTPStatus(value));
    }

    /**
     * This method decides whether a write to the cloud operation is retried and waits before a retry.
     * 
     * @param value
     *            - result from attempted operation.
     * @param objectKey
     *            - object path
     * @param attemptCount
     *            - number of times we've tried the op
     * @return the retry decision for the operation
     */
    private DoRetryResponse doRetryOnCloudWriteOp(UploadResult value, String objectKey, int attemptCount) {
	final String METHOD = "doRetryOnCloudWriteOp";
	DoRetryResponse rr = doRetryUploadResult(value);
	// Only a retryable failure sleeps, and it sleeps after each such failure, including the third.
	// With the default delay, three 503 results take at least 180 seconds before the last one is
	// returned.
	if (rr == DoRetryResponse.FailedRetry) {
	    try {
		retryDelay(objectKey, attemptCount);
	    } catch (InterruptedException e) {
		Log.ffdc(this, METHOD, "InterruptedException waiting for retry.", e);
		// An interrupted sleep ends the attempt loop, which then returns the failed result rather
		// than retrying.
		rr = DoRetryResponse.FailedNoRetry;
	    }
	}
	return rr;
    }

    /**
     * This method defines the retry time between each attempt for writing to the cloud.
     * 
     * @param key
     *            - object path
     * @param attempts
     *            - number of times we've tried the op
     * @throws InterruptedException
     */
    protected void retryDelay(String key, int attempts) throws InterruptedException {
	final String METHOD = "retryDelay";
	// The option is read on every delay, so a changed setting applies to the next retry without
	// rebuilding the wrapper.
	int delayInSeconds = DSMSystem.getIntOption("CloudRetryAfterFailure", DEFAULT_RETRY_DELAY_IN_SECONDS);
	// Seconds become milliseconds here; the default of 60 gives 60000 ms.
	Thread.sleep(delayInSeconds * 1000);
	// Logged after the sleep, so the message marks the moment the next attempt starts.
	Log.ffdc(this, METHOD, "Retrying " + key + "; attempts = " + attempts + "; delay = " + delayInSeconds + " seconds");
    }

}
