/*
 * Carries out the cloud provider operations against an S3-compatible object store through the IBM
 * COS SDK client: credential checks, bucket creation and deletion, single and multipart uploads,
 * ranged reads, file transfers, listings, deletes, retention locks, storage class changes and
 * archive restores. Most operations come in two forms, one taking an IBMClient and one using the
 * instance client that connect sets, so connect must succeed before the second form is used.
 * handleException turns SDK and other exceptions into ReturnCode values, and many successful
 * requests update the shared CloudStats counters. The vendor type comes from the endpoint name or
 * from the headers of the first read, and it decides whether storage classes, object-lock blocking
 * and restore tiers are applied. Static state shared by all instances serializes bucket creation,
 * limits concurrent listings per bucket and parallel file uploads, and caches bucket lifecycle
 * rules.
 */
package com.syrerio.dsm.cloud.api;

import com.ibm.cloud.objectstorage.AmazonClientException;
import com.ibm.cloud.objectstorage.AmazonServiceException;
import com.ibm.cloud.objectstorage.ResetException;
import com.ibm.cloud.objectstorage.SdkClientException;
import com.ibm.cloud.objectstorage.event.ProgressEvent;
import com.ibm.cloud.objectstorage.event.ProgressEventType;
import com.ibm.cloud.objectstorage.services.s3.model.AbortMultipartUploadRequest;
import com.ibm.cloud.objectstorage.services.s3.model.AmazonS3Exception;
import com.ibm.cloud.objectstorage.services.s3.model.BucketLifecycleConfiguration;
import com.ibm.cloud.objectstorage.services.s3.model.CompleteMultipartUploadRequest;
import com.ibm.cloud.objectstorage.services.s3.model.CompleteMultipartUploadResult;
import com.ibm.cloud.objectstorage.services.s3.model.CopyObjectRequest;
import com.ibm.cloud.objectstorage.services.s3.model.DeleteObjectsRequest;
import com.ibm.cloud.objectstorage.services.s3.model.DeleteObjectsResult;
import com.ibm.cloud.objectstorage.services.s3.model.ExtendObjectRetentionRequest;
import com.ibm.cloud.objectstorage.services.s3.model.GetObjectRequest;
import com.ibm.cloud.objectstorage.services.s3.model.GlacierJobParameters;
import com.ibm.cloud.objectstorage.services.s3.model.InitiateMultipartUploadRequest;
import com.ibm.cloud.objectstorage.services.s3.model.InitiateMultipartUploadResult;
import com.ibm.cloud.objectstorage.services.s3.model.ListObjectsRequest;
import com.ibm.cloud.objectstorage.services.s3.model.ListObjectsV2Request;
import com.ibm.cloud.objectstorage.services.s3.model.ListObjectsV2Result;
import com.ibm.cloud.objectstorage.services.s3.model.ListPartsRequest;
import com.ibm.cloud.objectstorage.services.s3.model.MultiObjectDeleteException;
import com.ibm.cloud.objectstorage.services.s3.model.ObjectListing;
import com.ibm.cloud.objectstorage.services.s3.model.ObjectMetadata;
import com.ibm.cloud.objectstorage.services.s3.model.PartETag;
import com.ibm.cloud.objectstorage.services.s3.model.PartListing;
import com.ibm.cloud.objectstorage.services.s3.model.PartSummary;
import com.ibm.cloud.objectstorage.services.s3.model.PutObjectRequest;
import com.ibm.cloud.objectstorage.services.s3.model.PutObjectResult;
import com.ibm.cloud.objectstorage.services.s3.model.RestoreObjectRequest;
import com.ibm.cloud.objectstorage.services.s3.model.S3Object;
import com.ibm.cloud.objectstorage.services.s3.model.S3ObjectSummary;
import com.ibm.cloud.objectstorage.services.s3.model.StorageClass;
import com.ibm.cloud.objectstorage.services.s3.model.Tier;
import com.ibm.cloud.objectstorage.services.s3.model.UploadPartRequest;
import com.ibm.cloud.objectstorage.services.s3.model.UploadPartResult;
import com.ibm.cloud.objectstorage.services.s3.transfer.Download;
import com.ibm.cloud.objectstorage.services.s3.transfer.PersistableTransfer;
import com.ibm.cloud.objectstorage.services.s3.transfer.Transfer;
import com.ibm.cloud.objectstorage.services.s3.transfer.TransferProgress;
import com.ibm.cloud.objectstorage.services.s3.transfer.Upload;
import com.ibm.cloud.objectstorage.services.s3.transfer.internal.S3ProgressListener;
import com.syrerio.dsm.cloud.DSMSystem;
import com.syrerio.dsm.cloud.Natives;
import com.syrerio.dsm.cloud.demote.SPContainerHandler;
import com.syrerio.dsm.cloud.log.Log;
import com.syrerio.dsm.cloud.log.Message;
import com.syrerio.dsm.cloud.parse.InvalidCloudPathException;
import com.syrerio.dsm.cloud.parse.S3CloudPath;
import com.syrerio.dsm.cloud.parse.S3Key;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.BufferOverflowException;
import java.nio.ByteBuffer;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Each instance is bound to one endpoint; every overload without an IBMClient parameter shares the
 * single s3client field, so connect and close on an instance affect all of them.
 */
public class ProviderIBM extends AbstractCloudProvider {

    /**
     * Global lock so that the existence check and creation of a bucket in createContainer run in
     * only one thread at a time, across all instances.
     */
    private static final Object BUCKET_CREATE_LOCK = new Object();

    /**
     * Passed as maxKeys on each sortedListOfObjects request, so one call returns at most 1000
     * names.
     */
    private static final int LIST_MAX_RESULTS = 1000;
    /**
     * Guards creation of entries in LISTING_SEMAPHORES so two threads never install separate
     * semaphores for one bucket.
     */
    private static final Object SEMAPHORE_CREATE_LOCK = new Object();
    // Maximum number of concurrent listings per bucket
    private static final int MAX_LISTING_PERMITS_AVAILABLE = 15;
    /**
     * Keyed by bucket name only, so listings of the same bucket name from different endpoints or
     * instances share one semaphore.
     */
    private static final Map<String, Semaphore> LISTING_SEMAPHORES = new ConcurrentHashMap<>();
    /**
     * Fallback in seconds for the CloudRetryAfterFailure option read by retryDelay.
     */
    private static final int DEFAULT_RETRY_DELAY_IN_SECONDS = 60;
    /**
     * Fallback for CloudParallelPartUploads: how many doFileUpload calls may be in flight before
     * further ones go out as a single put.
     */
    private static final int DEFAULT_PARALLEL_PART_UPLOADS = 5;
    /**
     * Fallback for CloudUploadMaxWaitTime; 600000 ms is ten minutes without a progress event
     * before a transfer is aborted.
     */
    private static final int DEFAULT_MAX_WAIT_TIME_MS = 600000;
    /**
     * Counts doFileUpload calls in flight across all instances; it is incremented at the start and
     * decremented in finally, so a failed upload still gives its slot back.
     */
    private static final AtomicInteger concurrentUploadCount = new AtomicInteger();

    /**
     * Client used by the overloads without an IBMClient parameter; null until connect succeeds and
     * again after close.
     */
    private IBMClient s3client = null;
    private final String endpoint;
    /**
     * Set to endpoint plus user id by a successful connect and returned by getReadCacheKey.
     */
    private String readCacheKey = null;
    private final CloudStats cloudStats = new CloudStats();
    /**
     * Becomes true once the vendor is settled, either in the constructor or by the first
     * readObject, so header-based detection runs at most once per instance.
     */
    private AtomicBoolean isTypeDetectionDone = new AtomicBoolean(false);
    /**
     * isAWS and isStorageClassCapable read this, and through them object-lock blocking, storage
     * class handling and restore tiers depend on it.
     */
    private CloudVendor hardwareType = CloudVendor.Unknown;
    /**
     * True only for endpoints containing appdomain.cloud; then archive storage classes are checked
     * against bucket lifecycle rules instead of being put on requests, and GLACIER metadata maps
     * to ARCHIVE.
     */
    private boolean isIBMPublic = false;
    /**
     * Bytes; used only to estimate the GET count of multi-threaded downloads. The constructor
     * always overwrites this initial value.
     */
    private long minPartSize = 100 * 1024 * 1024L;

    /**
     * Name-based detection: an endpoint containing amazonaws or equal to amazon is AWS, one
     * containing appdomain.cloud is public IBM COS; any other endpoint stays Unknown and is left
     * to header detection in readObject.
     */
    public ProviderIBM(String endpoint) {
        this.endpoint = endpoint;
        // assumption based on name of endpoint
        if (endpoint.contains("amazonaws") || endpoint.equals("amazon")) {
            isTypeDetectionDone.set(true);
            hardwareType = CloudVendor.S3_AWS;
        } else if (endpoint.contains("appdomain.cloud")) {
            isTypeDetectionDone.set(true);
            hardwareType = CloudVendor.S3_IBM_COS;
            isIBMPublic = true;
        }

        // The option is in MiB; with the default 100 this is 100 * 1024 * 1024 = 104857600 bytes.
        // The long factors make the product long, so large option values do not overflow int.
        minPartSize = DSMSystem.getIntOption("CloudMinUploadPartSize", 100) * 1024L * 1024L;
    }

    /**
     * The endpoint serves as the identifier, and bucketPolicyCheck uses it in its cache key.
     */
    @Override
    public String getIdentifier() { return endpoint; }

    /**
     * Passes the instance client, which is null before connect; in that case the overload below
     * connects one for the duration of the check.
     */
    @Override
    public ValidateResult verifyCredentials(String id, String password, String bucketName, ValidateCloudAction action) {
        return verifyCredentials(s3client, id, password, bucketName, action);
    }

    /**
     * getS3AccountOwner fails first on bad credentials; then a missing bucket is reported as
     * available or created, depending on the action, and an existing bucket gets an object-level
     * permission test on a testcntr folder. Service and client exceptions become return codes, and
     * the error text is kept on the result.
     */
    public ValidateResult verifyCredentials(IBMClient s3c, String id, String password, String bucketName, ValidateCloudAction action) {
        final String METHOD = "verifyCredentials";
        ValidateResult result = new ValidateResult();
        // use the given client if there is one, otherwise connect a temporary one
        IBMClient tempClient = s3c;
        Log.entry(this, METHOD, "id: " + id + " bucketName : " + bucketName);

        // Without a client, connect sets the instance s3client, which is used and then closed at
        // the end; a failed connect is closed at once and its code returned.
        if (tempClient == null) {
            ReturnCode rc = connect(id, password);
            if (rc != ReturnCode.Success) {
                close();
                result.setReturnCode(rc);
                Log.exit(this, METHOD, rc);
                return result;
            }
            tempClient = s3client;
        }

        try {
            tempClient.getS3AccountOwner();
            if (!tempClient.doesBucketExist(bucketName)) {
                if (action == ValidateCloudAction.ValidateCloudTestOnly) {
                    result.setReturnCode(ReturnCode.BucketNameAvailable);
                } else if (action == ValidateCloudAction.ValidateCloudCreateBucket) {
                    result.setReturnCode(createContainer(bucketName + "/testcntr", true));
                }
            } else {
                result.setReturnCode(testObjectLevelPermissions(bucketName + "/testcntr", result));
            }
        } catch (AmazonServiceException e) {
            result.setReturnCode(handleException(e));
            result.setErrorStringFromThrowable(e);
        } catch (AmazonClientException e) {
            result.setReturnCode(handleException(e));
            result.setErrorStringFromThrowable(e);
        }
        // Only a client this method connected itself is closed; a client passed in by the caller
        // stays open.
        if (s3c == null) {
            close();
        }

        Log.exit(this, METHOD, result.getReturnCode());
        return result;
    }

    @Override
    public ReturnCode connect(String id, String password) {
        // Starts as InternalError so that a null client with no mapped exception ends as
        // NotConnected below.
        ReturnCode rc = ReturnCode.InternalError;

        // An invalid URL maps to CloudInvalidUrl and a rejected argument to NotConnected.
        try {
            s3client = getS3Client(endpoint, id, password);
        } catch (InvalidURLException e) {
            rc = ReturnCode.CloudInvalidUrl;
        } catch (IllegalArgumentException e) {
            rc = ReturnCode.NotConnected;
        }

        try {
            if (s3client != null) {
                s3client.connect();
                // readCacheKey is set only after the client's connect returns without a
                // stale-client exception.
                readCacheKey = endpoint + id;
                rc = ReturnCode.Success;
            } else if (rc == ReturnCode.InternalError) {
                rc = ReturnCode.NotConnected;
            }
        } catch (S3StaleClientException sce) {
            rc = ReturnCode.NotConnected;
        }

        return rc;
    }

    // Client creation is indirected so that it can be overridden
    protected IBMClient getS3Client(String endpoint, String id, String password) { return IBMClient.getS3Client(endpoint, id, password); }

    @Override
    public ReturnCode close() {
        // Repeated calls do nothing once s3client is null; the result is always Success.
        if (s3client != null) {
            s3client.close(false);
            s3client = null;
        }
        return ReturnCode.Success;
    }

    @Override
    public ReturnCode createContainer(String cloudPath, boolean autoCreateBucket) {
        return createContainer(s3client, cloudPath, autoCreateBucket);
    }

    /**
     * Makes sure the bucket of cloudPath exists, creating it only when autoCreateBucket is set,
     * and then checks object-level access to the path. Codes are normalized: HTTP_NotFound becomes
     * BadCloudLocation, 401 or 403 become BucketNameNotAuthorized, and a missing bucket without
     * auto-create gives BucketDoesNotExistAndWillNotCreateIt.
     */
    public ReturnCode createContainer(IBMClient s3c, String cloudPath, boolean autoCreateBucket) {
        final String METHOD = "createContainer";

        S3CloudPath cp = null;
        ReturnCode rc = ReturnCode.Success;
        Log.entry(this, METHOD, "path: %s; autoCreate: %b", cloudPath, autoCreateBucket);

        try {
            cp = new S3CloudPath(cloudPath);
        } catch (InvalidCloudPathException e) {
            rc = handleException(e);
        }

        // Bucket creation is serialized across all threads
        if (rc == ReturnCode.Success) {
            synchronized (BUCKET_CREATE_LOCK) {
                try {
                    // The existence check sits inside the lock, so a thread that waited here sees
                    // a bucket the previous holder created and skips creation.
                    if (!s3c.doesBucketExist(cp.getBucketName())) {
                        if (autoCreateBucket) {
                            try {
                                int attempt = 0;
                                // retryable is called with alwaysDelay true, so every pass of this
                                // loop sleeps for CloudRetryAfterFailure seconds (60 by default),
                                // even after a successful create; a 404 or 301 on the first
                                // attempt causes exactly one more create attempt.
                                do {
                                    Log.trace(this, METHOD, "attempting to create bucket: %s", cp.getBucketName());
                                    try {
                                        s3c.createBucket(cp.getBucketName());
                                        // Counted as a PUT only when createBucket returns
                                        // normally.
                                        cloudStats.incrementPutCount();
                                    } catch (AmazonServiceException e) {
                                        rc = handleBucketCreationException(e, cp.getBucketName());
                                    } catch (AmazonClientException | IllegalArgumentException e) {
                                        rc = handleException(e);
                                    }
                                } while (retryable(++attempt, rc, Originator.BUCKET_CREATION, true));
                            } catch (InterruptedException e) {
                                rc = handleException(e);
                            }
                        } else {
                            Log.trace(this, METHOD, "Bucket %s does not exist; and we will not create it!", cp.getBucketName());
                            rc = ReturnCode.BucketDoesNotExistAndWillNotCreateIt;
                        }
                    }

                } catch (AmazonServiceException e) {
                    rc = handleBucketCreationException(e, cp.getBucketName());
                } catch (AmazonClientException e) {
                    rc = handleException(e);
                }
            }
        }
        // A 404 left over from the bucket step is reported as a bad cloud location rather than as
        // a plain HTTP code.
        if (rc == ReturnCode.HTTP_NotFound) {
            rc = ReturnCode.BadCloudLocation;
        }

        if (rc == ReturnCode.Success) {
            // Verify the bucket/folder exists and we are authorized
            try {
                int attempt = 0;
                do {

                    // ContainerNotFoundException is turned into HTTP_MovedPermanently so that
                    // retryable repeats the check once after a delay; if the second check fails
                    // the same way, HTTP_MovedPermanently is returned.
                    rc = testObjectLevelPermissions(cloudPath, null);

                    if (rc == ReturnCode.ContainerNotFoundException) {
                        rc = ReturnCode.HTTP_MovedPermanently;
                    }
                } while (retryable(++attempt, rc, Originator.PERMISSIONS_CHECK, false));
            } catch (InterruptedException e) {
                rc = handleException(e);
            }
        }

        if (rc == ReturnCode.HTTP_Unauthorized || rc == ReturnCode.HTTP_Forbidden) {
            rc = ReturnCode.BucketNameNotAuthorized;
        }

        return rc;
    }

    @Override
    public int getDefaultRetention(String bucketName) {
        return getDefaultRetention(s3client, bucketName);
    }
    
    /**
     * Returns the client's value unchanged; writeObjectFromStream treats -4 and -2 from it as
     * special cases.
     */
    public int getDefaultRetention(IBMClient s3c, String bucketName) {
        return s3c.getDefaultRetention(bucketName);
    }

    /**
     * Isolate the testing of expected error codes here.
     * 
     * @param e Amazon Service Exception
     * @param bucketName name of bucket we are creating
     */
    private ReturnCode handleBucketCreationException(AmazonServiceException e, String bucketName) {
        final String METHOD = "handleBucketCreationException";

        // If the error message indicates the bucket already exists, reset ret. Everything continues
        // on normal.
        if (e.getErrorCode().equals("BucketAlreadyExists") ||
                e.getErrorCode().equals("BucketAlreadyOwnedByYou") ||
                e.getStatusCode() == ReturnCode.HTTP_Forbidden.getValue()) {

            // BucketAlreadyExists, BucketAlreadyOwnedByYou and any HTTP 403 during creation all
            // count as Success, so createContainer carries on to its permission check.
            Log.trace(this, METHOD, "Resetting error code to Success:" + e.getErrorMessage());
            return ReturnCode.Success;
        } else {
            return handleException(e);
        }
    }

    @Override
    public ReturnCode deleteContainer(String cloudPath) {
        return deleteContainer(s3client, cloudPath);
    }

    public ReturnCode deleteContainer(IBMClient s3c, String cloudPath) {
        final String METHOD = "deleteContainer";

        // Delete the bucket. It should be used with great care. Guarded by
        // enable.test

        ReturnCode rc = ReturnCode.InternalError;

        try {
            S3CloudPath cp = new S3CloudPath(cloudPath);

            // The bucket is only really deleted when enable.test is set
            if (System.getProperty("enable.test") != null) {
                s3c.deleteBucket(cp.getBucketName());
            }
            // Even when the property is absent the delete counter is incremented and Success is
            // returned.
            cloudStats.incrementDeleteCount();
            rc = ReturnCode.Success;
        } catch (AmazonServiceException e) {
            // A missing bucket counts as already deleted.
            if ("NoSuchBucket".equals(e.getErrorCode())) {
                Log.trace(this, METHOD, "The bucket does not exist, treat delete as success.");
                rc = ReturnCode.Success;
            } else {
                rc = handleException(e);
            }
        } catch (InvalidCloudPathException e) {
            rc = handleException(e);
        }

        return rc;
    }

    @Override
    public ReturnCode deleteLargeObjects(String cloudConstruct, String[] objectNames, String[] versionIDs) {
        return deleteLargeObjects(s3client, cloudConstruct, objectNames, versionIDs);
    }

    /**
     * cloudConstruct is used directly as the bucket name and objectNames as the keys, with no
     * S3CloudPath parsing. When versionIDs is non-empty it is paired with objectNames by index, so
     * it must be at least as long; the delete counter grows by the number of keys the service
     * reports as deleted.
     */
    public ReturnCode deleteLargeObjects(IBMClient s3c, String cloudConstruct, String[] objectNames, String[] versionIDs) {
        final String METHOD = "deleteLargeObjects";

        ReturnCode rc = ReturnCode.InternalError;

        try {
            List<DeleteObjectsRequest.KeyVersion> keys = new ArrayList<DeleteObjectsRequest.KeyVersion>(objectNames.length);
            for (int i = 0; i < objectNames.length; i++) {
                DeleteObjectsRequest.KeyVersion kv = null;
                if (versionIDs != null && versionIDs.length > 0) {
                    kv = new DeleteObjectsRequest.KeyVersion(objectNames[i], versionIDs[i]);
                } else {
                    kv = new DeleteObjectsRequest.KeyVersion(objectNames[i]);
                }
                keys.add(kv);
            }
            for (DeleteObjectsRequest.KeyVersion kv : keys) {
                Log.trace(this, METHOD, "delete: key=%s version=%s", kv.getKey(), kv.getVersion());
            }
            DeleteObjectsRequest request = new DeleteObjectsRequest(cloudConstruct).withKeys(keys);

            DeleteObjectsResult results = s3c.deleteObjects(request);

            cloudStats.incrementDeleteCount(results.getDeletedObjects().size());

            rc = ReturnCode.Success;
        } catch (AmazonServiceException e) {
            if ("NoSuchBucket".equals(e.getErrorCode())) {
                Log.trace(this, METHOD, "The bucket does not exist, treat delete as success.");
                rc = ReturnCode.Success;
            } else if (e instanceof MultiObjectDeleteException) {
                // For a partial failure only the first error decides the code: AccessDenied gives
                // HTTP_Forbidden, and anything else goes through handleException, with the first
                // message logged at ffdc level and the rest traced.
                List<MultiObjectDeleteException.DeleteError> deleteErrorList = ((MultiObjectDeleteException) e).getErrors();
                if (deleteErrorList != null && deleteErrorList.size() != 0) {
                    if (deleteErrorList.get(0).getCode().equals("AccessDenied")) {
                        rc = ReturnCode.HTTP_Forbidden;
                    } else {
                        rc = handleException(e);
                        Log.ffdc(this, METHOD, "First delete error: " + deleteErrorList.get(0).getMessage());
                        for (int i = 1; i < deleteErrorList.size(); i++) {
                            Log.trace(this, METHOD, "Delete error " + i + ":" + deleteErrorList.get(i).getMessage());
                        }
                    }
                } else {
                    Log.ffdc(this, METHOD, "Unexpected empty delete list from MultiObjectDeleteException.");
                    rc = handleException(e);
                }
            } else {
                rc = handleException(e);
            }
        } catch (AmazonClientException e) {
            rc = handleException(e);
        }

        return rc;
    }

    @Override
    public UploadResult writeObject(String cloudPath, String key, ByteBuffer header, ByteBuffer buffer, int storageClass, int lockDuration,
            ChronoUnit chronoUnit) {
        return writeObject(s3client, cloudPath, key, header, buffer, storageClass, lockDuration, chronoUnit);
    }

    /**
     * Header and buffer are sent as one object whose length is the combined stream length; the
     * cloud key comes from getFullKey of the parsed path.
     */
    public UploadResult writeObject(IBMClient s3c, String cloudPath, String key, ByteBuffer header, ByteBuffer buffer, int storageClass, int lockDuration,
            ChronoUnit chronoUnit) {
        S3CloudPath cp;
        try {
            cp = new S3CloudPath(cloudPath);
            final String cloudKey = cp.getFullKey(key);
            DualByteBufferInputStream stream = new DualByteBufferInputStream(header, buffer);
            stream.rewind();
            UploadResult result = writeObjectFromStream(s3c, cp.getBucketName(), cloudKey, stream, stream.length(), storageClass, lockDuration, chronoUnit);
            return result;
        } catch (InvalidCloudPathException e) {
            return new UploadResult(handleException(e));
        }
    }

    @Override
    public UploadResult writeBuffer(String cloudPath, String key, ByteBuffer buffer, int storageClass, int lockDurationInDays) {
        return writeBuffer(s3client, cloudPath, key, buffer, storageClass, lockDurationInDays);
    }

    public UploadResult writeBuffer(IBMClient s3c, String cloudPath, String key, ByteBuffer buffer, int storageClass, int lockDurationInDays) {
        UploadResult result = new UploadResult(ReturnCode.InternalError);

        try {
            S3CloudPath cp = new S3CloudPath(cloudPath);
            String cloudKey = cp.getFullKey(key);

            // rewind sets the position to 0 without touching the limit, so length covers the whole
            // buffer up to its limit, however far it had been read before.
            buffer.rewind();
            long length = buffer.remaining();
            InputStream stream = new ByteBufferInputStream(buffer);

            result = writeObjectFromStream(s3c, cp.getBucketName(), cloudKey, stream, length, storageClass, lockDurationInDays, ChronoUnit.DAYS);
        } catch (InvalidCloudPathException e) {
            result.setReturnCode(handleException(e));
        }

        return result;
    }

    /**
     * Determines if a failure writing to or reading from the cloud is retryable. HTTP 404 (NOT FOUND) and
     * HTTP 301 (MOVED PERMANENTLY) are retried.
     * 
     * @param attempt the number of attempts the operation has attempted so far.
     * @param returnCode the return code from the previous operation.
     * @param originator the originator of the request
     * @param alwaysDelay if true, delay for the interval set in {@link DSMSystem}'s CloudRetryAfterFailure option before
     *            returning, regardless if the error is retryable (used when the caller is going to loop anyway).
     * @return if the request should be retried, true, otherwise false
     * @throws InterruptedException if the retry delay is interrupted
     */
    private boolean retryable(int attempt, ReturnCode returnCode, Originator originator, boolean alwaysDelay) throws InterruptedException {
        final String METHOD = "retryable";
        Log.entry(this, METHOD, "Checking if retryable return code.");

        // Retry only once.
        boolean shouldRetry = (attempt <= 1 &&
                (returnCode == ReturnCode.HTTP_NotFound || returnCode == ReturnCode.HTTP_MovedPermanently));

        // Example: attempt 1 with HTTP_NotFound sleeps and returns true; attempt 2 with the same
        // code returns false and sleeps only if alwaysDelay is set. Any other code never retries.
        Log.trace(this, METHOD, "Retryable: " + shouldRetry);
        Log.trace(this, METHOD, "Always Delay: " + alwaysDelay);
        if (shouldRetry) {
            Log.ffdc(this, METHOD, "Got a retryable error from " + originator + "...");
            retryDelay(originator.name(), attempt);
            return shouldRetry;
        } else if (alwaysDelay) {
            retryDelay(originator.name(), attempt);
        }

        return shouldRetry;
    }

    /**
     * Write data into cloud storage.
     * 
     * @param s3c S3 client object to communicate with the storage cloud
     * @param bucketName Bucket in which to store the data
     * @param cloudKey name under which to store the data in the cloud
     * @param stream holds the data to store in the cloud
     * @param contentLength amount of data to store at a time in the cloud
     * @param sc SP storage class value to use for the object
     * @return result of cloud upload operation
     */
    private UploadResult writeObjectFromStream(IBMClient s3c, String bucketName, String cloudKey, InputStream stream, long contentLength, int sc,
            int lockDuration, ChronoUnit chronoUnit) {
        final String METHOD = "writeObjectFromStream";
        Log.entry(this, METHOD, "%s %s contentLength=%d; sc=%d; lockDuration=%d", bucketName, cloudKey, contentLength, sc, lockDuration);

        UploadResult result = new UploadResult(ReturnCode.InternalError);

        try {
            ObjectMetadata metaData = new ObjectMetadata();
            metaData.setContentLength(contentLength);
            metaData.setContentType("application/octet-stream");

            // Precompute the MD5 so the content can be verified on upload
            try {
                // A failed MD5 calculation is only logged, and the put then goes out without
                // Content-MD5.
                String md5 = ByteBufferInputStream.preCalcMD5Base64(stream);
                metaData.setContentMD5(md5);
            } catch (Exception ioe) {
                Log.ffdc(this, METHOD, "Problem calculating MD5", ioe);
            }

            PutObjectRequest request = new PutObjectRequest(bucketName, cloudKey, stream, metaData);

            // The SP storage class value is mapped to an S3 class name. Nothing is set when it
            // maps to null or empty, or when the vendor is neither AWS nor public IBM COS.
            String storageClass = CloudStorageClass.getS3CloudStorageClassBySPValue(sc);
            if ((storageClass != null) && !storageClass.isEmpty() && isStorageClassCapable()) {
                if (isIBMPublic && CloudStorageClass.isArchiveTypeStorageClass(sc)) {
                    // Archive classes on IBM public cloud are not set on the request;
                    // only check the bucket lifecycle rules for them.
                    bucketPolicyCheck(s3c, bucketName, storageClass);
                } else {
                    Log.trace(this, METHOD, "setting storage class to %s", storageClass);
                    request = request.withStorageClass(storageClass);
                }
            }

            // With a positive lockDuration and the SECONDS unit, a zero retention period is set
            // unless the bucket's default retention is -4 or -2, which are only logged. Any other
            // unit sets an expiration date computed from lockDuration by calculateLockExpireDate.
            if (lockDuration > 0) {
                if (chronoUnit.equals(ChronoUnit.SECONDS)) {
                    int defRet = getDefaultRetention(s3c, bucketName);
                    if (defRet == -4) {
                        Log.ffdc(this, METHOD, "The mimimum retention is greater than zero. Will get HTTP 400 writing testobject!!!");
                    } else if (defRet == -2) { // retention is turned off on bucket!
                        Log.trace(this, METHOD, "Retention is turned off for the bucket\n");
                    } else {
                        Log.trace(this, METHOD, "Setting testobject retention period to zero");
                        request.setRetentionPeriod(0L);
                    }
                } else {
                    if (!chronoUnit.equals(ChronoUnit.SECONDS) || getDefaultRetention(s3c, bucketName) > -2) {
                        request.setRetentionExpirationDate(IBMClient.calculateLockExpireDate(lockDuration, chronoUnit));
                    }
                }
            }

            // Stats are updated only after the put returns. The HEAD with the returned version id
            // then reads back the retention expiration, which may be null.
            PutObjectResult putResult = s3c.putObject(request);
            cloudStats.incrementPutCount();
            cloudStats.addBytesSent(contentLength);

            String versionID = putResult.getVersionId();
            ObjectMetadata meta = s3c.getObjectMetadata(bucketName, cloudKey, versionID);
            java.util.Date d = meta.getRetentionExpirationDate(); // may return null if no date set
            String dateStr = "";
            if (d != null) {
                dateStr = d.toString();
            }
            Log.trace(this, METHOD, "eTag=%s; versionId=%s; lockExpire=%s", putResult.getETag(), versionID, dateStr);
            // The result carries the version id and the read-back expiration date, which is null
            // when no lock was set.
            result = new UploadResult(ReturnCode.Success, cloudKey, contentLength, putResult.getETag(), bucketName);
            result.setLockInformation(versionID, d, "", "");
        } catch (AmazonS3Exception e) {
            // AmazonS3Exception is a subclass of AmazonServiceException, so it is matched first;
            // only InvalidArgument gets its own code, and other S3 errors keep the exception text
            // on the result.
            if (e.getErrorCode().equals("InvalidArgument")) {
                Log.ffdc(this, METHOD, "Error uploading content.", e);
                result.setReturnCode(ReturnCode.InvalidArgument);
            } else {
                result.setReturnCode(handleException(e));
                result.setErrorStringFromThrowable(e);
            }
        } catch (AmazonServiceException e) {
            // NoSuchKey here is reported as ContainerNotFoundException.
            if (e.getErrorCode().equals("NoSuchKey")) {
                Log.trace(this, METHOD, "The bucket does not exist, setting rc to ContainerNotFoundException.");
                result.setReturnCode(ReturnCode.ContainerNotFoundException);
            } else {
                result.setReturnCode(handleException(e));
            }
        } catch (AmazonClientException e) {
            result.setReturnCode(handleException(e));
        } finally {
            Log.exit(this, METHOD, result.toString());
        }

        return result;
    }

    @Override
    public ReturnCode readObject(String cloudPath, String key, ByteBuffer buffer, long offset, long length, String versionID) {
        // The overloads without updateCntrInfo always register the object's storage class in
        // SPContainerHandler.
        return readObject(s3client, cloudPath, key, buffer, offset, length, true, versionID);
    }

    public ReturnCode readObject(IBMClient s3c, String cloudPath, String key, ByteBuffer buffer, long offset, long length, String versionID) {

        return readObject(s3c, cloudPath, key, buffer, offset, length, true, versionID);
    }

    @Override
    public ReturnCode readObject(String cloudPath, String key, ByteBuffer buffer, long offset, long length, boolean updateCntrInfo, String versionID) {
        return readObject(s3client, cloudPath, key, buffer, offset, length, updateCntrInfo, versionID);
    }

    /**
     * Reads bytes offset to offset + length - 1 of the object, or of the given version, into
     * buffer and leaves it flipped, with position 0 and limit equal to the bytes read. The buffer
     * must have room for the whole range; a longer body raises BufferOverflowException, which is
     * mapped through handleException. InvalidObjectState gets its own return code.
     */
    public ReturnCode readObject(IBMClient s3c, String cloudPath, String key, ByteBuffer buffer, long offset, long length, boolean updateCntrInfo,
            String versionID) {
        final String METHOD = "readObject";

        ReturnCode rc = ReturnCode.InternalError;
        
        Log.trace(this, METHOD, "Input buffer size: %d. versionID: %s", buffer.capacity(), versionID);

        long bytesRead = 0;
        BufferedInputStream inStream = null;
        S3Object obj = null;
        try {
            S3CloudPath cp = new S3CloudPath(cloudPath);
            String fullKey = cp.getFullKey(key);
            Log.trace(this, METHOD, "Reading for key %s in bucket %s.", fullKey, cp.getBucketName());
            GetObjectRequest rangeObjectRequest = new GetObjectRequest(cp.getBucketName(), fullKey);
            // The range end is inclusive: offset 4096 with length 1024 asks for bytes 4096 to
            // 5119.
            rangeObjectRequest.setRange(offset, offset + length - 1);
            Log.trace(this, METHOD, "Ranged read from %d to %d...", rangeObjectRequest.getRange()[0], rangeObjectRequest.getRange()[1]);

            if ((versionID != null) && (!versionID.isEmpty())) {
                rangeObjectRequest.setVersionId(versionID);
            }
            obj = s3c.getObject(rangeObjectRequest);
            // Registers cloudPath/key with SPContainerHandler, together with the storage class
            // taken from the response metadata.
            if (updateCntrInfo) {
                SPContainerHandler.add(
                        new StringBuilder(cloudPath).append("/").append(key).toString(),
                        CloudStorageClass.getCloudStorageClass(obj.getObjectMetadata().getStorageClass()));
            }
            // the storage type is detected only once
            if (isTypeDetectionDone.compareAndSet(false, true)) {
                detectAndSetObjectStorageType(obj.getObjectMetadata());
            }

            inStream = new BufferedInputStream(obj.getObjectContent());
            // clear before copying and flip after, so the caller reads from index 0 up to the
            // number of bytes copied; the copy goes one byte at a time through the buffered
            // stream.
            buffer.clear();
            int data = inStream.read();
            while (data > -1) {
                buffer.put((byte) data);
                data = inStream.read();
                bytesRead++;
            }
            buffer.flip();

            Log.trace(this, METHOD, "Bytes Read: %d.", bytesRead);

            // Checked only when assertions are enabled; otherwise a short read still returns
            // Success.
            assert (length == bytesRead) : "We didn't read the chunk length!";
            cloudStats.incrementGetCount();
            cloudStats.addBytesReceived(bytesRead);

            rc = ReturnCode.Success;
        } catch (AmazonServiceException e) {
            if ("InvalidObjectState".equals(e.getErrorCode())) {
                rc = ReturnCode.InvalidObjectState;
            } else {
                rc = handleException(e);
            }
        } catch (AmazonClientException | IOException | InvalidCloudPathException | BufferOverflowException e) {
            rc = handleException(e);
        } catch (Exception e) {
            rc = handleException(e);
        } finally {
            // The content stream and the S3Object are closed together, and only when the stream
            // was opened.
            if (inStream != null) {
                try {
                    inStream.close();
                    obj.close();
                } catch (IOException e) {
                    Log.exception(this, METHOD, e);
                }
            }
        }

        return rc;
    }

    @Override
    public AuditResult auditObject(String cloudPath, String key, String eTag, String versionID) {
        return auditObject(s3client, cloudPath, key, eTag, versionID);
    }

    /**
     * Compares the stored ETag, of the given version when versionID is non-empty, with the
     * expected one: a mismatch gives ObjectDamaged, a null eTag skips the comparison, and a 404
     * gives ObjectMissing. Whenever the HEAD succeeds, its ETag and size are put on the result.
     */
    public AuditResult auditObject(IBMClient s3c, String cloudPath, String key, String eTag, String versionID) {
        Log.trace(this, "auditObject", "Entry: %s versionID: %s", key, versionID);
        AuditResult result = new AuditResult(ReturnCode.InternalError);
        try {
            S3CloudPath cp = new S3CloudPath(cloudPath);
            String fullKey = cp.getFullKey(key);
            ObjectMetadata obj;
            if ((versionID != null) && (!versionID.isEmpty())) {
                obj = s3c.getObjectMetadata(cp.getBucketName(), fullKey, versionID);
            } else {
                obj = s3c.getObjectMetadata(cp.getBucketName(), fullKey);
            }
            result.setObjectMetadata(obj.getETag(), obj.getContentLength());
            cloudStats.incrementHeadCount();

            // Compare the expected ETag with the one stored in the cloud
            if (eTag != null && !eTag.equals(obj.getETag())) {
                result.setReturnCode(ReturnCode.ObjectDamaged);
            } else {
                result.setReturnCode(ReturnCode.Success);
            }
        } catch (InvalidCloudPathException e) {
            result.setReturnCode(handleException(e));
        } catch (AmazonServiceException e) {
            if (e.getStatusCode() == ReturnCode.HTTP_NotFound.getValue()) {
                result.setReturnCode(ReturnCode.ObjectMissing);
            } else {
                result.setReturnCode(handleException(e));
            }
        } catch (AmazonClientException e) {
            result.setReturnCode(handleException(e));
        }

        return result;
    }

    @Override
    public ReturnCode deleteObjects(String cloudPath, String[] keys, String[] versionIDs, int minAgeInDays) {
        return deleteObjects(s3client, cloudPath, keys, versionIDs, minAgeInDays);
    }

    @Override
    public ReturnCode deleteObjects(String cloudPath, String[] keys, String[] versionIDs) {
        return deleteObjects(s3client, cloudPath, keys, versionIDs, 0);
    }

    /**
     * Deletes the full keys built from cloudPath in one batch request, optionally by version, and
     * only objects older than minAgeInDays. Keys that are too young are skipped and logged; an
     * empty batch sends no request but still returns Success, as does a missing bucket.
     */
    public ReturnCode deleteObjects(IBMClient s3c, String cloudPath, String[] keys, String[] versionIDs, int minAgeInDays) {
        final String METHOD = "deleteObjects";

        ReturnCode rc = ReturnCode.InternalError;

        ObjectMetadata metaData = null;
        ArrayList<DeleteObjectsRequest.KeyVersion> eligibleKeys = new ArrayList<DeleteObjectsRequest.KeyVersion>(keys.length);
        Log.trace(this, METHOD, "Entry");
        try {
            S3CloudPath cp = new S3CloudPath(cloudPath);

            // ObjectLock only covers PVR volume objects
            if (isAWS() && keys.length > 0 && isPVRVolType(keys[0]) && s3c.isObjectLockEnabled(cp.getBucketName())) {
                Log.trace(this, METHOD, "ObjectLock is enabled on bucket. Blocking delete of %s", cp.getFullKey(keys[0]));

                // Only keys[0] is tested, and a match blocks the whole batch without deleting
                // anything.
                rc = ReturnCode.CloudObjectLockNotAllowed;
            } else {
                for (int i = 0; i < keys.length; i++) {
                    // A HEAD per key is needed only for the age test; with minAgeInDays 0 metaData
                    // stays null, but the || below short-circuits before metaData is used.
                    if (minAgeInDays > 0) {
                        metaData = s3c.getObjectMetadata(cp.getBucketName(), cp.getFullKey(keys[i]));
                        cloudStats.incrementHeadCount();
                    }

                    // Example: minAgeInDays 30 is 2592000000 ms, so an object last modified 10
                    // days ago is skipped and one modified 31 days ago is deleted. The comparison
                    // is strict.
                    if (minAgeInDays == 0 || System.currentTimeMillis() - metaData.getLastModified().getTime() > TimeUnit.MILLISECONDS.convert(minAgeInDays, TimeUnit.DAYS)) {
                        // When versionIDs is given, it is paired with keys by index.
                        if (versionIDs == null) {
                            eligibleKeys.add(new DeleteObjectsRequest.KeyVersion(cp.getFullKey(keys[i])));
                        } else {
                            Log.trace(this, METHOD, "Adding object: %s, versionID: %s", keys[i], versionIDs[i]);
                            eligibleKeys.add(new DeleteObjectsRequest.KeyVersion(cp.getFullKey(keys[i]), versionIDs[i]));
                        }
                    } else {
                        if (keys.length == 1) {
                            Log.ffdc(this, METHOD, "Did not delete object " + keys[0] + " at " + cloudPath + " because it was not " + minAgeInDays + " days old.");
                        } else {
                            Log.trace(this, METHOD, "Did not delete object " + keys[i] + " at " + cloudPath + " because it was not " + minAgeInDays + " days old.");
                        }
                    }
                }

                if (!eligibleKeys.isEmpty()) {
                    DeleteObjectsRequest request = new DeleteObjectsRequest(cp.getBucketName()).withKeys(eligibleKeys);

                    DeleteObjectsResult results = s3c.deleteObjects(request);
                    cloudStats.incrementDeleteCount(results.getDeletedObjects().size());
                }

                rc = ReturnCode.Success;
            }
        } catch (InvalidCloudPathException e) {
            rc = handleException(e);
        } catch (AmazonServiceException e) {
            if ("NoSuchBucket".equals(e.getErrorCode())) {
                Log.trace(this, METHOD, "The bucket does not exist, treat delete as success.");
                rc = ReturnCode.Success;
            } else if (e instanceof MultiObjectDeleteException) {
                // Same partial-failure handling as deleteLargeObjects: the code of the first error
                // decides the result.
                List<MultiObjectDeleteException.DeleteError> deleteErrorList = ((MultiObjectDeleteException) e).getErrors();
                if (deleteErrorList != null && deleteErrorList.size() != 0) {
                    if (deleteErrorList.get(0).getCode().equals("AccessDenied")) {
                        rc = ReturnCode.HTTP_Forbidden;
                    } else {
                        rc = handleException(e);
                        Log.ffdc(this, METHOD, "First delete error: " + deleteErrorList.get(0).getMessage());
                        for (int i = 1; i < deleteErrorList.size(); i++) {
                            Log.trace(this, METHOD, "Delete error " + i + ":" + deleteErrorList.get(i).getMessage());
                        }
                    }
                } else {
                    Log.ffdc(this, METHOD, "Unexpected empty delete list from MultiObjectDeleteException.");
                    rc = handleException(e);
                }
            } else {
                rc = handleException(e);
            }
        } catch (AmazonClientException e) {
            rc = handleException(e);
        }

        return rc;
    }

    @Override
    public CloudStats getStats() { return cloudStats; }

    @Override
    public String[] sortedListOfObjects(String cloudPath, String initialMarker) {
        return sortedListOfObjects(s3client, cloudPath, initialMarker);
    }

    /**
     * Lists one page of up to 1000 names under the path's subdir, starting after initialMarker,
     * and packs everything into one String array: the names, then the next marker if there is one,
     * and always, as the last element, the numeric return code. Example: three names and a marker
     * m give [a, b, c, m, value of MoreResults]; a failure gives a one-element array holding its
     * code.
     */
    public String[] sortedListOfObjects(IBMClient s3c, String cloudPath, String initialMarker) {
        final String METHOD = "sortedListOfObjects";

        ReturnCode rc = ReturnCode.InternalError;

        String marker = null;
        String bucketName = null;
        String subdirName = null;
        ObjectListing currentListing = null;
        Semaphore listingPermits = null;
        Boolean permitAcquired = false;
        int attempts = 0;

        // Room for a full listing, the next marker and the return code.
        ArrayList<String> objectList = new ArrayList<String>(LIST_MAX_RESULTS + 2);

        try {
            // Retrieve the bucket and subdir
            S3CloudPath cp = new S3CloudPath(cloudPath);

            bucketName = cp.getBucketName();
            subdirName = cp.getSubdir();
            rc = ReturnCode.Success;
        } catch (InvalidCloudPathException e) {
            rc = handleException(e);
        }

        // Listing a subdir requires the name index to be enabled.
        if (rc == ReturnCode.Success && subdirName != null && !subdirName.equals("") && !s3c.isNameIndexEnabled()) {
            // Fails before any request when the client reports the name index as off.
            rc = ReturnCode.PrefixBasedListingNotSupported;
        }

        // Permits are requested in 120 s waits, up to 100 times, so a thread may wait about 200
        // minutes. The semaphore is fetched again on each pass because another thread may have
        // removed it from the map. Without a permit, rc stays InternalError.
        if (rc == ReturnCode.Success && bucketName != null && subdirName != null) {
            rc = ReturnCode.InternalError;
            while (!permitAcquired && attempts++ < 100) {
                listingPermits = getBucketSemaphore(bucketName);
                try {
                    permitAcquired = listingPermits.tryAcquire(120, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    rc = handleException(e);
                    break;
                }
            }

            if (permitAcquired) {
                try {
                    try {
                        ListObjectsRequest request = new ListObjectsRequest().withBucketName(bucketName).
                                withMarker(initialMarker).withMaxKeys(LIST_MAX_RESULTS);

                        // The trailing "/" is important on this call
                        if (subdirName != null && !subdirName.equals("")) {
                            if (subdirName.endsWith("/")) {
                                request.setPrefix(subdirName);
                            } else {
                                request.setPrefix(subdirName + '/');
                            }
                        }

                        currentListing = s3c.listObjects(request);
                        cloudStats.incrementListCount();

                    } catch (AmazonServiceException e) {
                        // InvalidArgument from a prefixed listing turns the name index off on this
                        // client, so later calls stop at the check above; other service errors go
                        // on to the outer handlers.
                        if (!e.getErrorCode().equals("InvalidArgument")) {
                            throw e;
                        }
                        s3c.setNameIndexEnabled(false);
                        rc = ReturnCode.PrefixBasedListingNotSupported;
                    }

                    if (rc != ReturnCode.PrefixBasedListingNotSupported) {
                        rc = ReturnCode.Success;
                    }
                } catch (AmazonServiceException e) {
                    // A missing bucket is treated as an empty listing with Success.
                    if (e.getErrorCode().equals("NoSuchBucket")) {
                        Log.trace(this, METHOD, "The bucket does not exist, returning empty list.");
                        rc = ReturnCode.Success;
                    } else {
                        rc = handleException(e);
                    }
                } catch (AmazonClientException e) {
                    rc = handleException(e);
                } finally {
                    // The permit is always released. After that, taking all 15 permits with no
                    // wait succeeds only when no other listing on this bucket is running, and only
                    // then is the map entry dropped before the permits are given back.
                    listingPermits.release();
                    try {
                        // attempt to remove the semaphore now that it is no longer needed
                        if (listingPermits.tryAcquire(MAX_LISTING_PERMITS_AVAILABLE, 0, TimeUnit.SECONDS)) {
                            LISTING_SEMAPHORES.remove(bucketName);
                            // a thread that fetched this semaphore before its removal may still acquire it
                            listingPermits.release(MAX_LISTING_PERMITS_AVAILABLE);
                        }
                    } catch (InterruptedException e) {
                        // ignore
                    } catch (Exception e) {
                        rc = handleException(e);
                    }
                }

            } // end if(permitAcquired)
        }

        if (rc == ReturnCode.Success && currentListing != null) {
            marker = currentListing.getNextMarker();
            // When listing a subdir, strip the path from the key names.
            for (S3ObjectSummary objectSummary : currentListing.getObjectSummaries()) {
                String keyName = objectSummary.getKey();

                if (subdirName != null && !subdirName.equals("")) {
                    // Keeps only the part after the last '/', so dir/sub/obj1 becomes obj1.
                    keyName = keyName.substring(keyName.lastIndexOf('/') + 1);
                }

                // Names longer than 100 characters are skipped
                if (keyName != null && keyName.length() <= 100) {
                    objectList.add(keyName);
                }

            }

            // A non-null next marker turns Success into MoreResults and is appended after the
            // names, so the caller can pass it back as initialMarker.
            if (marker != null) {
                rc = ReturnCode.MoreResults;
                objectList.add(marker);
            }
        }

        // The return code is always the last element, as a decimal string.
        objectList.add("" + rc.getValue());

        return objectList.toArray(new String[objectList.size()]);
    }

    @Override
    public ListingResult listObjects(String bucketName, String prefix, String delimiter, String startAfter, String marker, int maxKeys) {
        return listObjects(s3client, bucketName, prefix, delimiter, startAfter, marker, maxKeys);
    }

    /**
     * One V2 listing page: marker is sent as the continuation token and the whole V2 result is put
     * on the ListingResult; list stats are not updated here.
     */
    public ListingResult listObjects(IBMClient s3c, String bucketName, String prefix, String delimiter, String startAfter, String marker, int maxKeys) {
        ListObjectsV2Request request = new ListObjectsV2Request().withBucketName(bucketName).withPrefix(prefix).
                withDelimiter(delimiter).withStartAfter(startAfter).
                withContinuationToken(marker).withMaxKeys(maxKeys);
        ListingResult result = new ListingResult();

        try {
            ListObjectsV2Result s3Result = s3c.listObjectsV2(request);
            result.withObjectListing(s3Result).withReturnCode(ReturnCode.Success);
        } catch (AmazonClientException e) {
            result.setReturnCode(handleException(e));
        }
        return result;
    }

    /**
     * Follows one SDK transfer. Each progress event refreshes a timestamp that the upload and
     * download polling loops use to spot a stalled transfer; once the Transfer is attached,
     * transfer events are traced with a percentage, and completed parts are counted for the stats.
     */
    private static class FileTransferProgressListener implements S3ProgressListener {

        /**
         * Null until setTransferProgressObject is called; events that arrive before that only
         * refresh the timestamp and count parts.
         */
        private volatile TransferProgress progress = null;
        private final String key;
        /**
         * Number of TRANSFER_PART_COMPLETED_EVENT events seen, used for the PUT and delete counts.
         */
        private int parts = 0;
        /**
         * Starts at construction time, so a transfer that never sends an event is treated as
         * stalled once the wait time has passed.
         */
        private volatile long lastProgressTimestamp = System.currentTimeMillis();

        public FileTransferProgressListener(String key) {
            this.key = key;
        }

        public void setTransferProgressObject(Transfer transfer) {
            progress = transfer.getProgress();
        }

        @Override
        public void progressChanged(ProgressEvent event) {

            lastProgressTimestamp = System.currentTimeMillis();

            if (event.getEventType().isTransferEvent()) {
                if (progress != null) {
                    long total = progress.getTotalBytesToTransfer();
                    long transferred = progress.getBytesTransferred();
                    // Example: 30 of 120 bytes transferred gives 25.
                    int percent = (int) ((double) transferred / (double) total * 100);
                    Log.trace(this, "progressChanged", "%s: Progress %d of %d (%d%%); Event: %s", key, transferred, total, percent, event.getEventType());
                }
                if (event.getEventType() == ProgressEventType.TRANSFER_PART_COMPLETED_EVENT) {
                    parts++;
                }
            }
        }

        /**
         * True while the last event is less than time ms old: with time 600000 and the last event
         * at t, this holds until t + 600000.
         */
        public boolean isProgressBeingMade(long time) {

            if (lastProgressTimestamp + time > System.currentTimeMillis()) {
                return true;
            }

            return false;
        }

        public int getPartCount() { return parts; }

        /**
         * Transfer state is not saved for resuming; the callback does nothing.
         */
        @Override
        public void onPersistableTransfer(PersistableTransfer transfer) {}
    }

    @Override
    public UploadResult uploadFile(String cloudPath, String key, String filename, long length, long ctlAddress, int storageClass, int lockDurationInDays) {
        return uploadFile(s3client, cloudPath, key, filename, length, 1, ctlAddress, storageClass, lockDurationInDays);
    }

    /**
     * Uploads the file under the full key. While the result is HTTP_UnavailableForLegalReasons,
     * which is logged as an existing locked object, it re-uploads under getRetryKey(key, n) for n
     * = 1 to 5. Example: three locked results in a row end with the upload under retry key 3.
     */
    public UploadResult uploadFile(IBMClient s3c, String cloudPath, String key, String filename, long length, int retriesAllowed, long ctlAddress, int storageClass,
            int lockDurationInDays) {
        final String METHOD = "uploadFile";
        UploadResult result = new UploadResult(ReturnCode.InternalError);

        try {
            S3CloudPath cp = new S3CloudPath(cloudPath);

            // first try with original key name as given
            result = doFileUpload(s3c, cp.getBucketName(), cp.getFullKey(key), filename, length, ctlAddress, storageClass, lockDurationInDays);

            // if upload failed because a (locked) object already existed, then we need to change the object key name before trying to re-upload
            int retryCount;
            for (retryCount = 0; result.getReturnCodeEnum() == ReturnCode.HTTP_UnavailableForLegalReasons
                    && retryCount < 5; retryCount++) {
                String originalKey = cp.getFullKey(key);
                String retryKey = cp.getRetryKey(key, retryCount + 1);
                Log.ffdc(this, METHOD, "Upload of " + originalKey + " failed because object exists and was locked; retryCount " + (retryCount + 1)
                        + "; rewrite as " + retryKey);
                result = doFileUpload(s3c, cp.getBucketName(), retryKey, filename, length, ctlAddress, storageClass, lockDurationInDays);
            }
        } catch (InvalidCloudPathException e) {
            result.setReturnCode(handleException(e));
        }

        return result;
    }

    @Override
    public ReturnCode downloadFile(String cloudPath, String key, String filename, boolean multi) {
        return downloadFile(s3client, cloudPath, key, filename, multi);
    }

    /**
     * Parses the path and hands the bucket and full key to doFileDownload; multi chooses the
     * threaded transfer.
     */
    public ReturnCode downloadFile(IBMClient s3c, String cloudPath, String key, String filename, boolean multi) {
        ReturnCode rc = ReturnCode.InternalError;

        try {
            S3CloudPath cp = new S3CloudPath(cloudPath);
            rc = doFileDownload(s3c, cp.getBucketName(), cp.getFullKey(key), filename, multi);
        } catch (InvalidCloudPathException e) {
            rc = handleException(e);
        }

        return rc;
    }

    /**
     * Sleeps for the delay set in the CloudRetryAfterFailure option and logs the retry.
     * 
     * @param key name of the operation or object being retried. NOTE: if key contains sensitive information calling log.writeMsg here may cause
     *            that information to get logged in the DSM log files
     * @param attempts the number of attempts the operation has attempted so far.
     */
    protected void retryDelay(String key, int attempts) throws InterruptedException {
        final String METHOD = "retryDelay";

        // See how long we should sleep and log, then sleep
        int delayInSeconds = DSMSystem.getIntOption("CloudRetryAfterFailure", DEFAULT_RETRY_DELAY_IN_SECONDS);
        // With the default 60 this sleeps 60000 ms; the log line is written after the sleep.
        Thread.sleep(delayInSeconds * 1000);
        Log.ffdc(this, METHOD, "Retrying " + key + "; attempts = " + attempts + "; delay = " + delayInSeconds + " seconds");
    }

    /**
     * A ctlAddress of 0 skips the native query and reports not canceled.
     */
    private boolean isUploadCanceled(long ctlAddress) {
        if (ctlAddress == 0) {
            return false;
        }

        return Natives.tsmNativeIsUploadCanceled(ctlAddress);
    }

    /**
     * Sends a file either as a multipart transfer through s3c.upload or as one put through
     * writeObjectFromStream. The transfer is used only when this call is within the
     * parallel-upload limit and the file is larger than the client's part size. While it runs, the
     * method polls once per second and aborts it if the upload is canceled or no progress event
     * arrived within CloudUploadMaxWaitTime ms. A ResetException during the transfer falls back to
     * a single put.
     */
    private UploadResult doFileUpload(IBMClient s3c, String bucket, String key, String filename, long length, long ctlAddress, int storageClass,
            int lockDurationInDays) {
        final String METHOD = "doFileUpload";
        UploadResult result = new UploadResult(ReturnCode.InternalError);

        // Only a limited number of file uploads may use parallel part uploads at the same time
        int maxParallelUploads = DSMSystem.getIntOption("CloudParallelPartUploads", DEFAULT_PARALLEL_PART_UPLOADS);
        int maxWaitTime = DSMSystem.getIntOption("CloudUploadMaxWaitTime", DEFAULT_MAX_WAIT_TIME_MS);
        FileTransferProgressListener listener = new FileTransferProgressListener(key);
        String sc = null;
        boolean tryStreamUpload = false;
        try {
            // Keep track of the current file upload count regardless if we use parallel uploads.
            // The count is decremented when the upload finishes.
            boolean useParallelUploads = concurrentUploadCount.incrementAndGet() <= maxParallelUploads;

            // The storage class is only passed on when the provider supports it
            if (isStorageClassCapable()) {
                sc = CloudStorageClass.getS3CloudStorageClassBySPValue(storageClass);
            }

            // Example: with the default limit 5, the sixth upload in flight gets
            // useParallelUploads false and takes the single put even for a large file. A file no
            // larger than the part size always takes the single put.
            if (useParallelUploads && length > s3c.getPartSize()) {
                try {
                    Upload upload = s3c.upload(bucket, key, filename, length, listener, cloudStats, useParallelUploads, sc, lockDurationInDays);
                    listener.setTransferProgressObject(upload);

                    Log.trace(this, METHOD, upload.getDescription());

                    boolean cancel = false;

                    // Polls every second; the loop ends early when isUploadCanceled reports true
                    // or no progress event came within maxWaitTime ms.
                    while (!upload.isDone() && !cancel) {
                        Thread.sleep(1000);

                        if (isUploadCanceled(ctlAddress) || !listener.isProgressBeingMade(maxWaitTime)) {
                            cancel = true;
                        }
                    }

                    com.ibm.cloud.objectstorage.services.s3.transfer.model.UploadResult awsResult = null;

                    // An upload still unfinished after the loop is aborted and thrown as
                    // CanceledException; the catch below maps it and adds the parts to the delete
                    // count.
                    if (!upload.isDone()) {
                        if (cancel) {
                            upload.abort();
                            throw new CanceledException();
                        } else {
                            Log.ffdc(this, METHOD, "Upload not done and not canceled. " + key);
                        }
                    } else {

                        awsResult = upload.waitForUploadResult();
                        long bytesUploaded = upload.getProgress().getBytesTransferred();

                        if (length != bytesUploaded) {
                            Log.trace(this, METHOD, "Expected to transfer %d bytes; transferred %d bytes.", length, bytesUploaded);
                        }

                        Log.trace(this, METHOD, "%s complete; parts %d, bytes %d", key, listener.getPartCount(), bytesUploaded);

                        // Counted as one PUT per completed part plus one more, and one POST.
                        cloudStats.incrementPutCount(listener.getPartCount() + 1);
                        cloudStats.incrementPostCount();
                        cloudStats.addBytesSent(bytesUploaded);

                        // Only log here if the awsResult bucket and key aren't what we think they are
                        if (awsResult.getBucketName().equals(bucket) && awsResult.getKey().equals(key)) {
                            String versionID = awsResult.getVersionId();
                            // call AWS to return lock date set during upload
                            ObjectMetadata meta = s3c.getObjectMetadata(bucket, key, versionID);
                            Date d = meta.getRetentionExpirationDate(); // may return null if no date set
                            String dateStr = "";
                            if (d != null)
                                dateStr = d.toString();
                            Log.trace(this, METHOD, "Lock expire date: %s", dateStr);
                            // When bucket and key match, the result is built from the SDK result
                            // and carries the version and retention date; otherwise it is built
                            // from the expected key and bucket, without lock information.
                            result = new UploadResult(ReturnCode.Success, bytesUploaded, awsResult);
                            result.setLockInformation(versionID, d, "", "");
                        } else {
                            Log.ffdc(this, METHOD,
                                    "AWS result had bucket name " + awsResult.getBucketName() + " key " + awsResult.getKey() + ", not " + bucket + " key " + key
                                            + ".");
                            result = new UploadResult(ReturnCode.Success, key, bytesUploaded, awsResult.getETag(), bucket);
                        }
                    } // End of else of if(!upload.isDone())

                } catch (AmazonClientException ace) {
                    // Only a ResetException cause falls back to the single put; other client
                    // errors are rethrown to the outer catch.
                    if (ace.getCause() instanceof ResetException) {
                        Log.ffdc(this, METHOD, "ResetException occured, trying whole object upload for " + key);
                        tryStreamUpload = true;
                    } else {
                        throw ace;
                    }
                }
            } else {
                tryStreamUpload = true;
            }

            if (tryStreamUpload) {
                Log.trace(this, METHOD, "single put for %s", key);
                // The single put applies lockDurationInDays with DAYS as the unit.
                InputStream input = new LimitedResetableFileInputStream(new FileInputStream(filename), length, false);
                result = writeObjectFromStream(s3c, bucket, key, input, length, storageClass, lockDurationInDays, ChronoUnit.DAYS);
            }

        } catch (FileNotFoundException fnfe) {
            Log.exception(this, "upload", fnfe);
            // A missing file is wrapped as a client exception, so handleException maps it to
            // NotConnected like other client failures.
            result.setReturnCode(handleException(new AmazonClientException("File not found", fnfe)));
        } catch (AmazonClientException | InterruptedException | CanceledException e) {
            result.setReturnCode(handleException(e));
            // Failed or canceled uploads add the part count plus one to the delete count.
            cloudStats.incrementDeleteCount(listener.getPartCount() + 1);
        } finally {
            concurrentUploadCount.decrementAndGet();
        }

        return result;
    }

    /**
     * With multi, s3c.download runs under the same stall watchdog as uploads but with no cancel
     * check, and the final transfer state picks Success, TransferCanceled or TransferFailed.
     * Without multi, a plain GET writes the object to the file.
     */
    private ReturnCode doFileDownload(IBMClient s3c, String bucket, String key, String filename, boolean multi) {
        final String METHOD = "doFileDownload";
        ReturnCode rc = ReturnCode.InternalError;

        if (multi) {
            int maxWaitTime = DSMSystem.getIntOption("CloudUploadMaxWaitTime", DEFAULT_MAX_WAIT_TIME_MS);
            FileTransferProgressListener listener = new FileTransferProgressListener(key);
            try {
                Download download = s3c.download(bucket, key, filename, listener);

                listener.setTransferProgressObject(download);

                Log.trace(this, METHOD, download.getDescription());

                while (!download.isDone()) {
                    Thread.sleep(1000);

                    if (!listener.isProgressBeingMade(maxWaitTime)) {
                        if (!download.isDone()) {
                            download.abort();
                            throw new CanceledException();
                        }
                    }
                }

                Transfer.TransferState state = download.getState();
                if (state == Transfer.TransferState.Completed) {
                    rc = ReturnCode.Success;
                    Log.trace(this, METHOD, "Read object (multi-thread) " + key + ", length " + download.getProgress().getBytesTransferred());
                    long totalBytes = download.getProgress().getBytesTransferred();
                    // The GET count is estimated from bytes with integer division: 250 MiB with
                    // the default 100 MiB gives 250 / 100 + 1 = 3.
                    long count = ((totalBytes / minPartSize) + 1);
                    cloudStats.incrementGetCount(count);
                    cloudStats.addBytesReceived(totalBytes);
                } else if (state == Transfer.TransferState.Canceled) {
                    rc = ReturnCode.TransferCanceled;
                    Log.ffdc(this, METHOD, "Download cancelled. " + key);
                } else if (state == Transfer.TransferState.Failed) {
                    rc = ReturnCode.TransferFailed;
                    Log.ffdc(this, METHOD, "Download failed. " + key);
                } else {
                    Log.ffdc(this, METHOD, "Unexpected download state. " + key);
                }
            } catch (AmazonClientException | InterruptedException | CanceledException | IOException e) {
                rc = handleException(e);
            }

        } else {

            GetObjectRequest getRequest = new GetObjectRequest(bucket, key);
            File file = new File(filename);

            try {
                ObjectMetadata metadata = s3c.getObject(getRequest, file);

                // Success only when metadata comes back; a null result leaves InternalError.
                if (metadata != null) {
                    rc = ReturnCode.Success;
                    Log.trace(this, METHOD, "Read object " + key + ", length " + metadata.getContentLength());
                    cloudStats.incrementGetCount();
                    cloudStats.addBytesReceived(metadata.getContentLength());
                }
            } catch (AmazonClientException e) {
                rc = handleException(e);
            }
        }

        return rc;
    }

    /**
     * The lock-free get covers the common case, and the second get under SEMAPHORE_CREATE_LOCK
     * keeps two threads from installing different semaphores for one bucket. New semaphores are
     * fair and hold 15 permits, so waiting listings get permits in arrival order.
     */
    private Semaphore getBucketSemaphore(String bucketName) {
        Semaphore listingPermits = LISTING_SEMAPHORES.get(bucketName);
        // no lock is fine.
        if (listingPermits == null) {
            // multiple threads trying to create the same bucket name specific semaphore at the same time
            // should be protected
            synchronized (SEMAPHORE_CREATE_LOCK) {
                listingPermits = LISTING_SEMAPHORES.get(bucketName);
                if (listingPermits == null) {
                    listingPermits = new Semaphore(MAX_LISTING_PERMITS_AVAILABLE, true);
                    LISTING_SEMAPHORES.put(bucketName, listingPermits);
                }
            }
        }

        return listingPermits;
    }

    /**
     * Logs the exception and maps it to a ReturnCode. Service errors are checked first for the
     * provisioning-code and invalid-tier messages; then 4xx, 5xx and 301 go through
     * lookupHTTPStatus, with a 403 RequestTimeTooSkewed also writing the clock message, and any
     * other status gives HTTP_Unknown. Client errors give CloudStreamResetException for
     * ResetException, rethrow a wrapped IllegalStateException and otherwise give NotConnected; all
     * other exceptions go to the general handler.
     */
    private ReturnCode handleException(Exception e) {
        final String METHOD = "handleException";
        Log.exception(this, METHOD, e);
        if (e instanceof AmazonServiceException) {
            AmazonServiceException ase = (AmazonServiceException) e;
            int httpStatus = ase.getStatusCode();
            Log.ffdc(this, METHOD, ase.getClass().getName() + " " + ase.getMessage() + " HTTP Status Code: " + httpStatus);
            if (ase.getRawResponseContent() != null && !ase.getRawResponseContent().isEmpty()) {
                Log.ffdc(this, METHOD, ase.getRawResponseContent());
            }

            if (isVaultTemplateError(ase)) {
                return ReturnCode.NoCloudContainerTemplate;
            }

            if (isInvalidTierError(ase)) {
                return ReturnCode.CloudInvalidStageTier;
            }

            // Example: status 503 is looked up directly, while a status of 0 or 200 ends as
            // HTTP_Unknown.
            if ((httpStatus >= 400 && httpStatus < 600) || httpStatus == ReturnCode.HTTP_MovedPermanently.getValue()) {
                if (httpStatus == ReturnCode.HTTP_Forbidden.getValue() && "RequestTimeTooSkewed".equalsIgnoreCase(ase.getErrorCode())) {
                    Log.writeMsg(Message.LOCAL_TIME_NOT_IN_SYNC_HTTP403, new String[]{endpoint});
                    return ReturnCode.HTTP_Forbidden;
                } else {
                    return ReturnCode.lookupHTTPStatus(httpStatus);
                }
            }

            return ReturnCode.HTTP_Unknown;
        } else if (e instanceof AmazonClientException) {
            AmazonClientException ace = (AmazonClientException) e;
            Log.ffdc(this, METHOD, ace.getClass().getName() + " " + ace.getMessage());
            if (ace instanceof ResetException) {
                // A failed stream reset gets its own return code
                return ReturnCode.CloudStreamResetException;
            } else if (e.getCause() instanceof IllegalStateException) {
                Log.trace(this, METHOD, "re-throwing the IllegalStateException");
                // The unchecked exception propagates to the caller of the provider method instead
                // of becoming a return code.
                throw (IllegalStateException) e.getCause();
            } else {
                return ReturnCode.NotConnected;
            }
        } else {
            return super.handleGeneralException(e, "ProviderS3");
        }
    }

    /*
     * Errors returned when the provisioning code is missing or not accessible
     */
    private Boolean isVaultTemplateError(AmazonServiceException e) {
        // Matches only these two exact messages; any other wording is not recognized.
        return "A provisioning code must be provided".equals(e.getErrorMessage())
                || "The provided provisioning code is not accessible from this device".equals(e.getErrorMessage());
    }

    /*
     * Errors returned when the requested retrieval tier is not supported
     */
    private Boolean isInvalidTierError(AmazonServiceException e) {
        // Matches either the exact message or the InvalidTier error code.
        return "Retrieval option is not supported by this storage class.".equals(e.getErrorMessage()) || "InvalidTier".equals(e.getErrorCode());
    }

    /**
     * Any String value of the X-Clv-S3-Version response header marks the endpoint as IBM COS;
     * without it the type stays as it was, and because readObject sets the done flag first, no
     * later read tries again.
     */
    private void detectAndSetObjectStorageType(ObjectMetadata objMetadata) {
        final String METHOD = "detectAndSetObjectStorageType";
        final String X_CLV_S3_VERSION_KEY = "X-Clv-S3-Version";

        Map<String, Object> rawMeta = objMetadata.getRawMetadata();
        Object value = rawMeta.get(X_CLV_S3_VERSION_KEY);

        if (value instanceof String) {
            Log.trace(this, METHOD, "%s is set to %s", X_CLV_S3_VERSION_KEY, value);
            hardwareType = CloudVendor.S3_IBM_COS;
        }
    }

    @Override
    public CloudVendor getVendorType() { return hardwareType; }

    @Override
    public UploadResult initiateMultipartObject(String cloudPath, String key, int storageClass, int lockDurationInDays) {
        return initiateMultipartObject(s3client, cloudPath, key, storageClass, lockDurationInDays);
    }
    
    
    //Check for PVR volumes, which have suffix .DBV .DSS and .BFS
    private boolean isPVRVolType(String key) {
        // Case-sensitive suffix test: key.dbv does not match, and a null key is not a PVR volume.
        if (key == null) return false;
        
        if (!key.endsWith(".DBV") && !key.endsWith(".DSS") && !key.endsWith(".BFS")) {
            return false;
        }
        
        return true;
    }
    

    /**
     * Starts a multipart upload for the full key and returns its upload id, key and bucket. The
     * storage class is handled as in writeObjectFromStream, and object lock blocks PVR volumes on
     * AWS. No retention is set here; completeMultipartObject sets it. A missing bucket becomes
     * HTTP_MovedPermanently and a bad path InternalError.
     */
    public UploadResult initiateMultipartObject(IBMClient s3c, String cloudPath, String key, int storageClass, int lockDurationInDays) {
        final String METHOD = "initiateMultipartObject";
        InitiateMultipartUploadResult results = null;
        ReturnCode rc = ReturnCode.Success;
        UploadResult ur = new UploadResult(ReturnCode.InternalError);

        try {
            S3CloudPath cp = new S3CloudPath(cloudPath);

            // ObjectLock only covers PVR volume objects
            if (isAWS() && isPVRVolType(key) && s3c.isObjectLockEnabled(cp.getBucketName())) {
                Log.trace(this, METHOD, "ObjectLock is enabled on bucket. Blocking write of %s", cp.getFullKey(key));
                ur.setReturnCode(ReturnCode.CloudObjectLockNotAllowed);
                return ur;
            }

            ObjectMetadata metaData = new ObjectMetadata();
            metaData.setContentType("application/octet-stream");

            InitiateMultipartUploadRequest request = new InitiateMultipartUploadRequest(
                    cp.getBucketName(), cp.getFullKey(key), metaData);

            String sc = CloudStorageClass.getS3CloudStorageClassBySPValue(storageClass);
            if ((sc != null) && !sc.isEmpty() && isStorageClassCapable()) {
                if (isIBMPublic && CloudStorageClass.isArchiveTypeStorageClass(storageClass)) {
                    // Archive classes on IBM public cloud are not set on the request;
                    // only check the bucket lifecycle rules for them.
                    bucketPolicyCheck(s3c, cp.getBucketName(), sc);
                } else {
                    Log.trace(this, METHOD, "setting storage class to %s", sc);
                    request = request.withStorageClass(sc);
                }
            }
            results = s3c.initiateMultipartUpload(request);
            ur = new UploadResult(ReturnCode.Success, results.getKey(), results.getBucketName(),
                    results.getUploadId());
        } catch (InvalidCloudPathException e) {
            rc = ReturnCode.InternalError;
        } catch (AmazonServiceException e) {
            if ("NoSuchBucket".equals(e.getErrorCode())) {
                Log.trace(this, METHOD, "The bucket did not exist during MPU init.");
                rc = ReturnCode.HTTP_MovedPermanently;
            } else {
                rc = handleException(e);
            }
        } catch (AmazonClientException e) {
            rc = handleException(e);
        }
        // rc stays Success unless a catch changed it, so this keeps the code of a successful
        // result and replaces the initial InternalError on failure.
        ur.setReturnCode(rc);
        return ur;
    }

    /**
     * Lifecycle rules per bucket, used to check whether an archive storage class
     * is covered by an enabled transition rule of the bucket.
     */
    private static final Hashtable<String, BucketLifecycle> lifecycle = new Hashtable<String, BucketLifecycle>();

    /**
     * Guards creation of map entries, so two threads never install different BucketLifecycle
     * objects for one key.
     */
    private static final Object LIFECYCLE_LOCK = new Object();

    /**
     * Ten minutes in ms: how long fetched rules stay fresh, and also the minimum gap between two
     * non-compliance messages for one bucket.
     */
    private static final long LIFECYCLE_CHECK_INTERVAL = 10 * 60 * 1000;

    /**
     * Warns when an archive storage class is not covered by an enabled transition rule of the
     * bucket. Rules are cached per endpoint and bucket and refetched at most every ten minutes, by
     * one thread at a time. Other threads use the cached rules, except that before the first fetch
     * finishes they wait for it in 2 s slices. The request itself is never changed.
     */
    private void bucketPolicyCheck(IBMClient s3c, String bucketname, String storageClass) {
        final String METHOD = "bucketPolicyCheck";

        // Do a quick check to see if we need to update the lifecycle rules
        String mapID = getIdentifier() + bucketname;
        // The key joins endpoint and bucket, so the same bucket name on different endpoints gets
        // separate entries.
        BucketLifecycle bl = lifecycle.get(mapID);

        if (bl == null) {
            synchronized (LIFECYCLE_LOCK) {
                bl = lifecycle.get(mapID);
                if (bl == null) {
                    bl = new BucketLifecycle();
                    lifecycle.put(mapID, bl);
                }
            }
        }
        // use this lock to prevent a large flood of threads all doing the same check
        if (bl.notChecked() || bl.lastcheck + LIFECYCLE_CHECK_INTERVAL < System.currentTimeMillis()) {
            boolean runCheck = false;
            synchronized (bl.checkingLock) {
                // Rechecked under the lock; checkRunning lets only one thread run the fetch even
                // if several passed the unlocked test.
                if (bl.notChecked() || bl.lastcheck + LIFECYCLE_CHECK_INTERVAL < System.currentTimeMillis()) {
                    if (!bl.checkRunning) {
                        bl.checkRunning = true;
                        runCheck = true;
                    }
                }
            }
            if (runCheck) {
                try {
                    BucketLifecycleConfiguration config = s3c.getBucketLifecycleConfiguration(bucketname);
                    // A null configuration leaves any earlier rules in place.
                    if (config != null) {
                        bl.rules = config.getRules();
                    }

                    if (bl.rules == null) {
                        Log.trace(this, METHOD, "rule: no rules for bucket %s", bucketname);
                    } else {
                        for (BucketLifecycleConfiguration.Rule rule : bl.rules) {
                            Log.trace(this, METHOD, "rule: id %s status %s", rule.getId(), rule.getStatus());
                            for (BucketLifecycleConfiguration.Transition t : rule.getTransitions()) {
                                Log.trace(this, METHOD, "\t transition: %s days %d", t.getStorageClassAsString(), t.getDays());
                            }
                        }
                    }
                } catch (Exception e) {
                    handleException(e);
                } finally {
                    // lastcheck is set even when the fetch failed, so a failing bucket is fetched
                    // again only after the interval; notifyAll wakes the threads waiting below.
                    synchronized (bl.checkingLock) {
                        bl.lastcheck = System.currentTimeMillis();
                        bl.checkRunning = false;
                        bl.checkingLock.notifyAll();
                    }
                }
            }
            // Only threads that find no finished check wait here; threads with stale rules go on
            // with the old ones.
            if (bl.notChecked()) {
                synchronized (bl.checkingLock) {
                    while (bl.checkRunning) {
                        Log.trace(this, METHOD, "Waiting for another thread to do the bucketPolicyCheck");
                        try {
                            // The 2 s timeout rechecks checkRunning even if a notify is missed; an
                            // interrupt is logged and waiting goes on.
                            bl.checkingLock.wait(2000);
                        } catch (InterruptedException e) {
                            Log.ffdc(this, METHOD, "InterruptedException waiting for bucketPolicyCheck", e);
                        }
                    }
                }
            }
        }
        if (!bl.complies(storageClass)) {
            Log.trace(this, METHOD, "Storage class not in compliance with bucket settings");

            // only wait 10 minutes between messages for the same bucket
            synchronized (bl.checkingLock) {
                if (bl.lastMessageOutput + LIFECYCLE_CHECK_INTERVAL < System.currentTimeMillis()) {
                    bl.lastMessageOutput = System.currentTimeMillis();
                    Log.writeMsg(Message.CLOUD_ARCHIVE_STORAGE_CLASS_INCORRECT, new String[]{bucketname});
                }
            }
        }
    }

    /**
     * Cache entry for one endpoint and bucket. lastcheck, checkRunning and lastMessageOutput are
     * changed under checkingLock.
     */
    private class BucketLifecycle {

        /**
         * 0 means no fetch has finished yet; otherwise the time in ms of the last fetch attempt.
         */
        private long lastcheck = 0L;
        private Object checkingLock = new Object();
        private boolean checkRunning = false;
        private long lastMessageOutput = 0L;
        /**
         * Last fetched rules; null if no fetch has returned a configuration.
         */
        List<BucketLifecycleConfiguration.Rule> rules = null;

        boolean notChecked() { return lastcheck == 0L; }

        /**
         * True when any enabled rule has a transition to exactly this storage class name. With no
         * rules at all it is true only for a null or empty class, and a rules list with no match
         * gives false.
         */
        boolean complies(String storageclass) {
            final String METHOD = "complies";
            if (rules != null) {
                for (BucketLifecycleConfiguration.Rule rule : rules) {
                    Log.trace(this, METHOD, "rule: id %s status %s", rule.getId(), rule.getStatus());
                    for (BucketLifecycleConfiguration.Transition t : rule.getTransitions()) {
                        Log.trace(this, METHOD, "\t transition: %s days %d", t.getStorageClassAsString(), t.getDays());
                        if (t.getStorageClassAsString().equals(storageclass) && isRuleEnabled(rule)) {
                            Log.trace(this, METHOD, "Complies");
                            return true;
                        }
                    }
                }
            } else {
                if (storageclass == null || storageclass.isEmpty()) { 
                    return true;
                }
            }
            return false;
        }

        private boolean isRuleEnabled(BucketLifecycleConfiguration.Rule rule) {
            // Compared case-insensitively, so enabled and ENABLED both count.
            return rule.getStatus().equalsIgnoreCase("Enabled");
        }

    }

    @Override
    public UploadResult writeObjectPart(String cloudPath, String key, String uploadId, ByteBuffer buffer,
            int partNumber) {
        return writeObjectPart(s3client, cloudPath, key, uploadId, buffer, partNumber);
    }

    /**
     * Uploads one part from the whole buffer, position 0 to limit, with a precomputed MD5. Success
     * requires the response to carry a part ETag; otherwise InternalError stays. The part's ETag
     * on the result is what completeMultipartObject later expects in part order.
     */
    public UploadResult writeObjectPart(IBMClient s3c, String cloudPath, String key, String uploadId,
            ByteBuffer buffer, int partNumber) {
        final String METHOD = "writeObjectPart";
        UploadPartResult results = null;
        UploadResult ur = new UploadResult(ReturnCode.InternalError);

        try {
            S3CloudPath cp = new S3CloudPath(cloudPath);


            UploadPartRequest request = new UploadPartRequest();
            request.setBucketName(cp.getBucketName());
            request.setKey(cp.getFullKey(key));
            request.setUploadId(uploadId);
            request.setPartNumber(partNumber);

            buffer.rewind();
            long length = buffer.remaining();

            InputStream stream = new ByteBufferInputStream(buffer);
            // Precompute the MD5 so the content can be verified on upload
            try {
                // As in writeObjectFromStream, a failed MD5 only drops the digest.
                String md5 = ByteBufferInputStream.preCalcMD5Base64(stream);
                request.setMd5Digest(md5);
            } catch (Exception ioe) {
                Log.ffdc(this, METHOD, "Problem calculating MD5", ioe);
            }
            request.setInputStream(stream);
            request.setPartSize(length);

            try {
                results = s3c.uploadPart(request);
                if (results.getPartETag() != null) {
                    ur = new UploadResult(ReturnCode.Success, request.getKey(), request.getPartSize(),
                            results.getETag(), request.getBucketName());
                }
            } catch (AmazonServiceException e) {
                // NoSuchKey is reported as ContainerNotFoundException, as in
                // writeObjectFromStream.
                if (e.getErrorCode().equals("NoSuchKey")) {
                    Log.trace(this, METHOD, "The bucket does not exist, setting rc to ContainerNotFoundException.");
                    ur.setReturnCode(ReturnCode.ContainerNotFoundException);
                } else {
                    ur.setReturnCode(handleException(e));
                }
            } catch (SdkClientException e) {
                ur.setReturnCode(handleException(e));
            }
        } catch (InvalidCloudPathException e) {
            ur.setReturnCode(handleException(e));
        }
        
        return ur;
    }

    @Override
    public UploadResult completeMultipartObject(String cloudPath, String key, String uploadId,
            ArrayList<String> eTag, int storageClass, int lockDuration) {
        return completeMultipartObject(s3client, cloudPath, key, uploadId, eTag, storageClass, lockDuration);
    }

    /**
     * Completes an upload from the caller's ETags, numbered by list position: [e1, e2, e3] become
     * parts 1, 2 and 3. With a positive lockDuration the retention date is set in days and read
     * back afterwards. At most two attempts are made; the second follows only an InvalidPart error
     * when the listed parts all match the given ETags.
     */
    public UploadResult completeMultipartObject(IBMClient s3c, String cloudPath, String key, String uploadId,
            ArrayList<String> eTag, int storageClass, int lockDuration) {
        final String METHOD = "completeMultipartObject";
        UploadResult result = new UploadResult(ReturnCode.InternalError);
        List<PartETag> partETag = new ArrayList<PartETag>();

        boolean retry = true;
        int tries = 0;
        // Two tries in all, with a 2 s pause before the parts are listed after an InvalidPart.
        int numTries = 2;
        int delayInSeconds = 2;

        while (retry && tries < numTries) {
            try {
                S3CloudPath cp = new S3CloudPath(cloudPath);

                int partNumber = 1;
                retry = false;
                tries++;

                // The list is rebuilt on each try so a retry does not send the parts twice.
                partETag.clear();
                for (String s : eTag) {
                    partETag.add(new PartETag(partNumber, s));
                    partNumber++;
                }

                CompleteMultipartUploadRequest request = new CompleteMultipartUploadRequest(
                        cp.getBucketName(), cp.getFullKey(key), uploadId, partETag);

                if (lockDuration > 0) {
                    request.setRetentionExpirationDate(IBMClient.calculateLockExpireDate(lockDuration,ChronoUnit.DAYS));
                }

                CompleteMultipartUploadResult compResult = s3c.completeMultipartUpload(request);

                // The size on the result is 0; the combined object length is not tracked here.
                result = new UploadResult(ReturnCode.Success, cp.getFullKey(key), 0, compResult.getETag(),
                        cp.getBucketName());

                if (lockDuration > 0) {
                    ObjectMetadata meta = s3c.getObjectMetadata(cp.getBucketName(), cp.getFullKey(key));
                    java.util.Date d = meta.getRetentionExpirationDate(); // may return null if no date set
                    String dateStr = "";
                    if (d != null) {
                        dateStr = d.toString();
                    }
                    Log.trace(this, METHOD, "lock: %s", dateStr);
                    // The version id is left empty because the metadata read is made without a
                    // version.
                    result.setLockInformation("", d, "", "");
                }
            } catch (InvalidCloudPathException e) {
                result.setReturnCode(ReturnCode.InternalError);
            } catch (AmazonServiceException e) {
                if (e.getErrorCode().equals("InvalidPart")) {
                    int partNumber = 1;

                    // just to avoid all the overhead if we don't really need it
                    if (Log.isJavaTraceOn()) {
                        for (String s : eTag) {
                            Log.trace(this, METHOD,
                                    "Upload " + uploadId + " failed: " + "given etag for part " + partNumber++
                                            + " was " + s);
                        }
                    }

                    // The upload reported an InvalidPart error, so list the parts the cloud is
                    // reporting to compare those etag values with the ones we're trying to use
                    // to complete the multipart upload
                    try {
                        // Delay before trying to see what the parts are reported as
                        Thread.sleep(delayInSeconds * 1000);

                        S3CloudPath cp = new S3CloudPath(cloudPath);

                        ListPartsRequest request = new ListPartsRequest(cp.getBucketName(), 
                                cp.getFullKey(key), uploadId);

                        PartListing listing = s3c.listParts(request);

                        List<PartSummary> parts = listing.getParts();
                        retry = true;
                        // retry stays true only if every listed part number falls within the ETag
                        // list and its ETag equals the given one; for example, a listed part 4
                        // with three given ETags stops the retry.
                        for (PartSummary part : parts) {
                            Log.trace(this, METHOD, "Upload " + uploadId + " failed: expected etag for part "
                                    + part.getPartNumber() + " was " + part.getETag());

                            if (part.getPartNumber() > eTag.size()) {
                                Log.ffdc(this, METHOD, "Part " + part.getPartNumber() + " eTag: "
                                        + part.getETag() + "; doesn't exist in eTag list.");
                                retry = false;
                            } else if (!part.getETag().equals(eTag.get(part.getPartNumber() - 1))) {
                                Log.ffdc(this, METHOD, "Part " + part.getPartNumber() + " eTag: "
                                        + part.getETag() + "; doesn't match given eTag: "
                                        + eTag.get(part.getPartNumber() - 1));
                                retry = false;
                            }
                        }

                        Log.trace(this, METHOD, "Retry: " + retry);
                        if (retry && tries >= numTries) {
                            Log.ffdc(this, METHOD, "Retrying completeMultipartUpload of " + uploadId + " failed.");
                        }
                    } catch (Exception e2) {
                        // If listing fails before the comparison, retry is still false, so the
                        // InvalidPart error is returned.
                        Log.trace(this, METHOD, "Exception trying to list parts: " + e2);
                    }
                    // The error is kept only when no retry follows; on the last try the
                    // InvalidPart error is returned even if the parts matched.
                    if (!retry || tries >= numTries) {
                        result.setReturnCode(handleException(e));
                    }
                } else {
                    result.setReturnCode(handleException(e));
                }
            } catch (SdkClientException e) {
                result.setReturnCode(handleException(e));
            } catch (AmazonClientException e) {
                result.setReturnCode(handleException(e));
            }
        }

        return result;
    }

    @Override
    public ReturnCode abortMultipartObject(String cloudPath, String key, String uploadId) {
        return abortMultipartObject(s3client, cloudPath, key, uploadId);
    }

    /**
     * Aborts the upload id for the full key; apart from exceptions the response is not inspected,
     * and a bad path gives InternalError.
     */
    public ReturnCode abortMultipartObject(IBMClient s3c, String cloudPath, String key, String uploadId) {
        ReturnCode rc = ReturnCode.InternalError;

        try {
            S3CloudPath cp = new S3CloudPath(cloudPath);

            AbortMultipartUploadRequest request = new AbortMultipartUploadRequest(cp.getBucketName(),
                    cp.getFullKey(key), uploadId);

            s3c.abortMultipartUpload(request);

            rc = ReturnCode.Success;
        } catch (InvalidCloudPathException e) {
            rc = ReturnCode.InternalError;
        } catch (SdkClientException e) {
            rc = handleException(e);
        } catch (AmazonClientException e) {
            rc = handleException(e);
        }

        return rc;
    }

    @Override
    public ReturnCode updateStorageClass(String cloudPath, String key, int storageClass) {
        return updateStorageClass(s3client, cloudPath, key, storageClass);
    }

    /**
     * Changes the class by copying the object onto itself with a new storage class. storageClass
     * is used as an ordinal index into StorageClass.values(), so it must lie within that enum's
     * range.
     */
    public ReturnCode updateStorageClass(IBMClient s3c, String cloudPath, String key, int storageClass) {
        final String METHOD = "updateStorageClass";
        ReturnCode rc = ReturnCode.InternalError;
        try {
            S3CloudPath cp = new S3CloudPath(cloudPath);
            CopyObjectRequest cor = new CopyObjectRequest(cp.getBucketName(), cp.getFullKey(key), cp.getBucketName(),
                    cp.getFullKey(key)).withStorageClass(StorageClass.values()[storageClass]);
            s3c.copyObject(cor);
            rc = ReturnCode.Success;
        } catch (InvalidCloudPathException e) {
            Log.ffdc(this, METHOD, "Invalid cloud path = " + cloudPath + " key = " + key + ".");
            rc = ReturnCode.InternalError;
        } catch (AmazonClientException e) {
            rc = handleException(e);
        }

        return rc;
    }

    @Override
    public UploadResult extendObjectLock(String bucketWithFullKey, String versionId, int lockDurationInDays) { 
        return extendObjectLock(s3client, bucketWithFullKey, versionId, lockDurationInDays);
    }
    
    /**
     * Extends the retention of bucketWithFullKey to the date calculateLockExpireDate computes for
     * lockDurationInDays; durations below 1 return InternalError without any request. The result
     * carries the computed date, while the date read back by HEAD is only logged. versionId goes
     * onto the result only, not into the request.
     */
    public UploadResult extendObjectLock(IBMClient s3c, String bucketWithFullKey, String versionId, int lockDurationInDays) {
        final String METHOD = "extendObjectLock";
        UploadResult result = new UploadResult(ReturnCode.InternalError);

        if (lockDurationInDays < 1) {
            Log.ffdc(this, METHOD, "lockDurationInDays less than 1 not allowed, was " + lockDurationInDays);
            return result;
        }
        try {
            S3Key cp = S3Key.buildFromBucketWithFullKey(bucketWithFullKey);

            String bucket = cp.getBucket();
            String realKey = cp.getFullKey();

            java.util.Date retainUntilDate = IBMClient.calculateLockExpireDate(lockDurationInDays, ChronoUnit.DAYS);
            Log.trace(this, METHOD, "bucket=%s, key=%s, version=%s, date=%s", bucket, realKey, versionId, retainUntilDate);
            ExtendObjectRetentionRequest request = new ExtendObjectRetentionRequest(bucket, realKey)
                    .withNewRetentionExpirationDate(retainUntilDate);
            s3c.extendObjectRetention(request);
            cloudStats.incrementPutCount();

            // read back the lock date that is now set
            ObjectMetadata meta = s3c.getObjectMetadata(bucket, realKey);
            cloudStats.incrementHeadCount();
            java.util.Date d = meta.getRetentionExpirationDate(); // may return null if no date set
            String dateStr = "";
            if (d != null)
                dateStr = d.toString();
            Log.trace(this, METHOD, "Lock expire date: %s", dateStr);
            result = new UploadResult(ReturnCode.Success, realKey, 0, "", bucket);
            result.setLockInformation(versionId, retainUntilDate, "", "");

        } catch (InvalidCloudPathException e) {
            Log.ffdc(this, METHOD, "Invalid key = " + bucketWithFullKey + ".");
            result.setReturnCode(ReturnCode.InternalError);
        } catch (AmazonClientException e) {
            result.setReturnCode(handleException(e));
        }

        return result;
    }

    @Override
    public MetadataResult getObjectMetadata(String cloudPath, String key) {
        return getObjectMetadata(s3client, cloudPath, key);
    }

    /**
     * Reads HEAD metadata and converts the reported S3 storage class: null or STANDARD to DEFAULT,
     * GLACIER to ARCHIVE on public IBM COS and to S3GLACIER otherwise, DEEP_ARCHIVE to
     * S3DEEPGLACIER, ACCELERATED to ICOSAccArchiveStorageClass, and anything else to NONE.
     */
    public MetadataResult getObjectMetadata(IBMClient s3c, String cloudPath, String key) {
        final String METHOD = "getObjectMetadata";
        MetadataResult result = new MetadataResult(ReturnCode.InternalError);

        try {
            S3CloudPath cp = new S3CloudPath(cloudPath);
            ObjectMetadata om = s3c.getObjectMetadata(cp.getBucketName(), cp.getFullKey(key));
            com.ibm.sp.restservices.connections.resources.StorageClass spStorageClass;
            String reportedStorageClass = om.getStorageClass();
            Log.trace(this, METHOD, "reported storage class for %s : %s", key, reportedStorageClass);
            if(reportedStorageClass == null) {
                spStorageClass = com.ibm.sp.restservices.connections.resources.StorageClass.DEFAULT;
            } else if(reportedStorageClass.equalsIgnoreCase("GLACIER")) {
                if (this.isIBMPublic) {
                    spStorageClass = com.ibm.sp.restservices.connections.resources.StorageClass.ARCHIVE;
                } else {
                    spStorageClass = com.ibm.sp.restservices.connections.resources.StorageClass.S3GLACIER;
                }
            } else if(reportedStorageClass.equalsIgnoreCase("DEEP_ARCHIVE")) {
                spStorageClass = com.ibm.sp.restservices.connections.resources.StorageClass.S3DEEPGLACIER;
            } else if (reportedStorageClass.equalsIgnoreCase("STANDARD")) {
                spStorageClass = com.ibm.sp.restservices.connections.resources.StorageClass.DEFAULT;
            } else if (reportedStorageClass.equalsIgnoreCase("ACCELERATED")) {
                spStorageClass = com.ibm.sp.restservices.connections.resources.StorageClass.ICOSAccArchiveStorageClass;
            } else {
                spStorageClass = com.ibm.sp.restservices.connections.resources.StorageClass.NONE;
            }
            result.setStorageClass(spStorageClass);

            // If the object is in an archive class determine the status
            if (isArchiveStorageClass(spStorageClass)) {
                // A restore expiry with no ongoing restore means a restored copy is downloadable,
                // with the expiry converted to a UTC LocalDateTime; an ongoing restore means
                // requested but not ready; otherwise no restore was requested.
                if (om.getRestoreExpirationTime() != null && om.getOngoingRestore() != null && !om.getOngoingRestore()) {
                    result.setDownloadable(true);
                    // Set the expiration date to our LocalDateTime object
                    result.setExpirationTime(om.getRestoreExpirationTime().toInstant().atZone(ZoneId.of("UTC")).toLocalDateTime());
                    result.setOngoingRequest(false);
                    result.setRestoreRequested(true);
                } else if (om.getOngoingRestore() != null && om.getOngoingRestore()) {
                    result.setDownloadable(false);
                    result.setOngoingRequest(true);
                    result.setRestoreRequested(true);
                } else {
                    result.setDownloadable(false);
                    result.setOngoingRequest(false);
                    result.setRestoreRequested(false);
                }
            } else {
                // All other storage classes can be immediately downloaded
                result.setDownloadable(true);
                result.setOngoingRequest(false);
                result.setRestoreRequested(false);
            }

            // A missing ETag is reported as the literal NOT SET.
            result.setETag((om.getETag() != null ? om.getETag() : "NOT SET"));
            result.setObjectSize(om.getContentLength());

            result.setReturnCode(ReturnCode.Success);

        } catch (InvalidCloudPathException e) {
            // A bad path is only logged, so the result keeps InternalError.
            Log.ffdc(this, METHOD, "Invalid cloud path = " + cloudPath + " key = " + key + ".");
        } catch (AmazonClientException e) {
            result.setReturnCode(handleException(e));
        }

        return result;
    }

    @Override
    public ReturnCode restoreObject(String cloudPath, String key, int expirationInDays, int tier) {
        return restoreObject(s3client, cloudPath, key, expirationInDays, tier);
    }

    /**
     * Requests a restored copy kept for expirationInDays. tier is an ordinal index into
     * Tier.values() and is sent only for AWS.
     */
    public ReturnCode restoreObject(IBMClient s3c, String cloudPath, String key, int expirationInDays, int tier) {
        final String METHOD = "restoreObject";
        ReturnCode rc = ReturnCode.InternalError;

        try {
            S3CloudPath cp = new S3CloudPath(cloudPath);
            RestoreObjectRequest request = new RestoreObjectRequest(cp.getBucketName(), cp.getFullKey(key),
                    expirationInDays);

            // This should only be set for AWS.
            if (isAWS()) {
                request.setGlacierJobParameters(new GlacierJobParameters().withTier(Tier.values()[tier]));
            }

            s3c.restoreObject(request);

            rc = ReturnCode.Success;
        } catch (InvalidCloudPathException e) {
            Log.ffdc(this, METHOD, "Invalid cloud path = " + cloudPath + " key = " + key + ".");
            rc = ReturnCode.InternalError;
        } catch (AmazonServiceException e) {
            // RestoreAlreadyInProgress is treated as success.
            if ("RestoreAlreadyInProgress".equals(e.getErrorCode())) {
                Log.trace(this, METHOD, "Restore is already in progress for this object.");
                rc = ReturnCode.Success;
            } else {
                rc = handleException(e);
            }
        } catch (AmazonClientException e) {
            rc = handleException(e);
        }

        return rc;
    }

    /**
     * True only when the constructor saw an AWS endpoint name; header detection never sets AWS.
     */
    private boolean isAWS() { return hardwareType == CloudVendor.S3_AWS; }

    /**
     * Checks if specified storage class is an archive class.
     *
     * @param sc storage class in question
     * @return true if storage class is an archive class
     */
    private boolean isArchiveStorageClass(com.ibm.sp.restservices.connections.resources.StorageClass sc) {

        switch (sc) {
            case S3GLACIER:
            case S3DEEPGLACIER:
            case ARCHIVE:
            case ICOSAccArchiveStorageClass:
                return true;
            default:
                return false;
        }
    }

    /**
     * IBM COS found only through header detection does not qualify, because isIBMPublic is set
     * only from the endpoint name.
     */
    private boolean isStorageClassCapable() { return (hardwareType == CloudVendor.S3_AWS) || isIBMPublic; }

    @Override
    public String getReadCacheKey() {
        // Null until connect succeeds; close does not clear it.
        return readCacheKey;
    }
}
