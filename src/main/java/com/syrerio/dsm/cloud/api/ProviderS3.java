/*
 * Implements the cloud-provider operations (bucket setup, object put/get/audit/delete, listing,
 * multipart and file transfers, object lock, storage class and restore) against an S3-compatible
 * store through an S3Client wrapper. Most operations come in pairs: an override that uses the
 * s3client field set by connect, and an overload that takes an explicit S3Client. Each operation
 * parses the cloud path into a bucket and a key prefix with S3CloudPath, makes the SDK calls,
 * records request and byte counts in cloudStats, and turns every exception into a ReturnCode
 * through handleException. The vendor type, set from the endpoint or detected on the first read,
 * decides whether object lock, storage classes and restore tiers are applied. Bucket creation,
 * listing permits, the running-upload counter and the lifecycle cache are static and shared by all
 * instances in the JVM.
 */
package com.syrerio.dsm.cloud.api;

import com.amazonaws.AmazonClientException;
import com.amazonaws.AmazonServiceException;
import com.amazonaws.ResetException;
import com.amazonaws.SdkClientException;
import com.amazonaws.event.ProgressEvent;
import com.amazonaws.event.ProgressEventType;
import com.amazonaws.services.s3.model.AbortMultipartUploadRequest;
import com.amazonaws.services.s3.model.AmazonS3Exception;
import com.amazonaws.services.s3.model.BucketLifecycleConfiguration;
import com.amazonaws.services.s3.model.CompleteMultipartUploadRequest;
import com.amazonaws.services.s3.model.CompleteMultipartUploadResult;
import com.amazonaws.services.s3.model.CopyObjectRequest;
import com.amazonaws.services.s3.model.DeleteObjectsRequest;
import com.amazonaws.services.s3.model.DeleteObjectsResult;
import com.amazonaws.services.s3.model.GetObjectRequest;
import com.amazonaws.services.s3.model.GlacierJobParameters;
import com.amazonaws.services.s3.model.InitiateMultipartUploadRequest;
import com.amazonaws.services.s3.model.InitiateMultipartUploadResult;
import com.amazonaws.services.s3.model.ListObjectsRequest;
import com.amazonaws.services.s3.model.ListObjectsV2Request;
import com.amazonaws.services.s3.model.ListObjectsV2Result;
import com.amazonaws.services.s3.model.ListPartsRequest;
import com.amazonaws.services.s3.model.MultiObjectDeleteException;
import com.amazonaws.services.s3.model.ObjectListing;
import com.amazonaws.services.s3.model.ObjectLockRetention;
import com.amazonaws.services.s3.model.ObjectMetadata;
import com.amazonaws.services.s3.model.PartETag;
import com.amazonaws.services.s3.model.PartListing;
import com.amazonaws.services.s3.model.PartSummary;
import com.amazonaws.services.s3.model.PutObjectRequest;
import com.amazonaws.services.s3.model.PutObjectResult;
import com.amazonaws.services.s3.model.RestoreObjectRequest;
import com.amazonaws.services.s3.model.S3Object;
import com.amazonaws.services.s3.model.S3ObjectSummary;
import com.amazonaws.services.s3.model.SetObjectRetentionRequest;
import com.amazonaws.services.s3.model.StorageClass;
import com.amazonaws.services.s3.model.Tier;
import com.amazonaws.services.s3.model.UploadPartRequest;
import com.amazonaws.services.s3.model.UploadPartResult;
import com.amazonaws.services.s3.transfer.Download;
import com.amazonaws.services.s3.transfer.PersistableTransfer;
import com.amazonaws.services.s3.transfer.Transfer;
import com.amazonaws.services.s3.transfer.TransferProgress;
import com.amazonaws.services.s3.transfer.Upload;
import com.amazonaws.services.s3.transfer.internal.S3ProgressListener;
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
 * Holds one connection per instance in s3client plus per-instance statistics; the static fields
 * coordinate work across every instance, so changes to them affect all endpoints at once.
 */
public class ProviderS3 extends AbstractCloudProvider {

    /**
     * Being static, this lock makes one provider's bucket check-and-create wait for any other
     * instance's, even one on a different endpoint.
     */
    private static final Object BUCKET_CREATE_LOCK = new Object();

    /**
     * Set by connect and cleared by close; every overload without a client parameter passes this
     * field on, so those calls need a successful connect first.
     */
    private S3Client s3client = null;
    private final String endpoint;

    /**
     * Maximum number of keys requested in one listing.
     */
    private static final int LIST_MAX_RESULTS = 1000;

    /**
     * Guards only the creation of a bucket's semaphore in getBucketSemaphore, so two threads
     * cannot both install a new semaphore for the same bucket.
     */
    private static final Object SEMAPHORE_CREATE_LOCK = new Object();
    /**
     * Each bucket allows this many listings at once; sortedListOfObjects also tries to take all of
     * them to see whether it is the last lister.
     */
    private static final int MAX_LISTING_PERMITS_AVAILABLE = 15;

    /**
     * Keyed by bucket name alone, not by endpoint, so buckets with the same name on different
     * endpoints share one semaphore.
     */
    private static final Map<String, Semaphore> LISTING_SEMAPHORES = new ConcurrentHashMap<String, Semaphore>();
    /**
     * Stays null until connect succeeds; it then holds the endpoint string followed directly by
     * the id.
     */
    private String readCacheKey = null;
                                                                       
    /**
     * Seconds slept by retryDelay unless the CloudRetryAfterFailure option gives another value.
     */
    private final static int DEFAULT_RETRY_DELAY_IN_SECONDS = 60;

    /**
     * Compared with concurrentUploadCount: once more than this many file uploads run at once, the
     * extra ones use a single PUT instead of a multipart transfer.
     */
    private final static int DEFAULT_PARALLEL_PART_UPLOADS = 5;
    /**
     * Ten minutes in milliseconds; the default no-progress limit for multipart uploads and
     * multi-threaded downloads, overridable with the CloudUploadMaxWaitTime option.
     */
    private final static int DEFAULT_MAX_WAIT_TIME_MS = 600000;

    /**
     * Per-instance counters of PUT, GET, HEAD, LIST, POST and DELETE requests and of bytes sent
     * and received; getStats hands out this same object.
     */
    private final CloudStats cloudStats = new CloudStats();

    /**
     * Static, so it counts file uploads running in every provider instance, not just this one.
     */
    private final static AtomicInteger concurrentUploadCount = new AtomicInteger();
                                                                                                                    
    /**
     * Becomes true once the vendor is known; readObject uses compareAndSet on it so header-based
     * detection runs at most once.
     */
    private AtomicBoolean isTypeDetectionDone = new AtomicBoolean(false);
    /**
     * Decides isAWS and isStorageClassCapable; stays Unknown unless the endpoint matches in the
     * constructor or a read shows the vendor header.
     */
    private CloudVendor hardwareType = CloudVendor.Unknown;
    /**
     * Set only in the constructor; it enables storage classes and the lifecycle check for archive
     * classes, and maps GLACIER to ARCHIVE in getObjectMetadata.
     */
    private boolean isIBMPublic = false;
    /**
     * Used only to estimate how many GET requests a multi-threaded download made.
     */
    private long minPartSize = 100*1024*1024L;

    /**
     * The endpoint text alone decides the vendor for known hosts, so no request is needed; any
     * other endpoint stays Unknown until readObject checks the response headers.
     */
    public ProviderS3(String endpoint) {
        this.endpoint = endpoint;
        if (endpoint.contains("amazonaws") || endpoint.equals("amazon") ) {
            isTypeDetectionDone.set(true);
            hardwareType = CloudVendor.S3_AWS;
        } else if (endpoint.contains("appdomain.cloud")) {
            isTypeDetectionDone.set(true);
            hardwareType = CloudVendor.S3_IBM_COS;
            isIBMPublic = true;
        }
        // The option is in MiB; for example the default 100 becomes 100 * 1024 * 1024 = 104857600
        // bytes, and the long literals keep the product from overflowing int.
        minPartSize = DSMSystem.getIntOption("CloudMinUploadPartSize", 100) * 1024L * 1024L;
    }

    @Override
    public String getIdentifier() {
        return endpoint;
    }

    @Override
    public ValidateResult verifyCredentials(String id, String password, String bucketName,
            ValidateCloudAction action) {
        // Passes the connected field, which may be null; in that case the overload below connects
        // and closes a client of its own.
        return verifyCredentials(s3client, id, password, bucketName, action);
    }
    
    /**
     * Validate a connection by issuing various REST calls.
     * 
     * @param id
     * @param password
     * @param bucketName
     * @param action
     * @return the validation result with its return code
     */
    public ValidateResult verifyCredentials(S3Client s3c, String id, String password, String bucketName, ValidateCloudAction action) {
        // Checks credentials first, then either the bucket's availability or object-level access,
        // and reports the outcome as a return code in the result.
        final String METHOD = "verifyCredentials";
        ValidateResult result = new ValidateResult();

        // s3c is kept separate from tempClient so the method can later tell whether it created the
        // client itself and must close it.
        S3Client tempClient = s3c;

        Log.entry(this, METHOD, "id: " + id + " bucketName : " + bucketName);

        //allow verifyCredentials to be used standalone. If s3client not set up by calling connect yet, create a local object and close it later.
        if (tempClient == null) {
            // connect stores the new client in the s3client field, so the close below clears that
            // field again whenever connecting fails.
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
            // Check the account credentials before looking at the bucket
            tempClient.getS3AccountOwner();
            // The account-owner call comes first so bad credentials fail as an exception before
            // the bucket lookup is judged.
            if (!tempClient.doesBucketExist(bucketName)) {
                // A missing bucket is reported as available only for a test; any action other than
                // the two checked here leaves the result's return code as the constructor set it.
                if (action == ValidateCloudAction.ValidateCloudTestOnly) {
                    result.setReturnCode(ReturnCode.BucketNameAvailable);
                } else if (action == ValidateCloudAction.ValidateCloudCreateBucket) {
                    // The "/testcntr" suffix adds a subdirectory, so createContainer both creates
                    // the bucket and tests writing an object under it.
                    result.setReturnCode(createContainer(bucketName + "/testcntr", true));
                }
            } else {
            //since the bucket already exists, let's go for object-level operation.
                result.setReturnCode(testObjectLevelPermissions(bucketName + "/testcntr", result));
            }
        } catch (AmazonServiceException e) {
            // Service errors carry an HTTP status that handleException maps; the error text is
            // also copied into the result for the caller.
            result.setReturnCode(handleException(e));
            result.setErrorStringFromThrowable(e);
        } catch (AmazonClientException e) {
            result.setReturnCode(handleException(e));
            result.setErrorStringFromThrowable(e);
        }
        
        //if s3client was set up in this method, close it now.
        if (s3c == null) {
            // Only a client created in this method is closed; a client the caller passed in stays
            // open.
            close();
        }

        Log.exit(this, METHOD, result.getReturnCode());

        return result;
    }

    @Override
    public ReturnCode connect(String id, String password) {
        // InternalError marks "no exception seen"; if the factory then returns null it is turned
        // into NotConnected below.
        ReturnCode rc = ReturnCode.InternalError;
        try {
            // An InvalidURLException maps to CloudInvalidUrl and an IllegalArgumentException to
            // NotConnected; in both cases the field is not reassigned.
            s3client = getS3Client(endpoint, id, password);
        } catch (InvalidURLException e) {
            rc = ReturnCode.CloudInvalidUrl;
        } catch (IllegalArgumentException e) {
            rc = ReturnCode.NotConnected;
        }
        try {
            if (s3client != null) {
                s3client.connect();
                // The read cache key is only set once the client connects, so getReadCacheKey
                // returns null for a provider that never connected.
                readCacheKey = endpoint + id;
                rc = ReturnCode.Success;
            } else {
                if (rc == ReturnCode.InternalError) {
                    rc = ReturnCode.NotConnected;
                }
            }
        } catch (S3StaleClientException sce) {
            // A stale client counts as not connected rather than as an internal error.
            rc = ReturnCode.NotConnected;
        }
        return rc;
    }
    
    /**
     * Protected so a subclass can supply its own client, for example one that does not contact a
     * real endpoint.
     */
    protected S3Client getS3Client(String endpoint, String id, String password) {
        return S3Client.getS3Client(endpoint, id, password);
    }

    @Override
    public ReturnCode close() {
        if (s3client != null) {
            // The field is nulled after closing so later calls see no client and verifyCredentials
            // takes its standalone path.
            s3client.close(false);
            s3client = null;
        }
        return ReturnCode.Success;
    }

    /**
     * Creates a bucket if it doesn't already exist.
     * 
     * @param cloudPath
     * @param autoCreateBucket
     * @return Success or the error return code
     */
    @Override
    public ReturnCode createContainer(String cloudPath, boolean autoCreateBucket) {
        return createContainer(s3client, cloudPath, autoCreateBucket);
    }
    
    /**
     * Parses the path, makes sure the bucket exists (creating it if allowed), then proves write
     * access by testing object-level permissions, and folds the outcome into one return code.
     */
    public ReturnCode createContainer(S3Client s3c, String cloudPath, boolean autoCreateBucket) {
        final String METHOD = "createContainer";

        S3CloudPath cp = null;
        ReturnCode rc = ReturnCode.Success;

        Log.entry(this, METHOD, "path: %s; autoCreate: %b", cloudPath, autoCreateBucket);

        try {
            // A bad path leaves rc as an error, which skips both the bucket step and the
            // permission test.
            cp = new S3CloudPath(cloudPath);
        } catch (InvalidCloudPathException e) {
            rc = handleException(e);
        }

        if (rc == ReturnCode.Success) {
            // To avoid a race condition where one thread checks if the bucket exists and then proceeds to
            // create it, use the BUCKET_CREATE_LOCK to ensure that only one thread at a time in the JVM
            // can validate and create a bucket.
            synchronized (BUCKET_CREATE_LOCK) {
                try {
                    if (!s3c.doesBucketExist(cp.getBucketName())) {
                        if (autoCreateBucket) {
                            try {
                                int attempt = 0;
                                // Creation is tried at most twice: after the first failure attempt
                                // is 1, and retryable allows another try only for HTTP_NotFound or
                                // HTTP_MovedPermanently; with attempt 2 it always stops.
                                do {
                                    Log.trace(this, METHOD, "attempting to create bucket: %s", cp.getBucketName());
                                    // Try to create the bucket
                                    try {
                                        // TODO: We could set S3 ACL to a container. For now, we will use the default ACL.
                                        s3c.createBucket(cp.getBucketName());
                                        // Only a create that throws nothing is counted; a failed
                                        // create sets rc and the loop decides whether to try
                                        // again.
                                        cloudStats.incrementPutCount();
                                    } catch (AmazonServiceException e) {
                                        // Already-exists and forbidden replies become Success
                                        // here, so the permission test that follows decides
                                        // whether the bucket is usable.
                                        rc = handleBucketCreationException(e, cp.getBucketName());
                                    } catch (AmazonClientException | IllegalArgumentException e) {
                                        rc = handleException(e);
                                    }
                                    // Update attempt
                                    attempt++;
                                } while (retryable(attempt, rc, Originator.BUCKET_CREATION, true));
                            } catch (InterruptedException e) {
                                rc = handleException(e);
                            }
                        } else {
                            Log.trace(this, METHOD, "Bucket %s does not exist; and we will not create it!",
                                    cp.getBucketName());
                            rc = ReturnCode.BucketDoesNotExistAndWillNotCreateIt;
                        }
                    }
                } catch (AmazonServiceException e) {
                    // The existence check can fail too; routing it through
                    // handleBucketCreationException lets a 403 count as Success and leaves the
                    // decision to the permission test.
                    rc = handleBucketCreationException(e, cp.getBucketName());
                } catch (AmazonClientException e) {
                    rc = handleException(e);
                }
            }
        }

        // A 404 still left after the bucket step means the location itself is wrong, which is
        // reported as BadCloudLocation rather than as an HTTP code.
        if (rc == ReturnCode.HTTP_NotFound)
            rc = ReturnCode.BadCloudLocation;

        // Verify that the user has the permissions needed to write a test object.
        if (rc == ReturnCode.Success) {
            // Test whether we can create and upload an object into this bucket
            try {
                int attempt = 0;
                do {
                    // Passing null gives the permission test no ValidateResult to fill; only its
                    // return code is used.
                    rc = testObjectLevelPermissions(cloudPath, null);
                    // A missing container is mapped to HTTP_MovedPermanently so retryable treats
                    // it as retryable; with alwaysDelay false the delay only happens when a retry
                    // follows.
                    if (rc == ReturnCode.ContainerNotFoundException) {
                        rc = ReturnCode.HTTP_MovedPermanently;
                    }
                    // Update attempt
                    attempt++;
                } while (retryable(attempt, rc, Originator.PERMISSIONS_CHECK, false));
            } catch (InterruptedException e) {
                rc = handleException(e);
            }
        }

        // If we get Unauthorized or Forbidden from the above test, update the return code
        if (rc == ReturnCode.HTTP_Unauthorized || rc == ReturnCode.HTTP_Forbidden)
            rc = ReturnCode.BucketNameNotAuthorized;

        return rc;
    }
    
    @Override
    public int getDefaultRetention(String bucketName) {
        return getDefaultRetention(s3client, bucketName);
    }

    public int getDefaultRetention(S3Client s3c, String bucketName) {
        return s3c.getDefaultRetention(bucketName);
    }

    /**
     * Maps bucket-creation errors: either already-exists error code or any HTTP 403 becomes
     * Success; any other error goes through handleException.
     */
    private ReturnCode handleBucketCreationException(AmazonServiceException e, String bucketName) {
        final String METHOD = "handleBucketCreationException";

        if (e.getErrorCode().equals("BucketAlreadyExists") || e.getErrorCode().equals("BucketAlreadyOwnedByYou")
                || e.getStatusCode() == ReturnCode.HTTP_Forbidden.getValue()) {
            // The bucket already exists or the user may not create buckets; either way treat it as success.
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
    
    /**
     * A NoSuchBucket error counts as Success, since the goal is a bucket that no longer exists.
     */
    public ReturnCode deleteContainer(S3Client s3c, String cloudPath) {
        final String METHOD = "deleteContainer";
        ReturnCode rc = ReturnCode.InternalError;

        try {
            S3CloudPath cp = new S3CloudPath(cloudPath);
            if (System.getProperty("enable.test") != null) {
                s3c.deleteBucket(cp.getBucketName());
            }
            cloudStats.incrementDeleteCount();
            rc = ReturnCode.Success;
        } catch (AmazonServiceException e) {
            // A missing bucket is actually a Success, because we wanted the bucket gone and it is.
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
     * Delete a large list of objects from a Cloud Container.
     * 
     * @param cloudConstruct the bucket where the objects are.
     * @param objectNames The object keys.
     * @param versionIDs The object versions, same array index as object name.
     * @return Success or the error return code
     */
    public ReturnCode deleteLargeObjects(S3Client s3c, String cloudConstruct, String[] objectNames, String[] versionIDs) {
        // Sends every key in one DeleteObjectsRequest; the names are used as complete keys and
        // cloudConstruct as the bucket name, with no cloud-path parsing.
        final String METHOD = "deleteLargeObjects";
        ReturnCode rc = ReturnCode.InternalError;

        try {
            List<DeleteObjectsRequest.KeyVersion> keys = new ArrayList<DeleteObjectsRequest.KeyVersion>(objectNames.length);
            DeleteObjectsRequest.KeyVersion kv = null;
            for (int i = 0; i < objectNames.length; i++) {
                kv = null;
                // A non-empty versionIDs array must have an entry for every object name, matched
                // by index; a null or empty array deletes without versions.
                if (versionIDs != null && versionIDs.length > 0) {
                    kv = new DeleteObjectsRequest.KeyVersion(objectNames[i], versionIDs[i]);
                } else {
                    kv = new DeleteObjectsRequest.KeyVersion(objectNames[i]);
                }
                keys.add(kv);
            }

            // Delete objects from a list of keys.
            for (DeleteObjectsRequest.KeyVersion keyVer : keys) {
                Log.trace(this, METHOD, "delete: key=%s version=%s", keyVer.getKey(), keyVer.getVersion());
            }

            DeleteObjectsRequest request = new DeleteObjectsRequest(cloudConstruct).withKeys(keys);
            DeleteObjectsResult results = s3c.deleteObjects(request);
            // The delete count comes from the objects the service reports as deleted, so keys it
            // did not delete are not counted.
            cloudStats.incrementDeleteCount(results.getDeletedObjects().size());
            rc = ReturnCode.Success;

        } catch (AmazonServiceException e) {
            if ("NoSuchBucket".equals(e.getErrorCode())) {
                // A missing bucket is actually a Success, because we wanted the bucket gone and it is.
                Log.trace(this, METHOD, "The bucket does not exist, treat delete as success.");
                rc = ReturnCode.Success;
            } else if (e instanceof MultiObjectDeleteException) {
                // Log the error messages for debugging purposes
                List<MultiObjectDeleteException.DeleteError> deleteErrorList = ((MultiObjectDeleteException) e).getErrors();
                // Only the first error's code is inspected: AccessDenied becomes HTTP_Forbidden,
                // and any other first error goes through handleException with the full error list
                // logged.
                if (deleteErrorList == null || deleteErrorList.size() == 0) {
                    // no idea what happened, let's report an unknown error
                    Log.ffdc(this, METHOD, "Unexpected empty delete list from MultiObjectDeleteException.");
                    rc = handleException(e);
                } else {
                    if (deleteErrorList.get(0).getCode().equals("AccessDenied")) {
                        rc = ReturnCode.HTTP_Forbidden;
                    } else {
                        rc = handleException(e);
                        Log.ffdc(this, METHOD, "First delete error: " + deleteErrorList.get(0).getMessage());
                        for (int i = 1; i < deleteErrorList.size(); i++) {
                            Log.trace(this, METHOD, "Delete error " + i + ":" + deleteErrorList.get(i).getMessage());
                        }
                    }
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
    public UploadResult writeObject(String cloudPath, String key, ByteBuffer header, ByteBuffer buffer, int storageClass, int lockDuration, ChronoUnit chronoUnit) {
        // Uses the connected client field; the overload below joins the header and data buffers
        // into one object.
        return writeObject(s3client, cloudPath, key, header, buffer, storageClass, lockDuration, chronoUnit);
    }
    
    /**
     * Writes the compressed data and header buffer to the cloud as an object.
     * 
     * @param cloudPath
     * @param key
     * @param header
     * @param buffer
     * @param storageClass
     * @param lockDuration
     * @param chronoUnit
     * @return eTag and/or versionID
     */
    public UploadResult writeObject(S3Client s3c, String cloudPath, String key, ByteBuffer header, ByteBuffer buffer, int storageClass, int lockDuration, ChronoUnit chronoUnit) {

        try {
            S3CloudPath cp = new S3CloudPath(cloudPath);
            String cloudKey = cp.getFullKey(key);
            // The stream serves header then buffer as one object; it is rewound first so its
            // length and content start from the beginning of each buffer.
            DualByteBufferInputStream stream = new DualByteBufferInputStream(header, buffer);
            stream.rewind();
            // The stream's total length becomes the Content-Length, so both buffers must already
            // hold exactly the bytes to send.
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
    
    /**
     * Write a buffer to an S3 object. The cloud path must include the subdirectory.
     * 
     * @param cloudPath
     * @param key
     * @param buffer
     * @return eTag and/or versionID
     */
    public UploadResult writeBuffer(S3Client s3c, String cloudPath, String key, ByteBuffer buffer, int storageClass, int lockDurationInDays) {
        // InternalError is the default so that only a path error or the write's own result can
        // change it.
        UploadResult result = new UploadResult(ReturnCode.InternalError);

        try {
            S3CloudPath cp = new S3CloudPath(cloudPath);
            String cloudKey = cp.getFullKey(key);
            // Rewinding makes the upload cover position 0 to the limit; for example a freshly
            // filled buffer with position and limit both 8192 would otherwise give a length of 0.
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
     * Decides whether the caller loops once more and performs the retry delay. Example: attempt 1
     * with HTTP_NotFound returns true after sleeping; attempt 2 with the same code returns false
     * and sleeps only when alwaysDelay is set.
     */
    private boolean retryable(int attempt, ReturnCode rc, Originator origin, boolean alwaysDelay) throws InterruptedException {

        final String METHOD = "retryable";

        boolean retryable;

        Log.entry(this, METHOD, "Checking if retryable return code.");

        // Only these return codes are retryable in ProviderS3
        retryable = (attempt <= 1 && (rc == ReturnCode.HTTP_NotFound || rc == ReturnCode.HTTP_MovedPermanently));

        Log.trace(this, METHOD, "Retryable: " + retryable);
        Log.trace(this, METHOD, "Always Delay: " + alwaysDelay);

        // A retryable code always sleeps; a non-retryable one sleeps only when alwaysDelay asks
        // for it, so the caller pays the delay even when it stops.
        if (retryable) {
            Log.ffdc(this, METHOD, "Got a retryable error from " + origin + "...");
            retryDelay(origin.name(), attempt);
        } else if (alwaysDelay) {
            retryDelay(origin.name(), attempt);
        }

        return retryable;

    }

    /**
     * Puts a whole object from a stream of known length, optionally setting a storage class and
     * object-lock retention, then reads the metadata back to report version and lock details in
     * the UploadResult.
     */
    private UploadResult writeObjectFromStream(S3Client s3c, String bucketName, String cloudKey, InputStream stream, long contentLength, int sc, int lockDuration, ChronoUnit chronoUnit) {
        final String METHOD = "writeObjectFromStream";

        Log.entry(this, METHOD, "%s %s contentLength=%d; sc=%d; lockDuration=%d", bucketName, cloudKey, contentLength, sc, lockDuration);

        UploadResult result = new UploadResult(ReturnCode.InternalError);
        try {
            ObjectMetadata metaData = new ObjectMetadata();
            // The stream is handed to the SDK without buffering, so the declared length must match
            // exactly what the stream yields.
            metaData.setContentLength(contentLength);
            metaData.setContentType("application/octet-stream");

            try {
                // The MD5 is computed from the stream before the request is built; if that fails
                // the object is sent without a Content-MD5 header rather than failing the write.
                String md5 = ByteBufferInputStream.preCalcMD5Base64(stream);
                metaData.setContentMD5(md5);
            } catch (Exception ioe) {
                // Skip setting MD5 if we have a problem calculating it
                Log.ffdc(this, METHOD, "Problem calculating MD5", ioe);
            }

            PutObjectRequest request = new PutObjectRequest(bucketName, cloudKey, stream, metaData);
            // A storage class is only set when the value maps to a non-empty S3 class name and the
            // vendor supports classes (AWS or isIBMPublic).
            String storageClass = CloudStorageClass.getS3CloudStorageClassBySPValue(sc);
            if (storageClass != null && !storageClass.isEmpty() && isStorageClassCapable()) {
                // For an archive class with isIBMPublic, the class is not put on the request;
                // bucketPolicyCheck only checks whether the bucket's lifecycle rules move objects
                // into that class and warns if not.
                if (isIBMPublic && CloudStorageClass.isArchiveTypeStorageClass(sc)) {
                    bucketPolicyCheck(s3c,bucketName,storageClass);
                } else {
                    Log.trace(this, METHOD, "setting storage class to %s", storageClass);
                    request = request.withStorageClass(storageClass);
                }
            }
            // Retention is only set on AWS and for a positive duration; for SECONDS units it also
            // requires getDefaultRetention on the bucket to return more than -2.
            if (lockDuration > 0 && isAWS() && (!chronoUnit.equals(ChronoUnit.SECONDS) || getDefaultRetention(s3c, bucketName) > -2)) {
                request.setObjectLockRetainUntilDate(S3Client.calculateLockExpireDate(lockDuration, chronoUnit));
                request.setObjectLockMode(s3c.getLockMode(bucketName));
            }

            // Counts and bytes are recorded only after the put returns, so a failed put adds
            // nothing to the statistics.
            PutObjectResult putResult = s3c.putObject(request);
            cloudStats.incrementPutCount();
            cloudStats.addBytesSent(contentLength);

            // The version ID may be null
            String versionID = putResult.getVersionId();
            // The HEAD after the put reads lock date, mode and legal-hold status as stored, so the
            // result reports what the service kept rather than what was asked for.
            ObjectMetadata meta = s3c.getObjectMetadata(bucketName, cloudKey, versionID);
            Date d = meta.getObjectLockRetainUntilDate();
            String dateStr = "";
            if (d != null) {
                dateStr = d.toString();
            }
            String mode = meta.getObjectLockMode();
            String status = meta.getObjectLockLegalHoldStatus();

            Log.trace(this, METHOD, "eTag=%s; versionId=%s; lockExpire=%s; lockMode=%s; lockLeagalStatus=%s", 
                    putResult.getETag(), versionID, dateStr, mode, status);
            result = new UploadResult(ReturnCode.Success, cloudKey, contentLength, putResult.getETag(), bucketName);
            result.setLockInformation(versionID, d, mode, status);
        } catch (AmazonS3Exception e) {
            if (e.getErrorCode().equals("InvalidArgument")) {
                Log.ffdc(this, METHOD, "Error uploading content.", e);
                result.setReturnCode(ReturnCode.InvalidArgument);
            } else {
                result.setReturnCode(handleException(e));
                result.setErrorStringFromThrowable(e);
            }
        } catch (AmazonServiceException e) {
            // A NoSuchKey reply is reported as ContainerNotFoundException, which callers such as
            // createContainer treat as a missing bucket.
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
        // Defaults updateCntrInfo to true, so plain reads also record the object's storage class
        // with SPContainerHandler.
        return readObject(s3client, cloudPath, key, buffer, offset, length, true, versionID);
    }
    
    public ReturnCode readObject(S3Client s3c, String cloudPath, String key, ByteBuffer buffer, long offset, long length, String versionID) {
        return readObject(s3c, cloudPath, key, buffer, offset, length, true, versionID);
    }
    
    @Override
    public ReturnCode readObject(String cloudPath, String key, ByteBuffer buffer, long offset, long length, boolean updateCntrInfo, String versionID) {
        return readObject(s3client, cloudPath, key, buffer, offset, length, updateCntrInfo, versionID);
    }
    
    /**
     * Read an object at offset for the length requested. The buffer is cleared, filled with the data read and
     * flipped.
     * 
     * @param cloudPath
     * @param key
     * @param buffer
     * @param offset
     * @param length
     * @param updateCntrInfo
     * @param versionID May be null
     * @return Success or the error return code
     */
    public ReturnCode readObject(S3Client s3c, String cloudPath, String key, ByteBuffer buffer, long offset, long length, boolean updateCntrInfo, String versionID) {
        // Performs a ranged GET, copies the bytes into the caller's buffer, and records the
        // object's storage class and, once per provider, the vendor type from the response.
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
            // The S3 range end is inclusive: offset 4096 with length 1024 requests bytes 4096
            // through 5119.
            rangeObjectRequest.setRange(offset, offset + length - 1);

            Log.trace(this, METHOD, "Ranged read from %d to %d...", rangeObjectRequest.getRange()[0],
                    rangeObjectRequest.getRange()[1]);

            // A null or empty versionID reads the current version.
            if (versionID != null && !versionID.isEmpty()) {
                rangeObjectRequest.setVersionId(versionID);
            }

            obj = s3c.getObject(rangeObjectRequest);
            
            if (updateCntrInfo) {
                // The entry is keyed by the cloud path and key joined with "/", carrying the
                // storage class reported in the response.
                SPContainerHandler.add(new StringBuilder(cloudPath).append("/").append(key).toString(),
                                       CloudStorageClass.getCloudStorageClass(obj.getObjectMetadata().getStorageClass()));
            }
            // compareAndSet makes only the first read on an undetected endpoint inspect headers;
            // endpoints matched in the constructor never do.
            if (isTypeDetectionDone.compareAndSet(false, true)) {
                detectAndSetObjectStorageType(obj.getObjectMetadata());
            }

            inStream = new BufferedInputStream(obj.getObjectContent());
            // read until EOF
            buffer.clear();
            // The copy runs byte by byte until end of stream; a buffer whose capacity is smaller
            // than the data throws BufferOverflowException, which is mapped to an error code.
            int data = inStream.read();
            while (data > -1) {
                buffer.put((byte) data);
                data = inStream.read();
                bytesRead++;
            }
            // Flipping sets the limit to the bytes read and the position to 0, so the caller reads
            // exactly the data received.
            buffer.flip();

            Log.trace(this, METHOD, "Bytes Read: %d.", bytesRead);

            // Checked only when assertions are enabled; otherwise a short read still returns
            // Success with fewer bytes in the buffer.
            assert (length == bytesRead) : "We didn't read the chunk length!";

            cloudStats.incrementGetCount();
            cloudStats.addBytesReceived(bytesRead);

            rc = ReturnCode.Success;
        } catch (AmazonServiceException e) {
            // InvalidObjectState has its own return code, which callers can tell apart from a
            // general HTTP error.
            if ("InvalidObjectState".equals(e.getErrorCode())) {
                rc = ReturnCode.InvalidObjectState;
            } else {
                rc = handleException(e);
            }
        } catch (AmazonClientException | IOException | InvalidCloudPathException | BufferOverflowException e) {
            rc = handleException(e);
        } catch (Exception e) {
            // Any other exception is also mapped by handleException, which passes non-SDK
            // exceptions on to handleGeneralException.
            rc = handleException(e);
        } finally {
            // The stream is only non-null after getObject succeeded, so obj is set too whenever
            // both are closed here.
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
     * Confirm that the object is there and that its eTag matches the given one.
     * 
     * @param cloudPath
     * @param key
     * @param eTag If null then we only test for existence
     * @param versionID
     * @return Success, ObjectMissing, ObjectDamaged or the error return code
     */
    public AuditResult auditObject(S3Client s3c, String cloudPath, String key, String eTag, String versionID) {
        // Uses a HEAD request, so no object data is transferred; a 404 becomes ObjectMissing and a
        // differing eTag ObjectDamaged.
        final String METHOD = "auditObject";

        Log.trace(this, METHOD, "Entry: %s versionID: %s", key, versionID);
        AuditResult result = new AuditResult(ReturnCode.InternalError);
        try {
            S3CloudPath cp = new S3CloudPath(cloudPath);

            String fullKey = cp.getFullKey(key);

            ObjectMetadata obj;
            // The version ID may not be set.
            if (versionID != null && !versionID.isEmpty()) {
                // With a version ID the HEAD targets that version; otherwise it checks the current
                // one.
                obj = s3c.getObjectMetadata(cp.getBucketName(), fullKey, versionID);
            } else {
                obj = s3c.getObjectMetadata(cp.getBucketName(), fullKey);
            }
            // The metadata is stored in the result even when the eTag check then reports damage.
            result.setObjectMetadata(obj);
            cloudStats.incrementHeadCount();

            if ((eTag != null && !eTag.equals(obj.getETag())))
                result.setReturnCode(ReturnCode.ObjectDamaged);
            else {
                result.setReturnCode(ReturnCode.Success);
            }

        } catch (InvalidCloudPathException e) {
            result.setReturnCode(handleException(e));
        } catch (AmazonServiceException e) {
            /*
             * If the object isn't there then it is a HTTP_NOT_FOUND(404) error turn that into a object missing error
             */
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
        // The overload below with 0 skips the age check and its HEAD requests entirely.
        return deleteObjects(s3client, cloudPath, keys, versionIDs, minAgeInDays);
    }
    
    @Override
    public ReturnCode deleteObjects(String cloudPath, String[] keys, String[] versionIDs) {
        return deleteObjects(s3client, cloudPath, keys, versionIDs, 0);
    }

    /**
     * Delete objects from a container
     * 
     * @param cloudPath
     * @param keys
     * @param versionIDs
     * @param minAgeInDays Pass 0 (and min age is not checked - call won't go back to cloud to find age of objects)
     * @return Success or the error return code
     */
    public ReturnCode deleteObjects(S3Client s3c, String cloudPath, String[] keys, String[] versionIDs, int minAgeInDays) {
        // Keys are prefixed with the path's subdirectory, filtered by minimum age, then removed in
        // one multi-object delete; a NoSuchBucket error counts as Success.
        final String METHOD = "deleteObjects";
        ReturnCode rc = ReturnCode.InternalError;
        
        ObjectMetadata metaData = null;
        // Collects only the keys that pass the age filter; its capacity is the full key count.
        ArrayList<DeleteObjectsRequest.KeyVersion> eligibleKeys = new ArrayList<DeleteObjectsRequest.KeyVersion>(keys.length);

        Log.trace(this, METHOD, "Entry");
        try {
            S3CloudPath cp = new S3CloudPath(cloudPath);

            // Only the first key's suffix is checked; when it names a PVR volume type and the AWS
            // bucket has object lock enabled, the whole request is refused before anything is
            // deleted.
            if (isAWS() && keys.length>0 && isPVRVolType(keys[0]) && s3c.isObjectLockEnabled(cp.getBucketName())) {
                Log.trace(this, METHOD, "ObjectLock is enabled on bucket. Blocking delete of %s", cp.getFullKey(keys[0]));
                rc = ReturnCode.CloudObjectLockNotAllowed;
                return rc;
            }

            for (int i = 0; i < keys.length; i++) {
                // Verify that each object is older than minAgeInDays before deleting it
                if (minAgeInDays > 0) {
                    // The HEAD is made only when an age limit is set; with minAgeInDays 0 the
                    // short-circuited condition below never touches metaData, which stays null.
                    metaData = s3c.getObjectMetadata(cp.getBucketName(), cp.getFullKey(keys[i]));
                    cloudStats.incrementHeadCount();
                }
                // Don't delete the object if it is not older than minAge.
                if (minAgeInDays == 0 || System.currentTimeMillis() - metaData.getLastModified().getTime() > TimeUnit.MILLISECONDS.convert(minAgeInDays,TimeUnit.DAYS)) {
                    // An object is eligible when older than the limit: with minAgeInDays 2 the
                    // limit is 172800000 ms, so an object last modified three days ago qualifies
                    // and one modified yesterday does not.
                    if (versionIDs == null) {
                        eligibleKeys.add(new DeleteObjectsRequest.KeyVersion(cp.getFullKey(keys[i])));
                    } else {
                        Log.trace(this, METHOD, "Adding object: %s, versionID: %s", keys[i], versionIDs[i]);
                        eligibleKeys.add(new DeleteObjectsRequest.KeyVersion(cp.getFullKey(keys[i]), versionIDs[i]));
                    }
                } else {
                    // A refused single key is logged at ffdc level; for several keys each refusal
                    // goes only to trace.
                    if (keys.length == 1) {
                        Log.ffdc(this, METHOD, "Did not delete object " + keys[0] + " at " + cloudPath
                                + " because it was not " + minAgeInDays + " days old.");
                    } else {
                        Log.trace(this, METHOD, "Did not delete object " + keys[i] + " at " + cloudPath
                                + " because it was not " + minAgeInDays + " days old.");
                    }
                }
            }
            // When every key was filtered out no request is sent and the method still returns
            // Success.
            if (!eligibleKeys.isEmpty()) {
                DeleteObjectsRequest request = new DeleteObjectsRequest(cp.getBucketName()).withKeys(eligibleKeys);
                DeleteObjectsResult results = s3c.deleteObjects(request);
                cloudStats.incrementDeleteCount(results.getDeletedObjects().size());
            }
            rc = ReturnCode.Success;

        } catch (InvalidCloudPathException e) {
            rc = handleException(e);
        } catch (AmazonServiceException e) {
            if ("NoSuchBucket".equals(e.getErrorCode())) {
                // A missing bucket is actually a Success, because we wanted the bucket gone and it is.
                Log.trace(this, METHOD, "The bucket does not exist, treat delete as success.");
                rc = ReturnCode.Success;
            } else if (e instanceof MultiObjectDeleteException) {
                // Log the error messages for debugging purposes
                List<MultiObjectDeleteException.DeleteError> deleteErrorList = ((MultiObjectDeleteException) e).getErrors();
                if (deleteErrorList == null || deleteErrorList.size() == 0) {
                    // no idea what happened, let's report an unknown error
                    Log.ffdc(this, METHOD, "Unexpected empty delete list from MultiObjectDeleteException.");
                    rc = handleException(e);
                } else {
                    if (deleteErrorList.get(0).getCode().equals("AccessDenied")) {
                        rc = ReturnCode.HTTP_Forbidden;
                    } else {
                        // A protected test object on IBM_COS means WORM is enabled; treat that as success.
                        if (isTypeDetectionDone.get() && 
                            getVendorType().equals(CloudVendor.S3_IBM_COS)) {
                            String firstMessage = deleteErrorList.get(0).getMessage();
                            String key = deleteErrorList.get(0).getKey();
                            Log.trace(this, METHOD, "Key= %s, First delete error: %s", key, firstMessage);
                            if ("The object is protected".equals(firstMessage) && key.contains("testobject")) {
                                Log.trace(this, METHOD, "WORM probably enabled on IBM_COS; returning Success");
                                return ReturnCode.Success;
                            }
                        }
                        rc = handleException(e);
                        Log.ffdc(this, METHOD, "First delete error: " + deleteErrorList.get(0).getMessage());
                        for (int i = 1; i < deleteErrorList.size(); i++) {
                            Log.trace(this, METHOD, "Delete error " + i + ":" + deleteErrorList.get(i).getMessage());
                        }
                    }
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
    public CloudStats getStats() {
        // Returns the live counters, not a copy, so the caller sees later updates.
        return cloudStats;
    }

    @Override
    public String[] sortedListOfObjects(String cloudPath, String initialMarker) {
        return sortedListOfObjects(s3client, cloudPath, initialMarker);
    }
    
    /**
     * Return a list of objects prefixed with cloudPath in lexicographic order. The last entry is always the return
     * code. If there are more results, the marker precedes the return code.
     * <p>
     * A Lexicographical sort: File_10 < File_9
     * 
     * @param cloudPath the bucket name/subdirectory
     * @param initialMarker the last item we saw and the starting point of this list
     * @return String[]
     */
    public String[] sortedListOfObjects(S3Client s3c, String cloudPath, String initialMarker) {
        // Holds at most one listing page per call; the caller passes the returned marker back in
        // to continue from where this page stopped.
        final String METHOD = "sortedListOfObjects";

        ReturnCode rc = ReturnCode.InternalError;
        String marker = null;
        String bucketName = null;
        String subdirName = null;

        ObjectListing currentListing = null;

        // The per-bucket semaphore limits the number of concurrent listings of a bucket
        Semaphore listingPermits = null;
        // retry to get access to semaphore for this container
        Boolean permitAcquired = false;
        int attempts = 0;

        // Room for a full page plus the optional marker and the return code that always ends the
        // array.
        ArrayList<String> objectList = new ArrayList<String>(LIST_MAX_RESULTS + 2);

        try {
            S3CloudPath cp = new S3CloudPath(cloudPath);
            bucketName = cp.getBucketName();
            subdirName = cp.getSubdir();
            rc = ReturnCode.Success;
        } catch (InvalidCloudPathException e) {
            rc = handleException(e);
        }

        // If the provider doesn't support it and we tried to list with a prefix then return the
        // prefix based listing not supported return code.
        if (rc == ReturnCode.Success && subdirName != null && !subdirName.equals("") && !s3c.isNameIndexEnabled()) {
            // A non-empty subdirectory needs name-indexed listing; once the client reports it off,
            // the call fails fast without contacting the service.
            rc = ReturnCode.PrefixBasedListingNotSupported;
        }

        // If the path gives a null subdirectory no listing is made and the array holds only the
        // Success code.
        if (rc == ReturnCode.Success && bucketName != null && subdirName != null) {
            // Reset to InternalError so that failing to get a permit, or an interrupt, is reported
            // instead of the earlier Success.
            rc = ReturnCode.InternalError;

            // Retry up to 100 times to get a listing permit
            while (!permitAcquired && attempts++ < 100) {
                // The semaphore is fetched again on every try, because another thread may have
                // removed the old one from the map; up to 100 tries of 120 seconds each are made.
                listingPermits = getBucketSemaphore(bucketName);
                try {
                    // Wait up to 2 minutes to get a permit
                    permitAcquired = listingPermits.tryAcquire(120, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    rc = handleException(e);
                    break;
                }
            }
            // Everything that follows runs only with a permit held, and the finally block always
            // gives it back.
            if (permitAcquired) {
                try {

                    ListObjectsRequest request = new ListObjectsRequest().withBucketName(bucketName).withMarker(
                            initialMarker).withMaxKeys(LIST_MAX_RESULTS);

                    // The prefix always ends in one "/", so "dir" and "dir/" list the same keys
                    // and a sibling such as "dir2" is not matched.
                    if (subdirName != null && !subdirName.equals("")) {
                        if (subdirName.endsWith("/")) {
                            request.setPrefix(subdirName);
                        } else {
                            request.setPrefix(subdirName + "/");
                        }
                    }

                    try {
                        currentListing = s3c.listObjects(request);
                        cloudStats.incrementListCount();
                    } catch (AmazonServiceException e) {
                        // InvalidArgument here means prefix listing is unsupported; the client
                        // remembers this, so later calls stop at the earlier check without a
                        // request.
                        if (e.getErrorCode().equals("InvalidArgument")) {
                            // we can get invalid argument when trying to list with prefix when it is turned off
                            s3c.setNameIndexEnabled(false);
                            rc = ReturnCode.PrefixBasedListingNotSupported;
                        } else {
                            // Other service errors go to the outer catch, where NoSuchBucket
                            // becomes an empty Success.
                            throw e;
                        }
                    }
                    if (rc != ReturnCode.PrefixBasedListingNotSupported) {
                        rc = ReturnCode.Success;
                    }
                } catch (AmazonServiceException e) {
                    if (e.getErrorCode().equals("NoSuchBucket")) {
                        Log.trace(this, METHOD, "The bucket does not exist, returning empty list.");
                        // A missing bucket yields an empty list with Success instead of an error.
                        rc = ReturnCode.Success;
                    } else {
                        rc = handleException(e);
                    }
                } catch (AmazonClientException e) {
                    rc = handleException(e);
                } finally {
                    // release the permit to do another listing
                    listingPermits.release();
                    // Taking all permits at once succeeds only when no other listing holds one,
                    // which marks this as the last active lister of the bucket.
                    if (permitAcquired) {
                        try {
                            // Try to acquire all listing permits, if we do it means that this is the last
                            // listing for this bucket and if so remove the semaphore from the table
                            if (listingPermits.tryAcquire(MAX_LISTING_PERMITS_AVAILABLE, 0, TimeUnit.SECONDS)) {
                                LISTING_SEMAPHORES.remove(bucketName);
                                // a thread that fetched this semaphore before its removal may still acquire it
                                listingPermits.release(MAX_LISTING_PERMITS_AVAILABLE);
                            }
                        } catch (InterruptedException e) {
                        } catch (Exception e) {
                            rc = handleException(e);
                        }
                    }
                }
            }
        }

        if (rc == ReturnCode.Success && currentListing != null) {
            // A non-null marker means more keys remain; it is returned so the caller can ask for
            // the next page.
            marker = currentListing.getNextMarker();

            for (S3ObjectSummary objectSummary : currentListing.getObjectSummaries()) {
                String keyName = objectSummary.getKey();

                // Remove the subdirectory from the name
                if (subdirName != null && !subdirName.equals("")) {
                    // Only the part after the last "/" is kept: "backup/2x/obj17" becomes "obj17".
                    keyName = keyName.substring(keyName.lastIndexOf('/') + 1);
                }

                // Don't add any names that are over 100 characters long
                if (keyName != null && keyName.length() <= 100)
                    objectList.add(keyName);
            }

            // Example result: three names and a marker give [n1, n2, n3, marker, code of
            // MoreResults]; with no marker the code stays Success.
            if (marker != null) {
                rc = ReturnCode.MoreResults;
                // The marker is passed back as part of the list
                objectList.add(marker);
            }
        }

        // Always add what return code we are on to the last slot in the array
        objectList.add("" + rc.getValue());

        // Convert ArrayList<String> back to String[]
        return objectList.toArray(new String[objectList.size()]);
    }

    @Override
    public ListingResult listObjects(String bucketName, String prefix, String delimiter, String startAfter,
                                     String marker, int maxKeys) {
        return listObjects(s3client, bucketName,prefix,delimiter,startAfter,marker,maxKeys);
    }
    
    /**
     * Wraps a single ListObjectsV2 call; marker is used as the continuation token, and
     * AmazonClientException also covers service errors, so every SDK failure becomes a return
     * code.
     */
    public ListingResult listObjects(S3Client s3c, String bucketName, String prefix, String delimiter, String startAfter, String marker, int maxKeys) {
        
        ListObjectsV2Request request = new ListObjectsV2Request()
                .withBucketName(bucketName)
                .withPrefix(prefix)
                .withDelimiter(delimiter)
                .withStartAfter(startAfter)
                .withContinuationToken(marker)
                .withMaxKeys(maxKeys);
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
     * Tracks transfer progress for the polling loops in doFileUpload and doFileDownload: it
     * records when the last event arrived, counts completed parts and logs percentages.
     */
    private static class FileTransferProgressListener implements S3ProgressListener {

        /**
         * Volatile because the polling thread sets it after starting the transfer while SDK
         * threads read it inside progressChanged; events before it is set are still timed but not
         * logged.
         */
        private volatile TransferProgress progress = null;
        private final String key;
        private int parts = 0;
        /**
         * Starts at construction time, so the stall timer runs from the start even if no event
         * ever arrives.
         */
        private long lastProgressTimestamp = System.currentTimeMillis();

        public FileTransferProgressListener(String key) {
            this.key = key;
        }
        
        public void setTransferProgressObject(Transfer transfer) {
            this.progress = transfer.getProgress();
        }
        
        @Override
        public void progressChanged(ProgressEvent event) {
            // Remember when the last progress event arrived
            lastProgressTimestamp = System.currentTimeMillis();
            
            // Any event, transfer-related or not, refreshes the timestamp; only transfer events
            // are logged or counted.
            if (event.getEventType().isTransferEvent()) {
                if (progress != null) {
                    long total = progress.getTotalBytesToTransfer();
                    long transferred = progress.getBytesTransferred();
                    // Example: 52428800 of 209715200 bytes gives 25 percent; when the total is 0
                    // the division yields NaN, which the int cast turns into 0.
                    int percent = (int) (((double) transferred / (double) total) * 100.0);
                    Log.trace(this, "progressChanged", "%s: Progress %d of %d (%d%%); Event: %s",
                              key, transferred, total, percent, event.getEventType());
                }
                // Counts completed parts so doFileUpload can record one PUT per part plus the
                // completion request.
                if (event.getEventType() == ProgressEventType.TRANSFER_PART_COMPLETED_EVENT) {
                    parts++;
                }
            }
        }
        
        /**
         * Example: last event at 1000 ms, limit 600000 ms, now 500000 ms gives true; at 700000 ms
         * it gives false and the caller gives up on the transfer.
         */
        public boolean isProgressBeingMade(long time) {
            // If the last progress message received was within the given time, return that more progress was made
            // otherwise no more progress was made in the time given or more.
            if ((lastProgressTimestamp + time) > System.currentTimeMillis()) {
                return true;
            }
            return false;
        }
        
        public int getPartCount() {
            return parts;
        }

        /**
         * Persisting transfers for later resume is not used, so this callback ignores the event.
         */
        @Override
        public void onPersistableTransfer(PersistableTransfer persistableTransfer) {
            ///DO NOTHING
        }
        
    }

    @Override
    public UploadResult uploadFile(String cloudPath, String key, String filename, long length, long ctlAddress, int storageClass, int lockDurationInDays) {
        // Always allows one retry and passes the native control address through for cancel checks.
        return uploadFile(s3client, cloudPath, key, filename, length, 1, ctlAddress, storageClass, lockDurationInDays);
    }
    
    /**
     * Parses the path and hands over to doFileUpload, which picks between a multipart transfer and
     * a single put.
     */
    public UploadResult uploadFile(S3Client s3c, String cloudPath, String key, String filename, long length, int retriesAllowed, long ctlAddress, int storageClass, int lockDurationInDays) {
        UploadResult result = new UploadResult(ReturnCode.InternalError);
        try {
            S3CloudPath cp = new S3CloudPath(cloudPath);
            result = doFileUpload(s3c, cp.getBucketName(), cp.getFullKey(key), filename, length, ctlAddress, storageClass, lockDurationInDays);
        } catch (InvalidCloudPathException e) {
            result.setReturnCode(handleException(e));
        }
        
        return result;
    }
    
    @Override
    public ReturnCode downloadFile(String cloudPath, String key, String filename, boolean multi) {
        return downloadFile(s3client, cloudPath, key, filename, multi);
    }
    
    public ReturnCode downloadFile(S3Client s3c, String cloudPath, String key, String filename, boolean multi) {        
        ReturnCode rc = ReturnCode.InternalError;
        try {
            S3CloudPath cp = new S3CloudPath(cloudPath);
            // multi chooses between the SDK's multi-threaded ranged download and a single
            // whole-object GET.
            rc = doFileDownload(s3c, cp.getBucketName(), cp.getFullKey(key), filename, multi);
        } catch (InvalidCloudPathException e) {
            rc = handleException(e);
        }
        return rc;
    }

    /**
     * Pause for the configured number of seconds before retrying after a failure.
     * 
     * @param key
     * @param attempts
     * @throws InterruptedException
     */
    protected void retryDelay(String key, int attempts) throws InterruptedException {
        // Sleeps first and logs after; for example CloudRetryAfterFailure set to 30 sleeps 30000
        // ms, and an interrupt ends the sleep by throwing to the caller.
        final String METHOD = "retryDelay";
        
        int delayInSeconds = DSMSystem.getIntOption("CloudRetryAfterFailure",
        		                                    DEFAULT_RETRY_DELAY_IN_SECONDS);
        
        Thread.sleep(delayInSeconds * 1000);

        Log.ffdc(this, METHOD, "Retrying " + key + "; attempts = " + attempts + "; delay = " + delayInSeconds + " seconds");
    }
    
    private boolean isUploadCanceled(long ctlAddress) {
        // An address of 0 means no native control block exists, so the upload cannot be cancelled
        // from outside.
        if (ctlAddress == 0) {
            // nothing to cancel
            return false;
        }
        
        return Natives.tsmNativeIsUploadCanceled(ctlAddress);
    }
    
    /**
     * Upload the file to an AWS S3 object
     * 
     * @param bucket
     * @param key
     * @param filename
     * @param length
     * @return
     */
    private UploadResult doFileUpload(final S3Client s3c, final String bucket, final String key, final String filename, final long length, long ctlAddress, int storageClass, int lockDurationInDays) {

        // Uploads a local file either as a polled multipart transfer or as a single put, tracks
        // concurrent uploads, and turns a cancel, stall or failure into a return code.
        final String METHOD = "doFileUpload";
       

        UploadResult result = new UploadResult(ReturnCode.InternalError);
        int maxParallelUploads = DSMSystem.getIntOption("CloudParallelPartUploads",
                DEFAULT_PARALLEL_PART_UPLOADS);
        int maxWaitTime = DSMSystem.getIntOption("CloudUploadMaxWaitTime",
                DEFAULT_MAX_WAIT_TIME_MS);
        
        FileTransferProgressListener listener = new FileTransferProgressListener(key);
        
        String sc = null;
        boolean tryStreamUpload = false;

        // Every call increments the shared counter and the finally block decrements it; for
        // example with the default of 5, a sixth upload running at once sees 6 and falls back to a
        // single put.
        try {
            // if the number of running uploads is > max then use a regular PUT instead of a multi-part upload
            boolean useParallelUploads = concurrentUploadCount.incrementAndGet() <= maxParallelUploads;
            if (isStorageClassCapable()) {
                sc = CloudStorageClass.getS3CloudStorageClassBySPValue(storageClass);
            }    
            // Multipart is used only when the file is larger than the client's part size and the
            // parallel limit allows it.
            if (useParallelUploads && length > s3c.getPartSize()) {
                try {
                    // The listener is passed to the SDK and only afterwards linked to the Upload
                    // for progress logging, since the Upload object does not exist before this
                    // call returns.
                    Upload upload = s3c.upload(bucket, key, filename, length, listener, cloudStats, useParallelUploads, sc, lockDurationInDays);
                    listener.setTransferProgressObject(upload);
                    Log.trace(this, METHOD, upload.getDescription());

                    boolean cancel = false;
                    // The loop polls once a second and stops when the transfer ends, the native
                    // side asks to cancel, or no progress event arrives within maxWaitTime.
                    while (!upload.isDone() && !cancel) {
                        Thread.sleep(1000);
                        if (isUploadCanceled(ctlAddress) || !listener.isProgressBeingMade(maxWaitTime)) {
                            // Stop waiting for the transfer to finish
                            cancel = true;
                        }
                    }
                    com.amazonaws.services.s3.transfer.model.UploadResult awsResult = null;
                    if (upload.isDone()) {
                        // waitForUploadResult returns at once here because the upload is done, and
                        // rethrows any transfer failure as an SDK exception handled below.
                        awsResult = upload.waitForUploadResult();
                        long bytesUploaded = upload.getProgress().getBytesTransferred();
                        if (length != bytesUploaded) {
                            Log.trace(this, METHOD, "Expected to transfer %d bytes; transferred %d bytes.", length,
                                    bytesUploaded);
                        }

                        Log.trace(this, METHOD, "%s complete; parts %d, bytes %d", key, listener.getPartCount(),
                                bytesUploaded);
                        // One PUT per completed part plus one for the completion request; for
                        // example 4 parts count 5 PUTs and one POST for the initiation.
                        cloudStats.incrementPutCount(listener.getPartCount() + 1); // +1 for completion put
                        cloudStats.incrementPostCount();
                        cloudStats.addBytesSent(bytesUploaded);

                        // When the result names the expected bucket and key, version and lock
                        // details are read back with a HEAD request.
                        if ( awsResult.getBucketName().equals(bucket) && awsResult.getKey().equals(key)) {
                            
                            // here we know for sure that the upload worked, AWS is now the source of truth for the etag, versionID, etc
                            String versionID = awsResult.getVersionId();
                            ObjectMetadata meta = s3c.getObjectMetadata(bucket, key, versionID);
                            Date d = meta.getObjectLockRetainUntilDate();
                            String dateStr = "";
                            if (d != null) {
                                dateStr = d.toString();
                            }
                            String mode = meta.getObjectLockMode();
                            String status = meta.getObjectLockLegalHoldStatus();
                            Log.trace(this, METHOD, "%s %s %s", dateStr, mode, status);
                                                        
                            result = new UploadResult(ReturnCode.Success, bytesUploaded, awsResult);
                            result.setLockInformation(versionID, d, mode, status);
                        } else {
                            Log.ffdc(this, METHOD, "AWS result had bucket name " + awsResult.getBucketName() +
                                    " key " + awsResult.getKey() + ", not " + bucket +
                                    " key " + key + ".");
                            // If the names differ, the given bucket and key are reported with the
                            // service's eTag and no lock information.
                            result = new UploadResult(ReturnCode.Success, key, bytesUploaded, awsResult.getETag(), bucket);
                        }
                    } else {
                        // Abort stops the transfer, and the CanceledException is caught below and
                        // mapped to a return code.
                        if (cancel) {
                            // stop the upload and pass a cancel exception back to the controller
                            upload.abort();
                            throw new CanceledException();
                        } else {
                            // Unexpected - no error, not done, not cancelled
                            Log.ffdc(this, METHOD, "Upload not done and not canceled. " + key);
                        }
                    }
                } catch (AmazonClientException ace) {
                    // A ResetException cause means the file stream could not be rewound for a
                    // retry; the whole object is then sent again with a single put.
                    if (ace.getCause() instanceof ResetException) {
                        // upload failed because of a reset condition, try to do a whole object put instead
                        Log.ffdc(this, METHOD, "ResetException occured, trying whole object upload for " + key);
                        tryStreamUpload = true;
                    } else {
                        // whatever this is, let the catch below handle gracefully
                        throw ace;
                    }
                }
            } else {
                // file is too small or we didn't want to use multi-upload then try to do a whole object put
                tryStreamUpload = true;
            }

            if (tryStreamUpload) {
                // Single put
                Log.trace(this, METHOD, "single put for %s", key);
                // The stream is limited to length bytes, matching the Content-Length that
                // writeObjectFromStream declares.
                InputStream input = new LimitedResetableFileInputStream(new FileInputStream(filename), length, false);
                result = writeObjectFromStream(s3c, bucket, key, input, length, storageClass, lockDurationInDays, ChronoUnit.DAYS);
            }
        } catch (FileNotFoundException fnfe) {
            Log.exception(this, "upload", fnfe);
            // A missing file is wrapped in an AmazonClientException, so handleException maps it to
            // NotConnected.
            result.setReturnCode(handleException(new AmazonClientException("File not found", fnfe)));
        } catch (AmazonClientException | InterruptedException | CanceledException e) {
            result.setReturnCode(handleException(e));
            cloudStats.incrementDeleteCount(listener.getPartCount() + 1); // +1 for completion delete (if it existed it would
                                                                          // of had a delete)
        } finally {
            // Runs on every path, so an exception cannot leave the shared upload count too high.
            concurrentUploadCount.decrementAndGet();
        }

        return result;
    }

    /**
     * Download a file from the cloud to the input filename. If multi is true a multi-thread, ranged read is used.
     * 
     * @param bucket
     * @param key
     * @param filename
     * @param multi
     * @return
     */
    private ReturnCode doFileDownload(S3Client s3c, String bucket, String key, String filename, boolean multi) {
        // Multi-threaded mode polls a Download with a stall check; single mode GETs the whole
        // object straight into the file.
        final String METHOD = "doFileDownload";


        ReturnCode rc = ReturnCode.InternalError;

        if (multi) {
            // multi-threaded ranged read
            int maxWaitTime = DSMSystem.getIntOption("CloudUploadMaxWaitTime",
                    DEFAULT_MAX_WAIT_TIME_MS);
            // The stall limit reuses the upload option CloudUploadMaxWaitTime.
            FileTransferProgressListener listener = new FileTransferProgressListener(key);
            try {
                Download download = s3c.download(bucket, key, filename, listener);
                listener.setTransferProgressObject(download);
                Log.trace(this, METHOD, download.getDescription());

                while (!download.isDone()) {
                    Thread.sleep(1000);
                    // isDone is checked again so a transfer that finished during the sleep is not
                    // aborted.
                    if (!listener.isProgressBeingMade(maxWaitTime) && !download.isDone()) {
                        // Stop waiting for the transfer to finish
                        // Stop the download and pass a cancel exception back to the controller
                        download.abort();
                        throw new CanceledException();
                    }
                }
                // Only Completed gives Success; Canceled and Failed have their own codes, and any
                // other state leaves InternalError.
                Transfer.TransferState state = download.getState();
                if (state == Transfer.TransferState.Completed) {
                    rc = ReturnCode.Success;
                    Log.trace(this, METHOD, "Read object (multi-thread) " + key + ", length "
                            + download.getProgress().getBytesTransferred());
                    long totalBytes = download.getProgress().getBytesTransferred();
                    // The GET count is estimated from the part size: 262144000 bytes with a
                    // 104857600-byte part size gives 2 + 1 = 3 requests.
                    long count = (totalBytes / minPartSize) + 1;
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
            // single-threaded, whole object read
            GetObjectRequest getRequest = new GetObjectRequest(bucket, key);
            File file = new File(filename);
            try {
                // The SDK writes straight to the file; a null metadata result leaves the return
                // code at InternalError.
                ObjectMetadata metadata = s3c.getObject(getRequest, file);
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
     * Double-checked lookup: the unlocked get serves the common case, and the second get under the
     * lock stops two threads from each installing a semaphore for the same bucket.
     */
    private Semaphore getBucketSemaphore(String bucketName) {
        // Get a listing permit for this bucket
        Semaphore listingPermits = LISTING_SEMAPHORES.get(bucketName);
        if (listingPermits == null) {
            synchronized (SEMAPHORE_CREATE_LOCK) {
                listingPermits = LISTING_SEMAPHORES.get(bucketName);
                if (listingPermits == null) {
                    // A fair semaphore hands permits to waiting listers in arrival order.
                    listingPermits = new Semaphore(MAX_LISTING_PERMITS_AVAILABLE, true);
                    LISTING_SEMAPHORES.put(bucketName, listingPermits);
                }
            }
        }
        return listingPermits;
    }

    /**
     * Handle an error thrown by the API.
     * 
     * @param e
     * @return the ReturnCode matching the error.
     */
    private ReturnCode handleException(Exception e) {
        // Maps any exception to a ReturnCode: service errors by message or HTTP status, client
        // errors to stream-reset or not-connected, and everything else through the superclass.
        final String METHOD = "handleException";

        Log.exception(this, METHOD, e);
        if (e instanceof AmazonServiceException) {
            AmazonServiceException ase = (AmazonServiceException) e;
            int httpStatus = ase.getStatusCode();
            // Print debugging information for AmazonServiceException

            Log.ffdc(this, METHOD, ase.getClass().getName() + " " + ase.getMessage() + " HTTP Status Code: "
                    + httpStatus);

            if (ase.getRawResponseContent() != null && !ase.getRawResponseContent().isEmpty()) {
                Log.ffdc(this, METHOD, ase.getRawResponseContent());
            }

            // These specific message checks run before the HTTP status, so they win over the
            // generic mapping.
            if (isVaultTemplateError(ase)) {
                return ReturnCode.NoCloudContainerTemplate;
            } else if (isInvalidTierError(ase)) {
                return ReturnCode.CloudInvalidStageTier;
            }

            // Statuses 400 to 599 and 301 map directly, for example 503 to the code
            // lookupHTTPStatus(503) returns; any other status, such as 302, becomes HTTP_Unknown.
            if ((httpStatus >= 400 && httpStatus < 600) || (httpStatus == ReturnCode.HTTP_MovedPermanently.getValue())) { // permanent bucket redirect
                // The server rejects requests when the local clock is out of sync with the server clock.
                if (httpStatus == ReturnCode.HTTP_Forbidden.getValue()
                        && "RequestTimeTooSkewed".equalsIgnoreCase(ase.getErrorCode())) {
                    Log.writeMsg(Message.LOCAL_TIME_NOT_IN_SYNC_HTTP403, new String[] { this.endpoint });
                    return ReturnCode.HTTP_Forbidden;
                }

                return ReturnCode.lookupHTTPStatus(httpStatus);
            }
            return ReturnCode.HTTP_Unknown;
        } else if (e instanceof AmazonClientException) {
            AmazonClientException ace = (AmazonClientException) e;
            Log.ffdc(this, METHOD, ace.getClass().getName() + " " + ace.getMessage());

            if (ace instanceof ResetException) {
                // ResetException is an AmazonClientException, so it has to be tested here before
                // the generic NotConnected.
                return ReturnCode.CloudStreamResetException;
            }

            if (e.getCause() instanceof IllegalStateException) {
                // Surface this to the caller so it closes the connection
                Log.trace(this, METHOD, "re-throwing the IllegalStateException");
                // Unlike every other case this throws, so any caller of handleException can end
                // with an IllegalStateException instead of a return code.
                throw (IllegalStateException) e.getCause();
            }

            return ReturnCode.NotConnected;
        }
        // Non-SDK exceptions such as InvalidCloudPathException, InterruptedException and
        // IOException are mapped by the superclass.
        return super.handleGeneralException(e, "ProviderS3");
    }

    private Boolean isVaultTemplateError(AmazonServiceException e) {
        // Matches the whole error message exactly, so a change in wording means the error falls
        // through to the HTTP status mapping.
        return ("A provisioning code must be provided".equals(e.getErrorMessage())) || ("The provided provisioning code is not accessible from this device".equals(e.getErrorMessage()));
    }

    private Boolean isInvalidTierError(AmazonServiceException e) {
        // Either the exact message or the InvalidTier error code marks a restore tier the storage
        // class does not support.
        return ("Retrieval option is not supported by this storage class.".equals(e.getErrorMessage())) || ("InvalidTier".equals(e.getErrorCode()));
    }

    private void detectAndSetObjectStorageType(ObjectMetadata objMetadata) {
        final String METHOD = "detectAndSetObjectStorageType";
        Map<String, Object> rawMeta = objMetadata.getRawMetadata();
        // The header's presence alone sets the vendor; isIBMPublic stays as the constructor set
        // it.
        Object value = rawMeta.get("X-Clv-S3-Version");
        if (value instanceof String) {
            Log.trace(this, METHOD, "X-Clv-S3-Version is set to %s", value);
            // this response header marks the object store as IBM COS
            hardwareType = CloudVendor.S3_IBM_COS;
        }
    }

    @Override
    public CloudVendor getVendorType() {
        return hardwareType;
    }

    @Override
    public UploadResult initiateMultipartObject(String cloudPath, String key, int storageClass, int lockDurationInDays) {
        return initiateMultipartObject(s3client, cloudPath, key, storageClass, lockDurationInDays);
    }

    private boolean isPVRVolType(String key) {
        // True only for keys ending in ".DBV", ".DSS" or ".BFS", compared case-sensitively; null
        // is false.
        if (key == null) {
            return false;
        }
        if (!key.endsWith(".DBV") && !key.endsWith(".DSS") && !key.endsWith(".BFS")) {
            return false;
        }
        return true;
    }

    /**
     * Starts a multipart upload with optional retention and storage class; the upload ID in the
     * result must be passed to writeObjectPart, completeMultipartObject or abortMultipartObject.
     */
    public UploadResult initiateMultipartObject(S3Client s3c, String cloudPath, String key, int storageClass, int lockDurationInDays) {
        final String METHOD = "initiateMultipartObject";

        InitiateMultipartUploadResult results = null;
        ReturnCode rc = ReturnCode.Success;
        UploadResult ur = new UploadResult(ReturnCode.InternalError);
        try {
            S3CloudPath cp = new S3CloudPath(cloudPath);

            // A PVR volume key cannot be written into an AWS bucket with object lock enabled; the
            // result returns at once without starting an upload.
            if (isAWS() && isPVRVolType(key) && s3c.isObjectLockEnabled(cp.getBucketName())) {
                Log.trace(this, METHOD, "ObjectLock is enabled on bucket. Blocking write of %s", cp.getFullKey(key));
                ur.setReturnCode(ReturnCode.CloudObjectLockNotAllowed);
                return ur;
            }
            ObjectMetadata metaData = new ObjectMetadata();
            metaData.setContentType("application/octet-stream");

            InitiateMultipartUploadRequest request;
            request = new InitiateMultipartUploadRequest(cp.getBucketName(), cp.getFullKey(key), metaData);
            // Retention is requested whenever the duration is positive, with the lock mode taken
            // from the bucket.
            if (lockDurationInDays > 0) {
                request.setObjectLockRetainUntilDate(S3Client.calculateLockExpireDate(lockDurationInDays, ChronoUnit.DAYS));
                request.setObjectLockMode(s3c.getLockMode(cp.getBucketName()));
            }
            String sc = CloudStorageClass.getS3CloudStorageClassBySPValue(storageClass);
            if (sc != null && !sc.isEmpty() && isStorageClassCapable()) {
                // As in writeObjectFromStream, an archive class with isIBMPublic only triggers the
                // lifecycle check and is not set on the request.
                if (isIBMPublic && CloudStorageClass.isArchiveTypeStorageClass(storageClass)) {
                    bucketPolicyCheck(s3c, cp.getBucketName(),sc);
                } else {
                    Log.trace(this, METHOD, "setting storage class to %s", sc);
                    request = request.withStorageClass(sc);
                }
            }
            results = s3c.initiateMultipartUpload(request);
            ur = new UploadResult(ReturnCode.Success, results.getKey(), results.getBucketName(), results.getUploadId());
        } catch (InvalidCloudPathException e) {
            // A bad path yields InternalError without logging.
            rc = ReturnCode.InternalError;
        } catch (AmazonServiceException e) {
            if ("NoSuchBucket".equals(e.getErrorCode())) {
                Log.trace(this, METHOD, "The bucket did not exist during MPU init.");
                // NoSuchBucket is reported as HTTP_MovedPermanently, a code that retryable treats
                // as retryable.
                rc = ReturnCode.HTTP_MovedPermanently;
            } else {
                rc = handleException(e);
            }
        } catch (AmazonClientException e) {
            rc = handleException(e);
        }
        // rc overwrites the result's code on every path that reaches here; after a successful
        // initiate rc is still Success.
        ur.setReturnCode(rc);
        return ur;
    }
    
    /**
     * Static cache of lifecycle state keyed by endpoint plus bucket name, shared by all instances
     * so each bucket's rules are fetched at most once per interval.
     */
    private static final Hashtable<String,BucketLifecycle> lifecycle = new Hashtable<String,BucketLifecycle>();
    private static final Object LIFECYCLE_LOCK = new Object();
    
    /**
     * Refreshes a bucket's lifecycle rules at most once every ten minutes, lets a single thread do
     * the fetch, and warns (throttled) when no enabled rule moves objects into the requested
     * storage class.
     */
    private void bucketPolicyCheck(final S3Client s3c, final String bucketname, String storageClass) {
        final String METHOD = "bucketPolicyCheck";
        // 1000 * 60 * 10 = 600000 ms, the refresh interval for rules and also the minimum gap
        // between repeated warnings.
        final long CHECK_INTERVAL = 1000*60*10;
        String mapID = this.getIdentifier() + bucketname;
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
        // Checked first without a lock to keep the common path cheap, then again under
        // checkingLock so only one thread sets checkRunning and fetches.
        if (bl.notChecked() || bl.lastcheck + CHECK_INTERVAL < System.currentTimeMillis()) {
            // There is a time when we have not checked for the policy of this bucket or it has expired.
            // If another thread has not been through with this bucket check start one now
            boolean runCheck = false;
            synchronized (bl.checkingLock) {
                if (bl.notChecked() || bl.lastcheck + CHECK_INTERVAL < System.currentTimeMillis()) {
                    if (!bl.checkRunning) {
                        bl.checkRunning = true;
                        runCheck = true;
                    }
                }
            }
            if (runCheck) {
                try {
                    BucketLifecycleConfiguration config = s3c.getBucketLifecycleConfiguration(bucketname);
                    // A null configuration leaves rules as they were, so a bucket never given
                    // rules keeps null.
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
                    // Fetch errors are only logged; lastcheck is still updated in finally, so the
                    // next fetch waits a full interval.
                    this.handleException(e);
                } finally {
                    synchronized (bl.checkingLock) {
                        bl.lastcheck = System.currentTimeMillis();
                        bl.checkRunning = false;                            
                        // notifyAll wakes threads waiting below for the first check to finish.
                        bl.checkingLock.notifyAll();
                    }
                }
            }
            // If the bucket has never been checked, wait for the running check to finish
            if (bl.notChecked()) {
                synchronized (bl.checkingLock) {
                    while(bl.checkRunning) {
                        Log.trace(this, METHOD, "Waiting for another thread to do the bucketPolicyCheck");
                        try {
                            // Only threads seeing a bucket never checked before wait, in 2-second
                            // steps until checkRunning clears; an interrupt is logged and the wait
                            // goes on.
                            bl.checkingLock.wait(1000 * 2);
                        } catch (InterruptedException e) {
                            Log.ffdc(this, METHOD, "InterruptedException waiting for bucketPolicyCheck", e);
                        }
                    }
                }
            }
        } 
        
        // The compliance check runs on every call, using whatever rules are cached, even when no
        // fetch happened in this call.
        if (!bl.complies(storageClass)) {
            Log.trace(this, METHOD, "Storage class not in compliance with bucket settings");
            synchronized (bl.checkingLock) {
                // The message is written at most once per interval per bucket, and the time check
                // and update share checkingLock so two threads cannot both write it.
                if ((bl.lastMessageOutput + CHECK_INTERVAL) < System.currentTimeMillis()) {
                    bl.lastMessageOutput = System.currentTimeMillis();
                    Log.writeMsg(Message.CLOUD_ARCHIVE_STORAGE_CLASS_INCORRECT, new String [] {bucketname});
                }
            }            
        }
        
    }
    
    /**
     * Per-bucket cache entry; lastcheck of 0 means the rules were never fetched, and checkRunning
     * marks a fetch in progress.
     */
    private class BucketLifecycle {
        private long lastcheck = 0;
        private Object checkingLock = new Object();
        private boolean checkRunning = false;
        private long lastMessageOutput = 0;
        List<BucketLifecycleConfiguration.Rule> rules = null;
        
        boolean notChecked() {
           return lastcheck == 0;
        }
        
        /**
         * Returns true when any enabled rule has a transition to the named class; with no rules
         * only a null or empty class complies, and with rules but no match the result is false.
         */
        boolean complies(String storageclass) {
            final String METHOD = "complies";
            if (rules != null) {
                for (BucketLifecycleConfiguration.Rule rule : rules) {
                    Log.trace(this, METHOD, "rule: id %s status %s", rule.getId(), rule.getStatus());
                    for (BucketLifecycleConfiguration.Transition t : rule.getTransitions()) {
                        Log.trace(this, METHOD, "\t transition: %s days %d", t.getStorageClassAsString(), t.getDays());
                        if (t.getStorageClassAsString().equals(storageclass) && this.isRuleEnabled(rule)) {
                            Log.trace(this, METHOD, "Complies");
                            return true;
                        }
                    }
                }
            } else {
                if (storageclass == null || storageclass.isEmpty()) {
                    // if there are no rules and we want to write default then it needs to be ok
                    return true;
                }
            }
            return false;
        }
        
        private boolean isRuleEnabled(BucketLifecycleConfiguration.Rule rule) {
            // The status is compared ignoring case, so "enabled" and "ENABLED" both count.
            return rule.getStatus().equalsIgnoreCase("Enabled");
        }
    }

    @Override
    public UploadResult writeObjectPart(String cloudPath, String key, String uploadId, ByteBuffer buffer, int partNumber) {
        return writeObjectPart(s3client, cloudPath, key, uploadId, buffer, partNumber);
    }
    
    /**
     * Uploads one part of a multipart upload from a buffer; the eTag in the result must be kept in
     * part order for completeMultipartObject.
     */
    public UploadResult writeObjectPart(S3Client s3c, String cloudPath, String key, String uploadId, ByteBuffer buffer, int partNumber) {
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

            // Rewinding sends the whole buffer from position 0 to its limit as the part.
            buffer.rewind();
            long length = buffer.remaining();
            InputStream stream = new ByteBufferInputStream(buffer);

            try {
                // As for whole objects, an MD5 failure only drops the digest and the part is still
                // sent.
                String md5 = ByteBufferInputStream.preCalcMD5Base64(stream);
                request.setMd5Digest(md5);
            } catch (Exception ioe) {
                // Skip setting MD5 if we have a problem calculating it
                Log.ffdc(this, METHOD, "Problem calculating MD5", ioe);
            }

            request.setInputStream(stream);
            request.setPartSize(length);
            try {
                results = s3c.uploadPart(request);
                // Success is only reported when the service returns a part eTag; otherwise the
                // result keeps InternalError.
                if (results.getPartETag() != null) {
                    ur = new UploadResult(ReturnCode.Success, request.getKey(), request.getPartSize(), results.getETag(), request.getBucketName());
                }
            } catch (AmazonServiceException e) {
                // NoSuchKey, as in writeObjectFromStream, is reported as
                // ContainerNotFoundException.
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
    public UploadResult completeMultipartObject(String cloudPath, String key, String uploadId, ArrayList<String> eTag, int storageClass, int lockDuration) {
        return completeMultipartObject(s3client, cloudPath, key, uploadId, eTag, storageClass, lockDuration);
    }
    
    /**
     * Completes a multipart upload from eTags listed in part order, retrying once after an
     * InvalidPart error if the parts stored in the cloud agree with the given eTags.
     */
    public UploadResult completeMultipartObject(S3Client s3c, String cloudPath, String key, String uploadId, ArrayList<String> eTag, int storageClass, int lockDuration) {
        final String METHOD = "completeMultipartObject";

        CompleteMultipartUploadResult compResult;
        UploadResult result = new UploadResult(ReturnCode.InternalError);
        List<PartETag> partETag = new ArrayList<PartETag>();

        // Try, try again
        boolean retry = true;
        int tries = 0;
        // At most two completion attempts: the loop ends once retry is false or tries reaches
        // numTries.
        int numTries = 2;
        int delayInSeconds = 2;

        // Try to complete the upload. If it fails with InvalidPart and the parts listed in the cloud
        // match the given eTags, try once more.
        while (retry && (tries < numTries)) {
            try {
                S3CloudPath cp = new S3CloudPath(cloudPath);
                // Part numbers are assigned from 1 in list order, so eTag.get(0) must belong to
                // part 1.
                int partNumber = 1;
                retry = false;
                tries++;
                // The list is rebuilt on each attempt so a retry does not carry the first
                // attempt's entries.
                partETag.clear();
                for (String s : eTag) {
                    partETag.add(new PartETag(partNumber, s));
                    partNumber++;
                }
                CompleteMultipartUploadRequest request = new CompleteMultipartUploadRequest(cp.getBucketName(),
                        cp.getFullKey(key), uploadId, partETag);
                compResult = s3c.completeMultipartUpload(request);

                String versionID = compResult.getVersionId();
                ObjectMetadata meta = s3c.getObjectMetadata(cp.getBucketName(), cp.getFullKey(key), versionID);
                Date d = meta.getObjectLockRetainUntilDate();
                String dateStr = "";
                if (d != null) {
                    dateStr = d.toString();
                }
                String mode = meta.getObjectLockMode();
                String status = meta.getObjectLockLegalHoldStatus();
                Log.trace(this, METHOD, "lock: %s mode: %s legal: %s", dateStr, mode, status);
                
                // The size is reported as 0 because the object's length is not read back here.
                result = new UploadResult(ReturnCode.Success, cp.getFullKey(key), 0, compResult.getETag(), cp.getBucketName());
                result.setLockInformation(versionID, d, mode, status);
            } catch (InvalidCloudPathException e) {
                result.setReturnCode(ReturnCode.InternalError);
            } catch (AmazonServiceException e) {
                // After InvalidPart the method waits 2 seconds and lists the stored parts; a retry
                // is made only if every listed part has a matching given eTag.
                if (e.getErrorCode().equals("InvalidPart")) {
                    int partNumber = 1;
                    if (Log.isJavaTraceOn()) {
                        for (String s : eTag) {
                            Log.trace(this, METHOD,
                                    "Upload " + uploadId + " failed: given etag for part " + partNumber++ + " was " + s);
                        }
                    }
                    try {
                        Thread.sleep(delayInSeconds * 1000);
                        S3CloudPath cp = new S3CloudPath(cloudPath);
                        ListPartsRequest request = new ListPartsRequest(cp.getBucketName(), cp.getFullKey(key),
                                uploadId);
                        PartListing listing = s3c.listParts(request);
                        List<PartSummary> parts = listing.getParts();
                        // retry starts true and any mismatch clears it; given eTags for parts the
                        // listing lacks do not block a retry.
                        retry = true;
                        for (PartSummary part : parts) {
                            Log.trace(this, METHOD,
                                    "Upload " + uploadId + " failed: expected etag for part " + part.getPartNumber()
                                            + " was " + part.getETag());

                            // Do not retry when a listed part is missing from the eTag list or doesn't match it
                            if (part.getPartNumber() > eTag.size()) {
                                Log.ffdc(this, METHOD, "Part " + part.getPartNumber() + " eTag: " + part.getETag()
                                        + "; doesn't exist in eTag list.");
                                retry = false;
                            } else if (!part.getETag().equals(eTag.get(part.getPartNumber() - 1))) {
                                Log.ffdc(this, METHOD, "Part " + part.getPartNumber() + " eTag: " + part.getETag()
                                        + "; doesn't match given eTag: " + eTag.get(part.getPartNumber() - 1));
                                retry = false;
                            }
                        }

                        Log.trace(this, METHOD, "Retry: " + retry);
                        if (retry && (tries >= numTries)) {
                            Log.ffdc(this, METHOD, "Retrying completeMultipartUpload of " + uploadId + " failed.");
                        }
                    } catch (Exception e2) {
                        // If listing parts fails, retry keeps whatever value it had reached, so a
                        // retry may still follow.
                        Log.trace(this, METHOD, "Exception trying to list parts: " + e2);
                    }

                    // Example: a first-try InvalidPart with matching parts leaves tries at 1, so
                    // the loop runs again; a second InvalidPart with tries at 2 falls through to
                    // handleException.
                    if (retry && (tries < numTries)) {
                        continue;
                    }
                }
                result.setReturnCode(handleException(e));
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
     * Abort frees the parts already uploaded under this ID; a bad path yields InternalError
     * without logging.
     */
    public ReturnCode abortMultipartObject(S3Client s3c, String cloudPath, String key, String uploadId) {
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
    
    public ReturnCode updateStorageClass(S3Client s3c, String cloudPath, String key, int storageClass) {
        final String METHOD = "updateStorageClass";

        ReturnCode rc = ReturnCode.InternalError;
        try {
            S3CloudPath cp = new S3CloudPath(cloudPath);
            // The class is changed by copying the object onto its own key with a new class;
            // storageClass must be a valid index into the SDK StorageClass enum values.
            CopyObjectRequest cor = new CopyObjectRequest(cp.getBucketName(), cp.getFullKey(key), cp.getBucketName(),
                    cp.getFullKey(key)).withStorageClass(StorageClass.values()[storageClass]);
            s3c.copyObject(cor);
            rc = ReturnCode.Success;
        } catch (InvalidCloudPathException e) {
            // A bad path is logged and rc stays InternalError.
            Log.ffdc(this, METHOD, "Invalid cloud path = " + cloudPath + " key = " + key + ".");
        } catch (AmazonClientException e) {
            rc = handleException(e);
        }
        return rc;
    }

    @Override 
    public UploadResult extendObjectLock(String bucketWithFullKey, String versionId,  int lockDurationInDays) {
        return extendObjectLock(s3client, bucketWithFullKey, versionId, lockDurationInDays);
    }
        
    /**
     * Extend the lock of an object version to the current date plus the passed in number of days.
     * @param bucketWithFullKey the fully qualified key of the object we want to extend the lock on
     * @param versionId version of the object in cloud (from initial upload or copy)
     * @param lockDurationInDays number of days to lock beyond today
     * @return the result with the lock information of the object version
     * 
     */
    
    public UploadResult extendObjectLock(S3Client s3c, String bucketWithFullKey, String versionId,  int lockDurationInDays) {
        // Keeps the version's current lock mode and moves its retain-until date to now plus the
        // given days, reading metadata before and after.
        final String METHOD = "extendObjectLock"; 
        UploadResult result = new UploadResult(ReturnCode.InternalError);
       
        // Durations below one day return InternalError without contacting the service.
        if (lockDurationInDays < 1) {
            Log.ffdc(this, METHOD, "lockDurationInDays less than 1 not allowed, was " + lockDurationInDays);
            return result;
        }
        try {
            // The argument holds the bucket and full key in one string, so it is split with S3Key
            // rather than S3CloudPath.
            S3Key cp = S3Key.buildFromBucketWithFullKey(bucketWithFullKey);
            
            String bucket = cp.getBucket();
            String realKey = cp.getFullKey();
            
            Date retainUntilDate = S3Client.calculateLockExpireDate(lockDurationInDays, ChronoUnit.DAYS);
            Log.trace(this, METHOD, "bucket=%s, key=%s, version=%s, date=%s", bucket, realKey, versionId, retainUntilDate);

            // The HEAD reads the existing mode so the retention request keeps it unchanged.
            ObjectMetadata meta = s3c.getObjectMetadata(bucket, realKey, versionId);
            cloudStats.incrementHeadCount();
            String mode = meta.getObjectLockMode();
            Log.trace(this, METHOD, "original mode: %s", mode);
            SetObjectRetentionRequest request = new SetObjectRetentionRequest().withBucketName(bucket).withKey(realKey).withVersionId(versionId);
            ObjectLockRetention retention = new ObjectLockRetention();
            retention.setRetainUntilDate(retainUntilDate);
            retention.setMode(mode);
            request.setRetention(retention);

            s3c.extendObjectLock(request);
            cloudStats.incrementPutCount();

            meta = s3c.getObjectMetadata(bucket, realKey, versionId);
            cloudStats.incrementHeadCount();
            Date d = meta.getObjectLockRetainUntilDate();
            String dateStr = "";
            if (d != null) {
                dateStr = d.toString();
            }
            mode = meta.getObjectLockMode();
            String status = meta.getObjectLockLegalHoldStatus();

            Log.trace(this, METHOD, "%s %s %s", dateStr, mode, status);
            result = new UploadResult(ReturnCode.Success, realKey, 0, "", bucket);
            // The lock information carries the requested date; the date read back is only logged.
            result.setLockInformation(versionId, retainUntilDate, mode, status);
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
     * Maps the reported S3 storage class to the service's StorageClass and sets restore, download
     * and expiry flags from the object's restore state.
     */
    public MetadataResult getObjectMetadata(S3Client s3c, String cloudPath, String key) {
        final String METHOD = "getObjectMetadata"; 
        MetadataResult result = new MetadataResult(ReturnCode.InternalError);
        try {
            S3CloudPath cp = new S3CloudPath(cloudPath);      
            ObjectMetadata om = s3c.getObjectMetadata(cp.getBucketName(), cp.getFullKey(key));

            String reportedStorageClass = om.getStorageClass();
            Log.trace(this, METHOD, "reported storage class for %s : %s", key, reportedStorageClass);            
            
            com.ibm.sp.restservices.connections.resources.StorageClass spStorageClass;
            
            // No class in the metadata is treated as DEFAULT; an unknown class name maps to NONE.
            if (reportedStorageClass == null) {
                spStorageClass = com.ibm.sp.restservices.connections.resources.StorageClass.DEFAULT;
            } else if (reportedStorageClass.equalsIgnoreCase("GLACIER")) {
                // With isIBMPublic, GLACIER maps to ARCHIVE instead of S3GLACIER.
                if (isIBMPublic) {
                    spStorageClass = com.ibm.sp.restservices.connections.resources.StorageClass.ARCHIVE;
                } else {
                    spStorageClass = com.ibm.sp.restservices.connections.resources.StorageClass.S3GLACIER;
                }
            } else if (reportedStorageClass.equalsIgnoreCase("DEEP_ARCHIVE")) {
                spStorageClass = com.ibm.sp.restservices.connections.resources.StorageClass.S3DEEPGLACIER;
            } else if (reportedStorageClass.equalsIgnoreCase("STANDARD")) {
                spStorageClass = com.ibm.sp.restservices.connections.resources.StorageClass.DEFAULT;
            } else if (reportedStorageClass.equalsIgnoreCase("ACCELERATED")) {
                spStorageClass = com.ibm.sp.restservices.connections.resources.StorageClass.ICOSAccArchiveStorageClass;
            } else {
                spStorageClass = com.ibm.sp.restservices.connections.resources.StorageClass.NONE;
            }
            
            result.setStorageClass(spStorageClass);
            // For archive classes: a finished restore with an expiry is downloadable, an ongoing
            // restore is not yet, and with no restore the object is neither downloadable nor
            // requested.
            if (isArchiveStorageClass(spStorageClass)) {
                if (om.getRestoreExpirationTime() != null && om.getOngoingRestore() != null &&
                    !om.getOngoingRestore()) {
                    result.setDownloadable(true);
                    // The restore expiry is converted to a local date-time in UTC.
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
                result.setDownloadable(true);
                result.setOngoingRequest(false);
                result.setRestoreRequested(false);
            }
            // A missing eTag is stored as the literal "NOT SET".
            result.setETag(om.getETag() != null ? om.getETag() : "NOT SET");
            result.setObjectSize(om.getContentLength());
            
            result.setReturnCode(ReturnCode.Success);
        } catch (InvalidCloudPathException e) {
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
     * Requests a temporary restored copy for expirationInDays; on AWS tier must be a valid index
     * into the SDK Tier enum values, while other vendors get no tier.
     */
    public ReturnCode restoreObject(S3Client s3c, String cloudPath, String key, int expirationInDays, int tier) {
        final String METHOD = "restoreObject"; 
        ReturnCode rc = ReturnCode.InternalError;
        try {
            S3CloudPath cp = new S3CloudPath(cloudPath);
            RestoreObjectRequest request = new RestoreObjectRequest(cp.getBucketName(), cp.getFullKey(key), expirationInDays);
            if (isAWS()) {
                request.setGlacierJobParameters(new GlacierJobParameters().withTier(Tier.values()[tier]));
            }
            s3c.restoreObject(request);
            rc = ReturnCode.Success;
        } catch (InvalidCloudPathException e) {
            Log.ffdc(this, METHOD, "Invalid cloud path = " + cloudPath + " key = " + key + ".");
        } catch (AmazonServiceException e) {
            // A restore already in progress counts as Success, so asking twice is not an error.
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
    private boolean isAWS() {
        // True only when the vendor is S3_AWS; an Unknown vendor is treated as not AWS.
        return hardwareType == CloudVendor.S3_AWS;
    }
    
    private boolean isStorageClassCapable() {
        // Storage classes are applied only for AWS or when isIBMPublic was set from the endpoint.
        return hardwareType == CloudVendor.S3_AWS || isIBMPublic;
    }
    
    private boolean isArchiveStorageClass(com.ibm.sp.restservices.connections.resources.StorageClass spStorageClass) {
        // These four classes need a restore before download; getObjectMetadata uses this to choose
        // the restore flags.
        switch (spStorageClass) {
        case S3GLACIER:
        case S3DEEPGLACIER:
        case ARCHIVE:
        case ICOSAccArchiveStorageClass:
            return true;
        default:
            return false;
        }
    }

    @Override
    public String getReadCacheKey() {
        // Null until connect succeeds.
        return readCacheKey;
    }
}
