/*
 * Wraps each ProviderIBM cloud operation in a bounded retry loop. Every call builds an Op whose
 * run method makes up to three attempts, each getting a client from the superclass with the
 * credentials and endpoint stored here, connecting it, running the operation, and closing it. The
 * result is sorted into success, final failure or retryable failure; the first two are returned
 * and the last triggers another attempt. Three attempts without a returnable result raise
 * NotConnectedException. connect only records credentials, so it must be called before any
 * operation. The buffer, file and part writes also sleep between attempts.
 */
package com.syrerio.dsm.cloud.api;

import com.syrerio.dsm.cloud.DSMSystem;
import com.syrerio.dsm.cloud.log.Log;

import java.nio.ByteBuffer;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;

public class ProviderIBMRetry extends ProviderIBM {

    /**
     * Counts total attempts, not extra tries after the first: run's loop runs i = 0, 1, 2, so
     * singleAttempt is called at most three times.
     */
    private static final int MAX_RETRIES = 3;
    /**
     * Fallback passed to DSMSystem.getIntOption when retryDelay reads the CloudRetryAfterFailure
     * option.
     */
    private static final int DEFAULT_RETRY_DELAY_IN_SECONDS = 60;

    // Credentials and endpoint kept here so that clients can be obtained from ProviderIBM on each attempt.
    private String id;
    /**
     * Set only by connect and read by getClient on every attempt; null until connect or
     * verifyCredentials has run.
     */
    private String password;
    /**
     * The same endpoint string given to the superclass constructor, kept for client lookup and the
     * read cache key.
     */
    private String completeEndpoint;
    /**
     * Plain concatenation built in connect: endpoint "e" and id "u" give "eu". It is null until
     * connect has been called.
     */
    private String readCacheKey;

    /**
     * Each operation subclasses this anonymously, supplying the call and its result check. A null
     * from singleAttempt is the signal to try again, so a real result of type R must never be
     * null.
     */
    private abstract class Op<R> {
        abstract R      callOp(IBMClient c);
        /**
         * Decides from a non-null result whether it is returned or the operation is attempted
         * again.
         */
        abstract DoRetryResponse doRetry(R result);

        public R run() {
            R result = null;
            // The loop ends at the first non-null result. A final failure such as a FailedNoRetry
            // code is therefore returned to the caller rather than retried.
            for (int i=0; i<MAX_RETRIES && result==null; i++) {
                result = singleAttempt(i);
            }
            if (result==null) {
                // Reached only when all three attempts were retryable. The caller gets this
                // exception and never sees the last failing result, for example an HTTP_503Error
                // code.
                throw new NotConnectedException();
            }
            return result;
        }

        /**
         * Returns null for every retryable outcome: no client, a stale client on connect, a null
         * result, a FailedRetry verdict or an exception from callOp or doRetry.
         */
        private R singleAttempt(int attemptCount) {
        final String METHOD = "singleAttempt";
            R rvalue;
            // Read by the finally block. It becomes true only on the FailedRetry path, so
            // exceptions close the client without penalty.
            boolean penalize = false;
            // A client is requested fresh from the superclass on every attempt rather than reused
            // across attempts.
            IBMClient c = getClient();
            // A missing client uses up one attempt with no delay. Three missing clients in a row
            // end in NotConnectedException.
            if(c == null) {
                return null;
            }

            try {
                // Kept outside the main try, so its finally does not close a client whose connect
                // failed. Exceptions other than S3StaleClientException propagate out of run
                // uncaught.
                c.connect();
            } catch (S3StaleClientException sce) {
                // The client was closed; make the caller try again
                return null;
            }

            try {
                //
                // Retryable failures return null so the caller tries again;
                // any other outcome is returned as is.
                //
                rvalue = callOp(c);
                // Null is reserved as the retry signal, so a null result is logged and retried
                // instead of being returned.
                if((rvalue == null)) {
                    Log.ffdc(this, METHOD, "Got a null result from a callOp call. Should always get a result. Open a defect.");
                    return null;
                }
                // Each of the three enum values returns, so execution falls past this switch only
                // if doRetry yields a value with no case here. A null verdict makes the switch
                // throw, and the Throwable handler below catches it.
                switch(doRetry(rvalue)) {
                    case SuccessNoRetry:
                        penalize = false;
                        return rvalue;
                    case FailedNoRetry:
                        penalize = false;
                        Log.trace(this, METHOD, "op at endpoint %s failed. Not retryable. result: %s", c.getEndpoint(), rvalue.toString());
                        return rvalue;
                    case FailedRetry:
                        // This flag is passed to close in the finally block.
                        penalize = true;    // If we're retrying, penalize the client
                        Log.trace(this, METHOD, "op at endpoint %s failed. Retry count %d.", c.getEndpoint(), attemptCount);
                        return null;
                }
            } catch (IllegalStateException ise) {
                // The client is marked unrecoverable before the attempt is counted as retryable.
                // penalize is still false here, so close is called with false.
                c.setUnrecoverableError();
                Log.ffdc(this, METHOD, "IllegalStateException out of callOp.", ise);
                return null;
            } catch (Throwable t) {
                Log.ffdc(this, METHOD, "Throwable out of callOp that wasn't handled", t);
                c.setUnrecoverableError();
                return null;
            } finally {
                // Runs on every path after a successful connect, including the returns inside the
                // switch and the catch blocks.
                c.close(penalize);
            }
            Log.ffdc(this, METHOD, "Exit without reason");
            return null;
        }
    }

    private enum DoRetryResponse {
        SuccessNoRetry,
        FailedRetry,
        FailedNoRetry,
    }

    public ProviderIBMRetry(String endpoint) {
        super(endpoint);
        completeEndpoint = endpoint;
    }

    @Override
    public ReturnCode connect(final String id, final String password) {
        this.id = id;
        this.password = password;
        this.readCacheKey = completeEndpoint + id;
        return ReturnCode.Success;
    }

    @Override
    public ReturnCode close() {
        return ReturnCode.Success;
    }

    @Override
    public ValidateResult verifyCredentials(final String id, final String password, final String bucketName, final ValidateCloudAction action) {
        // This overwrites the stored credentials even if validation fails, so later operations use
        // these credentials.
        connect(id, password);
        return new Op<ValidateResult>() {
            @Override
            public ValidateResult callOp(IBMClient c) {
                return ProviderIBMRetry.super.verifyCredentials(c, id, password, bucketName, action);
            }

            @Override
            DoRetryResponse doRetry(ValidateResult result) {
                // Any non-null ValidateResult is accepted as is. Only null results or exceptions
                // cause another attempt.
                return DoRetryResponse.SuccessNoRetry;
            }
        }.run();
    }

    @Override
    public ReturnCode createContainer(final String cloudPath, final boolean autoCreateBucket) {
        return new Op<ReturnCode>() {
            @Override
            public ReturnCode callOp(IBMClient c) {
                return ProviderIBMRetry.super.createContainer(c, cloudPath, autoCreateBucket);
            }

            @Override
            DoRetryResponse doRetry(ReturnCode value) {
                return doRetryReturnCode(value);
            }
        }.run();
    }

    @Override
    public ReturnCode deleteContainer(final String cloudPath) {
        return new Op<ReturnCode>() {
            @Override
            public ReturnCode callOp(IBMClient c) {
                return ProviderIBMRetry.super.deleteContainer(c, cloudPath);
            }

            @Override
            DoRetryResponse doRetry(ReturnCode value) {
                return doRetryReturnCode(value);
            }
        }.run();
    }

    @Override
    public int getDefaultRetention(String bucketName) {
        // Not wrapped in Op: a single attempt, with a missing client failing at once. Exceptions
        // from connect or getDefaultRetention propagate, and close runs only after connect has
        // succeeded.
        IBMClient c = getClient();
        if (c == null) {
            throw new NotConnectedException();
        }
        c.connect();
        try {
            return c.getDefaultRetention(bucketName);
        } finally {
            // Always closes without penalty, whatever the outcome.
            c.close(false);
        }
    }

    @Override
    public UploadResult writeObject(final String cloudPath, final String key, final ByteBuffer header, final ByteBuffer buffer, final int storageClass,
                                    final int lockDuration, final ChronoUnit chronoUnit) {
        return new Op<UploadResult>() {
            @Override
            public UploadResult callOp(IBMClient c) {
                return ProviderIBMRetry.super.writeObject(c, cloudPath, key, header, buffer, storageClass, lockDuration, chronoUnit);
            }

            @Override
            DoRetryResponse doRetry(UploadResult value) {
                // UploadResult rules apply, so HTTP_NotFound is retried here.
                return doRetryUploadResult(value);
            }
        }.run();
    }

    @Override
    public UploadResult writeBuffer(final String cloudPath, final String key, final ByteBuffer buffer, final int storageClass, final int lockDurationInDays) {
        return new Op<UploadResult>() {

            // Counts only calls that reached callOp on this Op instance, so attempts lost to a
            // missing or stale client are not counted. The count is used only for the retry log
            // line.
            private int attemptCount = 0;

            @Override
            public UploadResult callOp(IBMClient c) {
                attemptCount++;
                return ProviderIBMRetry.super.writeBuffer(c, cloudPath, key, buffer, storageClass, lockDurationInDays);
            }

            @Override
            DoRetryResponse doRetry(UploadResult value) {
                // On a retryable result this sleeps before returning. That includes the third
                // attempt, just before run throws.
                return doRetryOnCloudWriteOp(value, key, attemptCount);
            }
        }.run();
    }

    @Override
    public ReturnCode readObject(final String cloudPath, final String key, final ByteBuffer buffer, final long offset, final long length, final String versionID) {
        return new Op<ReturnCode>() {
            @Override
            public ReturnCode callOp(IBMClient c) {
                // Read failures go through doRetryReturnCode, where HTTP_NotFound is final rather
                // than retried.
                return ProviderIBMRetry.super.readObject(c, cloudPath, key, buffer, offset, length, versionID);
            }

            @Override
            DoRetryResponse doRetry(ReturnCode value) {
                return doRetryReturnCode(value);
            }
        }.run();
    }

    @Override
    public ReturnCode readObject(final String cloudPath, final String key, final ByteBuffer buffer, final long offset, final long length, final boolean updateCntrInfo, final String versionID) {
        return new Op<ReturnCode>() {
            @Override
            public ReturnCode callOp(IBMClient c) {
                return ProviderIBMRetry.super.readObject(c, cloudPath, key, buffer, offset, length, updateCntrInfo, versionID);
            }

            @Override
            DoRetryResponse doRetry(ReturnCode value) {
                return doRetryReturnCode(value);
            }
        }.run();
    }

    @Override
    public UploadResult uploadFile(final String cloudPath, final String key, final String filename, final long length, final long ctlAddress, final int storageClass, final int lockDurationInDays) {
        return new Op<UploadResult>() {

            private int attemptCount = 0;

            @Override
            public UploadResult callOp(IBMClient c) {
                attemptCount++;
                // The superclass uploadFile takes an extra argument, passed here as 0.
                return ProviderIBMRetry.super.uploadFile(c, cloudPath, key, filename, length, 0, ctlAddress, storageClass, lockDurationInDays);
            }

            @Override
            DoRetryResponse doRetry(UploadResult value) {
                return doRetryOnCloudWriteOp(value, key, attemptCount);
            }
        }.run();
    }

    @Override
    public ReturnCode downloadFile(final String cloudPath, final String key, final String filename, final boolean multi) {
        return new Op<ReturnCode>() {
            @Override
            public ReturnCode callOp(IBMClient c) {
                return ProviderIBMRetry.super.downloadFile(c, cloudPath, key, filename, multi);
            }

            @Override
            DoRetryResponse doRetry(ReturnCode value) {
                return doRetryReturnCode(value);
            }
        }.run();
    }

    @Override
    public ReturnCode deleteObjects(final String cloudPath, final String[] keys, final String[] versionIDs) {
        return new Op<ReturnCode>() {
            @Override
            public ReturnCode callOp(IBMClient c) {
                // Delegates to the superclass with a minimum age of 0 days.
                return ProviderIBMRetry.super.deleteObjects(c, cloudPath, keys, versionIDs, 0);
            }

            @Override
            DoRetryResponse doRetry(ReturnCode value) {
                return doRetryReturnCode(value);
            }
        }.run();
    }

    @Override
    public ReturnCode deleteObjects(final String cloudPath, final String[] keys, final String[] versionIDs, final int minAgeInDays) {
        return new Op<ReturnCode>() {
            @Override
            public ReturnCode callOp(IBMClient c) {
                return ProviderIBMRetry.super.deleteObjects(c, cloudPath, keys, versionIDs, minAgeInDays);
            }

            @Override
            DoRetryResponse doRetry(ReturnCode value) {
                return doRetryReturnCode(value);
            }
        }.run();
    }

    @Override
    public ReturnCode deleteLargeObjects(final String cloudConstruct, final String[] objectNames, final String[] versionIDs) {
        return new Op<ReturnCode>() {
            @Override
            public ReturnCode callOp(IBMClient c) {
                return ProviderIBMRetry.super.deleteLargeObjects(c, cloudConstruct, objectNames, versionIDs);
            }

            @Override
            DoRetryResponse doRetry(ReturnCode value) {
                return doRetryReturnCode(value);
            }
        }.run();
    }

    @Override
    public AuditResult auditObject(final String cloudPath, final String key, final String eTag, final String versionID) {
        return new Op<AuditResult>() {
            @Override
            public AuditResult callOp(IBMClient c) {
                return ProviderIBMRetry.super.auditObject(c, cloudPath, key, eTag, versionID);
            }

            @Override
            DoRetryResponse doRetry(AuditResult value) {
                return doRetryAuditResult(value);
            }
        }.run();
    }

    @Override
    @Deprecated
    public String[] sortedListOfObjects(final String cloudPath, final String initialMarker) {
        return new Op<String[]>() {
            @Override
            public String[] callOp(IBMClient c) {
                return ProviderIBMRetry.super.sortedListOfObjects(c, cloudPath, initialMarker);
            }

            @Override
            DoRetryResponse doRetry(String[] value) {
                // The listing must end with a numeric status element, or the parse in
                // doRetryStringArray throws.
                return doRetryStringArray(value);
            }
        }.run();
    }

    @Override
    public ListingResult listObjects(final String bucketName, final String prefix, final String delimiter, final String startAfter, final String marker, final int maxKeys) {
        return new Op<ListingResult>() {
            @Override
            public ListingResult callOp(IBMClient c) {
                return ProviderIBMRetry.super.listObjects(c, bucketName, prefix, delimiter, startAfter, marker, maxKeys);
            }

            @Override
            DoRetryResponse doRetry(ListingResult value) {
                return doRetryListingResult(value);
            }
        }.run();
    }

    @Override
    public ReturnCode abortMultipartObject(final String cloudPath, final String key, final String uploadId) {
        return new Op<ReturnCode>() {
            @Override
            public ReturnCode callOp(IBMClient c) {
                return ProviderIBMRetry.super.abortMultipartObject(c, cloudPath, key, uploadId);
            }

            @Override
            DoRetryResponse doRetry(ReturnCode value) {
                return doRetryReturnCode(value);
            }
        }.run();
    }

    @Override
    public ReturnCode updateStorageClass(final String cloudPath, final String key, final int storageClass) {
        return new Op<ReturnCode>() {
            @Override
            public ReturnCode callOp(IBMClient c) {
                return ProviderIBMRetry.super.updateStorageClass(c, cloudPath, key, storageClass);
            }

            @Override
            DoRetryResponse doRetry(ReturnCode value) {
                return doRetryReturnCode(value);
            }
        }.run();
    }

    @Override
    public MetadataResult getObjectMetadata(final String cloudPath, final String key) {
        return new Op<MetadataResult>() {
            @Override
            public MetadataResult callOp(IBMClient c) {
                return ProviderIBMRetry.super.getObjectMetadata(c, cloudPath, key);
            }

            @Override
            DoRetryResponse doRetry(MetadataResult value) {
                return doRetryGetObjectMetadata(value);
            }
        }.run();
    }

    @Override
    public UploadResult extendObjectLock(final String bucketWithFullKey, final String versionId, final int lockDurationInDays) {
        return new Op<UploadResult>() {
            @Override
            public UploadResult callOp(IBMClient c) {
                return ProviderIBMRetry.super.extendObjectLock(c, bucketWithFullKey, versionId, lockDurationInDays);
            }

            @Override
            DoRetryResponse doRetry(UploadResult value) {
                return doRetryUploadResult(value);
            }
        }.run();
    }

    @Override
    public ReturnCode restoreObject(final String cloudPath, final String key, int expirationInDays, int tier) {
        return new Op<ReturnCode>() {
            @Override
            public ReturnCode callOp(IBMClient c) {
                return ProviderIBMRetry.super.restoreObject(c, cloudPath, key, expirationInDays, tier);
            }

            @Override
            DoRetryResponse doRetry(ReturnCode value) {
                return doRetryReturnCode(value);
            }
        }.run();
    }

    @Override
    public UploadResult completeMultipartObject(final String cloudPath, final String key, final String uploadId, final ArrayList<String> eTag, final int storageClass, final int lockDuration) {
        return new Op<UploadResult>() {
            @Override
            public UploadResult callOp(IBMClient c) {
                return ProviderIBMRetry.super.completeMultipartObject(c, cloudPath, key, uploadId, eTag, storageClass, lockDuration);
            }

            @Override
            DoRetryResponse doRetry(UploadResult value) {
                return doRetryUploadResult(value);
            }
        }.run();
    }

    @Override
    public UploadResult initiateMultipartObject(final String cloudPath, final String key, final int storageClass, final int lockDurationInDays) {
        return new Op<UploadResult>() {
            @Override
            public UploadResult callOp(IBMClient c) {
                return ProviderIBMRetry.super.initiateMultipartObject(c, cloudPath, key, storageClass, lockDurationInDays);
            }

            @Override
            DoRetryResponse doRetry(UploadResult value) {
                return doRetryUploadResult(value);
            }
        }.run();
    }

    @Override
    public UploadResult writeObjectPart(final String cloudPath, final String key, final String uploadId, final ByteBuffer buffer, final int partNumber) {
        return new Op<UploadResult>() {

            private int attemptCount = 0;

            @Override
            public UploadResult callOp(IBMClient c) {
                attemptCount++;
                return ProviderIBMRetry.super.writeObjectPart(c, cloudPath, key, uploadId, buffer, partNumber);
            }

            @Override
            DoRetryResponse doRetry(UploadResult value) {
                // The log label includes the part number: key "k" and part 3 give "k part 3".
                return doRetryOnCloudWriteOp(value, key + " part " + partNumber, attemptCount);
            }
        }.run();
    }

    @Override
    public String getReadCacheKey() {
        return readCacheKey;
    }

    /**
     * Given a ReturnCode value, decide if we should retry the operation
     */
    private DoRetryResponse doRetryReturnCode(ReturnCode rvalue) {
        // Each code not listed here, including each not-yet-listed code, is a final failure. A
        // null rvalue makes the switch throw NullPointerException, which singleAttempt treats as a
        // retryable exception.
        switch (rvalue) {
            case Success : return DoRetryResponse.SuccessNoRetry;
            case NotConnected:
            case HTTP_InternalError:
            case HTTP_503Error:
            case HTTP_Conflict:
            case BadCloudLocation:
            case ContainerNotFoundException:
            case CloudStreamResetException : return DoRetryResponse.FailedRetry;
        }
        return DoRetryResponse.FailedNoRetry;
    }

    /**
     * Given an UploadResult, decide whether we should retry the operation
     */
    private DoRetryResponse doRetryUploadResult(UploadResult result) {
        // Same retry list as doRetryReturnCode plus HTTP_NotFound. For example, a 404 on upload is
        // retried, while a 404 on read or delete is returned as a final failure.
        switch (result.getReturnCodeEnum()) {
            case Success : return DoRetryResponse.SuccessNoRetry;
            case NotConnected:
            case HTTP_InternalError:
            case HTTP_503Error:
            case HTTP_Conflict:
            case BadCloudLocation:
            case ContainerNotFoundException:
            case CloudStreamResetException:
            case HTTP_NotFound: return DoRetryResponse.FailedRetry;
        }
        return DoRetryResponse.FailedNoRetry;
    }

    /**
     * Given a return code for get object metadata, decide if we should retry.
     */
    private DoRetryResponse doRetryGetObjectMetadata(MetadataResult result) {
        // Uses the ReturnCode rules, where HTTP_NotFound is final.
        return doRetryReturnCode(result.getReturnCode());
    }

    /**
     * Given a return code for an object audit, decide if we should retry.
     */
    private DoRetryResponse doRetryAuditResult(AuditResult result) {
        return doRetryReturnCode(result.getReturnCode());
    }

    /**
     * Given a return code for listObjects, decide if we should retry.
     */
    private DoRetryResponse doRetryListingResult(ListingResult result) {
        // Reads the result through getReturnCodeEnum, then applies the ReturnCode rules.
        return doRetryReturnCode(result.getReturnCodeEnum());
    }

    /**
     * Given a return code for sortedListOfObjects, decide if we should retry.
     * The last element of the array holds the HTTP status.
     */
    private DoRetryResponse doRetryStringArray(String[] result) {
        // Example: {"a", "b", "503"} parses 503 and looks it up with lookupHTTPStatus. An empty
        // array or a non-numeric last element throws, and singleAttempt treats that as a retryable
        // exception that also marks the client unrecoverable.
        String resultAsString = result[result.length-1];
        int value = Integer.parseInt(resultAsString);
        return doRetryReturnCode(ReturnCode.lookupHTTPStatus(value));
    }

    private IBMClient getClient() {
        // Uses the credentials stored by the most recent connect.
        return super.getS3Client(completeEndpoint, id, password);
    }

    private DoRetryResponse doRetryOnCloudWriteOp(UploadResult value, String objectKey,
                                                  int attemptCount) {
        final String METHOD = "doRetryOnCloudWriteOp";

        // Only writeBuffer, uploadFile and writeObjectPart come through here. All other operations
        // retry immediately without sleeping.
        DoRetryResponse rr = doRetryUploadResult(value);
        if (rr == DoRetryResponse.FailedRetry) {
            try {
                retryDelay(objectKey, attemptCount);
            } catch (InterruptedException e) {
                Log.ffdc(this, METHOD, "InterruptedException waiting for retry.", e);
                // Restores the interrupt flag and downgrades the verdict to FailedNoRetry.
                // singleAttempt then returns the failed result, which stops the retry loop at
                // once.
                Thread.currentThread().interrupt();
                rr = DoRetryResponse.FailedNoRetry;
            }
        }

        return rr;
    }

    /**
     * Sleeps the thread for the configured retry delay, then logs the retry.
     * 
     * @param key object key, used for logging
     * @param attempts actual number of attempts, used for logging
     * @throws InterruptedException
     */
    @Override
    protected void retryDelay(String key, int attempts) throws InterruptedException {
        final String METHOD = "retryDelay";

        // The option is read again on every delay, with 60 seconds as the fallback.
        int delayInSeconds = DSMSystem.getIntOption("CloudRetryAfterFailure", DEFAULT_RETRY_DELAY_IN_SECONDS);

        // int arithmetic: the default 60 gives 60000 ms. A negative setting makes Thread.sleep
        // throw IllegalArgumentException, which singleAttempt handles as an unexpected Throwable.
        Thread.sleep(delayInSeconds * 1000);

        // Logged after the sleep, so the entry marks the moment the next attempt begins.
        Log.ffdc(this, METHOD, "Retrying " + key + "; attempts = " + attempts + "; delay = " + delayInSeconds + " seconds");
    }

}
