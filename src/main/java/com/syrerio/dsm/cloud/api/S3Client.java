/*
 * Wraps an AWS SDK S3 client and a TransferManager that runs on its own fixed thread pool, and
 * shares instances through a static map of ClientCollections keyed by endpoint, id and password.
 * Callers obtain an instance from getS3Client, register with connect, issue S3 calls, then release
 * with close. When the last user closes, a shared daemon timer schedules removal after an hour
 * unless someone reconnects. A client older than a day, or one marked with an unrecoverable error,
 * is removed on close instead. Removal waits for remaining users, aborts stale multipart uploads,
 * shuts the TransferManager down and drops the per-bucket object lock retention this client's key
 * cached in a static map.
 */
package com.syrerio.dsm.cloud.api;

import com.amazonaws.AmazonClientException;
import com.amazonaws.AmazonServiceException;
import com.amazonaws.AmazonWebServiceRequest;
import com.amazonaws.ClientConfiguration;
import com.amazonaws.SdkClientException;
import com.amazonaws.auth.AWSCredentials;
import com.amazonaws.auth.AWSStaticCredentialsProvider;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.client.builder.AwsClientBuilder;
import com.amazonaws.client.builder.ExecutorFactory;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.AmazonS3ClientBuilder;
import com.amazonaws.services.s3.model.AbortMultipartUploadRequest;
import com.amazonaws.services.s3.model.AmazonS3Exception;
import com.amazonaws.services.s3.model.Bucket;
import com.amazonaws.services.s3.model.BucketLifecycleConfiguration;
import com.amazonaws.services.s3.model.CompleteMultipartUploadRequest;
import com.amazonaws.services.s3.model.CompleteMultipartUploadResult;
import com.amazonaws.services.s3.model.CopyObjectRequest;
import com.amazonaws.services.s3.model.CopyObjectResult;
import com.amazonaws.services.s3.model.DefaultRetention;
import com.amazonaws.services.s3.model.DeleteObjectRequest;
import com.amazonaws.services.s3.model.DeleteObjectsRequest;
import com.amazonaws.services.s3.model.DeleteObjectsResult;
import com.amazonaws.services.s3.model.GetObjectLockConfigurationRequest;
import com.amazonaws.services.s3.model.GetObjectLockConfigurationResult;
import com.amazonaws.services.s3.model.GetObjectMetadataRequest;
import com.amazonaws.services.s3.model.GetObjectRequest;
import com.amazonaws.services.s3.model.HeadBucketRequest;
import com.amazonaws.services.s3.model.HeadBucketResult;
import com.amazonaws.services.s3.model.InitiateMultipartUploadRequest;
import com.amazonaws.services.s3.model.InitiateMultipartUploadResult;
import com.amazonaws.services.s3.model.ListObjectsRequest;
import com.amazonaws.services.s3.model.ListObjectsV2Request;
import com.amazonaws.services.s3.model.ListObjectsV2Result;
import com.amazonaws.services.s3.model.ListPartsRequest;
import com.amazonaws.services.s3.model.ObjectListing;
import com.amazonaws.services.s3.model.ObjectLockMode;
import com.amazonaws.services.s3.model.ObjectLockRetentionMode;
import com.amazonaws.services.s3.model.ObjectMetadata;
import com.amazonaws.services.s3.model.Owner;
import com.amazonaws.services.s3.model.PartListing;
import com.amazonaws.services.s3.model.PutObjectRequest;
import com.amazonaws.services.s3.model.PutObjectResult;
import com.amazonaws.services.s3.model.RestoreObjectRequest;
import com.amazonaws.services.s3.model.RestoreObjectResult;
import com.amazonaws.services.s3.model.S3Object;
import com.amazonaws.services.s3.model.SetObjectRetentionRequest;
import com.amazonaws.services.s3.model.SetObjectRetentionResult;
import com.amazonaws.services.s3.model.UploadPartRequest;
import com.amazonaws.services.s3.model.UploadPartResult;
import com.amazonaws.services.s3.transfer.Download;
import com.amazonaws.services.s3.transfer.TransferManager;
import com.amazonaws.services.s3.transfer.TransferManagerBuilder;
import com.amazonaws.services.s3.transfer.Upload;
import com.amazonaws.services.s3.transfer.internal.S3ProgressListener;
import com.syrerio.dsm.cloud.Constants;
import com.syrerio.dsm.cloud.DSMSystem;
import com.syrerio.dsm.cloud.log.Log;

import java.io.File;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public class S3Client implements ClientInterface {

    /**
     * Default connection cap for the SDK client's connection pool; buildS3Client lets the
     * CloudS3MaxConnections option replace it.
     */
    private static final int DEFAULT_MAX_CONNECTIONS = 100;
    /**
     * 24 * 60 * 60 * 1000 = 86,400,000 ms, which still fits in int arithmetic before widening to
     * long.
     */
    private static final long DAY = 24 * 60 * 60 * 1000;
    private static final long CLIENT_EXPIRE_TIME = DAY; // reconnect every 24 hours
    /**
     * DAY / 24 = 3,600,000 ms; the Remover waits this long after the last user closes before
     * taking the client out of the map.
     */
    private static final long CLIENT_CLEANUP_DELAY = DAY / 24; // remove idle clients after one hour
    /**
     * 4 * DAY = 345,600,000 ms; removeFromMap aborts multipart uploads initiated before now minus
     * this span.
     */
    private static final long MPU_ABORT_DELAY = 4 * DAY; // abort MPU uploads after 4 days
    private static final long MB = 1024 * 1024;
    /**
     * Read limit used by setReadlimit only when the part size it is given does not fit in an int.
     */
    private static final int DEFAULT_READ_LIMIT = 1024 * 1024;
    /**
     * Guards creating and removing ClientCollections in clientMap, so getS3Client and
     * removeFromMap never race on the same key.
     */
    private static final Object CLIENT_LOCK = new Object();
    /**
     * Keyed by buildKey's concatenation of endpoint, id and password; each collection may hold
     * several S3Client instances, one per endpoint.
     */
    private static final ConcurrentHashMap<String, ClientCollection<S3Client>> clientMap = new ConcurrentHashMap<>();
    private static final int MAX_THREADS_SIZE = 100;

    private AmazonS3 client = null; // this is thread-safe
    /**
     * Handed to the TransferManager through an ExecutorFactory, so the TransferManager's shutdown
     * also ends these threads.
     */
    private ThreadPoolExecutor threadPool = null;
    private final String endpoint;
    /**
     * Collection key this client belongs to; it locates the collection in clientMap and prefixes
     * this client's entries in lockRules.
     */
    private final String id;
    private final String key;
    private final Date creationTime;
    /**
     * Guards the user count together with removedFromMap, so a user cannot register on a client
     * whose removal has already been decided.
     */
    private Object connectionLock = new Object();
    private AtomicInteger concurrentUserCount = new AtomicInteger(); // users may acquire and release reference at any time
    /**
     * Once set through setUnrecoverableError it is never cleared, and it makes isEndOfLife true on
     * the next close.
     */
    private volatile boolean unrecoverableError = false;
    /**
     * A single daemon timer thread shared by every instance runs all Remover tasks, so it does not
     * keep the JVM alive.
     */
    private static final Timer timer = new Timer(true);
    private TimerTask remover = null;
    private final AtomicBoolean isGoingToBeRemoved = new AtomicBoolean();
    /**
     * Only ever changes from false to true; after that connect throws S3StaleClientException and
     * neither close nor the Remover starts another removal.
     */
    private volatile boolean removedFromMap = false;
    /**
     * Static, so scheduling and cancelling removers is serialized across all instances, not per
     * client.
     */
    private final static Object REMOVER_LOCK = new Object();
    private boolean nameIndexEnabled = true;
    private TransferManager transferManager = null;
    /**
     * Buckets this client has uploaded to; removeFromMap aborts stale multipart uploads in each of
     * them.
     */
    private Set<String> buckets = ConcurrentHashMap.newKeySet();
    private long defaultPartSize = 24 * MB; // compute default part size
    /**
     * Static cache of default retention keyed "collectionKey|bucket"; getAndCacheDefaultRetention
     * and removeFromMap access it while holding its monitor, and a HashMap gives no other
     * protection.
     */
    private final static HashMap<String, DefaultRetention> lockRules = new HashMap<>();
    private static DefaultRetention lookupLockMode(String key, String bucket) {
        return lockRules.get(key + "|" + bucket);
    }
    private static void insertLockMode(String key, String bucket, DefaultRetention defaultRet) {
        lockRules.put(key + "|" + bucket, defaultRet);
    }
    /**
     * Falls back to GOVERNANCE when nothing is cached or the cached entry is one of
     * getDefaultRetention's negative placeholders; otherwise returns the mode the bucket's default
     * rule names.
     */
    public String getLockMode(String bucket) {
        DefaultRetention defRet = getAndCacheDefaultRetention(bucket);
        if ((defRet == null) || (defRet.getDays() != null && defRet.getDays() < 0)) {
            return ObjectLockMode.GOVERNANCE.name();
        }

        return defRet.getMode();
    }
    /**
     * A cached placeholder such as days = -1 returns false; only a positive day or year count
     * enables the lock headers in callers.
     */
    public boolean isObjectLockEnabled(String bucket) {
        DefaultRetention defRet = getAndCacheDefaultRetention(bucket);
        if (defRet == null) {
            // Failed to get the retention config!
            return false;
        }

        if ((defRet.getDays() == null || defRet.getDays() <= 0) && (defRet.getYears() == null || defRet.getYears() <= 0)) {
            // The retention value is not positive. Don't bother adding object lock headers.
            return false;
        }
        return true;
    }
    /**
     * On a cache miss getDefaultRetention queries the server and fills the cache, then the cache
     * is read again. Outcomes getDefaultRetention does not store (lock not configured, or an
     * exception) return null, so those buckets are queried again on every call. The server call
     * runs while holding lockRules, so concurrent lookups for all clients wait on it.
     */
    public DefaultRetention getAndCacheDefaultRetention(String bucket) {
        synchronized (lockRules) {
            DefaultRetention defaultRet = lookupLockMode(key, bucket);
            if (defaultRet != null) {
                return defaultRet;
            }
            getDefaultRetention(bucket);
            return lookupLockMode(key, bucket);
        }
    }

    /**
     * Private; instances come only from buildS3Client. Path-style access puts the bucket in the
     * URL path rather than the host name, and the endpoint is given no signing region.
     */
    private S3Client(String collectionKey, AWSCredentials credentials, ClientConfiguration clCfg, String endpoint, String id, String password) {
        final String METHOD = "<init>";

        this.key = collectionKey;
        this.endpoint = endpoint;
        this.id = id;
        this.creationTime = new Date();

        // create the credentials provider
        AWSStaticCredentialsProvider credProvider = new AWSStaticCredentialsProvider(credentials);

        // create the endpoint configuration
        AwsClientBuilder.EndpointConfiguration endpointCfg = new AwsClientBuilder.EndpointConfiguration(endpoint, null);

        // create client builder
        AmazonS3ClientBuilder b = AmazonS3Client.builder();

        // build the client
        client = b.withCredentials(credProvider).withClientConfiguration(clCfg).withPathStyleAccessEnabled(true).withEndpointConfiguration(endpointCfg).build();
        // Names threads "Thread-S3Client-<endpoint>-<n>", with n counting from 1 per client, so
        // pool threads can be traced to their endpoint in dumps.
        ThreadFactory factory = new ThreadFactory() {
            private AtomicInteger threadID = new AtomicInteger();

            @Override
            public Thread newThread(Runnable r) {
                return new Thread(r, "Thread-S3Client-" + endpoint + "-" + (threadID.incrementAndGet()));
            }
        };
        // The CloudS3MaxThreads option overrides the default of 100 threads in the fixed pool.
        int maxThreads = DSMSystem.getIntOption("CloudS3MaxThreads", MAX_THREADS_SIZE);
        threadPool = (ThreadPoolExecutor) Executors.newFixedThreadPool(maxThreads, factory);

        // create and add the executor factory
        ExecutorFactory exFac = new ExecutorFactory() {
            @Override
            public ExecutorService newExecutor() {
                return threadPool;
            }
        };

        // set minimum upload part size. The smallest part for S3 to accept is 5MB
        long minimumUploadPartSizeMB = DSMSystem.getIntOption("CloudMinUploadPartSize", 24);

        // parse the set part size and set the default part size
        defaultPartSize = minimumUploadPartSizeMB * MB;

        // build the transfer manager
        transferManager = TransferManagerBuilder.standard().withS3Client(client).withExecutorFactory(exFac).withMinimumUploadPartSize(defaultPartSize).build();
        Log.trace(this, METHOD, "TransferManager part size set to: %d", transferManager.getConfiguration().getMinimumUploadPartSize());
    }

    /**
     * Returns the TransferManager's multipart upload threshold, which the constructor leaves at
     * the builder's setting; it is not defaultPartSize.
     */
    public long getPartSize() {
        return transferManager.getConfiguration().getMultipartUploadThreshold();
    }

    /**
     * Reads the bucket's object lock configuration and caches its default retention.
     *
     * @return the default retention in days; -1 if no default rule is set, -2 if object lock is
     *         not configured or disabled, -3 if the retention could not be determined
     */
    public int getDefaultRetention(String bucketName) {
        final String METHOD = "getDefaultRetention";
        // Starts at -3 so any exception path except ObjectLockConfigurationNotFoundError returns
        // -3.
        int defRetentionDays = -3;

        Calendar cal = Calendar.getInstance();
        cal.setTime(new Date());
        // getMaximum gives the largest value the field can take in this calendar, not the current
        // year's length, so years convert at 366 days each in the Gregorian calendar.
        int daysInYear = cal.getMaximum(Calendar.DAY_OF_YEAR);

        Log.entry(this, METHOD, "%s %s", bucketName, client);
        try {
            GetObjectLockConfigurationRequest getObjectLockConfigurationRequest = new GetObjectLockConfigurationRequest();
            getObjectLockConfigurationRequest.setBucketName(bucketName);
            GetObjectLockConfigurationResult getObjectLockConfigurationResult = client
                    .getObjectLockConfiguration(getObjectLockConfigurationRequest);
            // Any non-null status other than the exact string "Disabled" counts as enabled.
            if (((getObjectLockConfigurationResult) != null)
                    && (getObjectLockConfigurationResult.getObjectLockConfiguration()
                    .getObjectLockEnabled() != null)
                    && !getObjectLockConfigurationResult.getObjectLockConfiguration()
                    .getObjectLockEnabled().equals("Disabled")) {
                Log.trace(this, METHOD,
                        "Get object lock enabled: " + getObjectLockConfigurationResult
                                .getObjectLockConfiguration().getObjectLockEnabled());

                if (getObjectLockConfigurationResult.getObjectLockConfiguration().getRule() == null) {
                    Log.trace(this, METHOD, "Default Retention is not set.");
                    defRetentionDays = -1;
                } else {
                    // A day count wins over a year count; if both are missing the result stays -3.
                    // A rule whose default retention is null throws here and is caught below, also
                    // giving -3 with nothing cached.
                    if (getObjectLockConfigurationResult.getObjectLockConfiguration().getRule()
                            .getDefaultRetention().getDays() != null) {
                        defRetentionDays = getObjectLockConfigurationResult
                                .getObjectLockConfiguration().getRule().getDefaultRetention()
                                .getDays();
                    } else if (getObjectLockConfigurationResult.getObjectLockConfiguration()
                            .getRule().getDefaultRetention().getYears() != null) {
                        // Example: a 2-year rule gives 2 * 366 = 732 days.
                        defRetentionDays = (getObjectLockConfigurationResult
                                .getObjectLockConfiguration().getRule().getDefaultRetention()
                                .getYears()) * daysInYear;
                    } else {
                        Log.trace(this, METHOD, "Unable to get default retention.");
                        defRetentionDays = -3;
                    }
                }

                // A positive result caches the server's DefaultRetention, including its mode. Zero
                // or a negative code caches a placeholder holding that code as days with
                // GOVERNANCE mode, which getLockMode and isObjectLockEnabled read as not lockable.
                if (defRetentionDays > 0) {
                    DefaultRetention defRet = getObjectLockConfigurationResult
                            .getObjectLockConfiguration().getRule().getDefaultRetention();
                    insertLockMode(key, bucketName, defRet);
                } else {
                    DefaultRetention defRet = new DefaultRetention();
                    defRet.setDays(defRetentionDays);
                    defRet.setMode(ObjectLockRetentionMode.GOVERNANCE);
                    insertLockMode(key, bucketName, defRet);
                }

            } else {
                // This branch caches nothing, so getAndCacheDefaultRetention returns null for the
                // bucket.
                Log.trace(this, METHOD, "Object Lock configuration does not exist or is disabled for this bucket.");
                defRetentionDays = -2;
            }

        } catch (AmazonS3Exception ase) {
            // AmazonS3Exception is a subclass of AmazonServiceException, so it must be caught
            // first; only this error code maps to "not configured" (-2).
            if (ase.getErrorCode().equals("ObjectLockConfigurationNotFoundError")) {
                defRetentionDays = -2;
            } else {
                Log.exception(this, METHOD, ase);
            }
        } catch (AmazonServiceException ase) {
            Log.exception(this, METHOD, ase);
        } catch (SdkClientException sce) {
            Log.exception(this, METHOD, sce);
        } catch (Exception e) {
            Log.exception(this, METHOD, e);
        } finally {
            Log.exit(this, METHOD, "Default Object Lock Retention Period: " + defRetentionDays);
        }

        return defRetentionDays;
    }

    /**
     * Returns as soon as the TransferManager accepts the request; the caller waits on or tracks
     * the returned Upload, and transfers run on this client's pool.
     */
    public Upload upload(String bucket, String key, String filename, long length, S3ProgressListener listener, CloudStats stats, boolean useParallelUpload, String storageClass, int lockDurationInDays) {
        final String METHOD = "upload";
        Log.entry(this, METHOD, "%s %s %s %d useParallelUpload? %b %s; lockDuration=%d", bucket, key, filename, length, useParallelUpload, storageClass, lockDurationInDays);

        // Set.add is true only the first time this client sees the bucket, so the list count rises
        // once per bucket per client instance.
        if (buckets.add(bucket)) { // New buckets operation (list) when we add one.
            stats.incrementListCount();
        }

        try {
            final ObjectMetadata meta = new ObjectMetadata();
            meta.setContentType("application/octet-stream");
            meta.setContentLength(length);
            // ContainerFile reports the caller's length rather than the size on disk, so anything
            // that asks this File for its length sees the same value as the metadata.
            File file = new ContainerFile(filename, length);
            final PutObjectRequest request = new PutObjectRequest(bucket, key, file);
            request.setMetadata(meta);

            // Example: 30 days sets retain-until to now plus 30 days; zero or a negative duration
            // sends no lock headers.
            if (lockDurationInDays > 0) {
                request.setObjectLockRetainUntilDate(calculateLockExpireDate(lockDurationInDays,ChronoUnit.DAYS));
                request.setObjectLockMode(getLockMode(bucket));
            }

            // A null or empty storage class leaves the request at the bucket's default class.
            if (storageClass != null && !storageClass.isEmpty()) {
                request.setStorageClass(storageClass);
            }

            Upload upload = transferManager.upload(request, listener);
            return upload;
        } finally {
            Log.exit(this, METHOD);
        }
    }

    public ObjectMetadata getObjectMetadata(String bucket, String key, String versionID) {
        final String METHOD = "getObjectMetadata";
        Log.entry(this, METHOD, "%s %s %s", bucket, key, versionID);
        GetObjectMetadataRequest request = new GetObjectMetadataRequest(bucket, key, versionID);

        // On HTTP 403 it sleeps 10 seconds and retries exactly once; a second failure propagates.
        // Any other status is rethrown at once.
        try {
            return client.getObjectMetadata(request);
        } catch (AmazonS3Exception ase) {
            if (ase.getStatusCode() == ReturnCode.HTTP_Forbidden.getValue()) {
                Log.trace(this, METHOD, "Retry getObjectMetadata after HTTP 403");
                try {
                    Thread.sleep(10 * 1000);
                } catch (InterruptedException e) {
                    // Restores the interrupt flag and rethrows the original 403 rather than
                    // retrying.
                    Log.ffdc(this, METHOD, "InterrruptedException while sleeping", e);
                    Thread.currentThread().interrupt();
                    throw ase;
                }
                return client.getObjectMetadata(request);
            } else {
                throw ase;
            }
        } finally {
            Log.exit(this, METHOD);
        }
    }

    /**
     * The Download is asynchronous; the file at filename is written by TransferManager threads
     * after this returns.
     */
    public Download download(String bucket, String key, String filename, S3ProgressListener listener) {
        final String METHOD = "download";
        Log.entry(this, METHOD, "%s %s %s", bucket, key, filename);

        // create the 'get' request
        GetObjectRequest getRequest = new GetObjectRequest(bucket, key);

        // create the file object to which the data will be stored
        File file = new File(filename);

        // execute the download
        Download download = transferManager.download(getRequest, file, listener);

        Log.exit(this, METHOD);
        return download;
    }

    /**
     * Non-static inner class, so each instance also holds a reference to its S3Client.
     */
    private class ContainerFile extends File {

        private static final long serialVersionUID = 1L;
        private final long dataLength;

        public ContainerFile(String pathname, long length) {
            super(pathname);
            dataLength = length;
        }

        @Override
        public long length() {
            return dataLength;
        }
    }

    /**
     * User access point to register the caller as an S3 user. Just before this call, the user should have called getLeastUseClient.
     */
    public void connect() {
        final String METHOD = "connect";
        boolean isStaleClient = false;
        int currentUserCount = 0;
        // The stale check and the increment happen under connectionLock, so close and the Remover
        // see the count and removedFromMap change together.
        synchronized (connectionLock) {
            // first check to see if you should throw the stale exception
            if (removedFromMap) {
                isStaleClient = true;
            } else {
                // safe to user, increment
                currentUserCount = concurrentUserCount.incrementAndGet();
                // also clear the remover in case it was previously set
                clearRemover();
            }
        }
        if (isStaleClient) {
            Log.trace(this, METHOD, "S3Client is stale, throwing exception. %s", endpoint);
            // Thrown outside the lock; the caller should obtain a fresh client from getS3Client.
            throw new S3StaleClientException(endpoint);
        }

        // log user
        Log.trace(this, METHOD, "connecting for endpoint %s, user count incremented from %d to %d.", endpoint, (currentUserCount - 1), currentUserCount);
    }

    /**
     * Simple close method. Does not penalize or remove this client.
     */
    public void close() {
        close(false);
    }

    /**
     * Used by users to release the lock after a job is completed. Normal and background garbage collection is initiated on client as required.
     *
     * @param penalize
     *            Indicates whether this connection caused a problem. The error count for the client will be increased.
     */
    public void close(boolean penalize) {
        final String METHOD = "close";

        Log.trace(this, METHOD, "Requesting close operation for %s %s.", endpoint, id);

        // End of life is tested even while users remain; removeFromMap then waits for them. It
        // runs on its own thread because it can sleep for nearly an hour.
        synchronized (connectionLock) {
            // decrement the user count
            concurrentUserCount.decrementAndGet();

            if (isEndOfLife() && !removedFromMap) {
                removedFromMap = true;
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        removeFromMap();
                    }
                }).start();
            } else if ((concurrentUserCount.get() <= 0) && !removedFromMap) {
                // delaying removal will release thread pool. just in case new jobs are started against this endpoint, delay and reuse it
                startRemover();
            }
        }

        // if there was a penalty, carry that over to the clientMap
        ClientCollection<S3Client> collection = clientMap.get(key);

        if (collection != null) {
            if (penalize) {
                collection.penalize(endpoint);
            } else {
                collection.cleanRecord(endpoint);
            }
        }

    }

    /**
     * Start the background task to exit and clean up this client as the duration is complete
     */
    private void startRemover() {
        final String METHOD = "startRemover";
        // The compare-and-set allows one schedule per idle period; clearRemover resets the flag so
        // the next idle period can schedule again.
        if (isGoingToBeRemoved.compareAndSet(false, true)) {
            Log.trace(this, METHOD, "Starting the remover delay for %s %s", endpoint, id);
            synchronized (REMOVER_LOCK) {
                if (remover == null) {
                    remover = new Remover();
                    timer.schedule(remover, CLIENT_CLEANUP_DELAY);
                }
            }
        }
    }

    /**
     * Cleans out the close request for the background task. This is used when a new client is requested.
     * Only call from connect when holding the connectionLock and while use count still set to zero
     */
    private void clearRemover() {
        final String METHOD = "clearRemover";
        // Does nothing unless a removal is pending; the flag is reset before the task is cancelled
        // so a later close can schedule a new one.
        if (isGoingToBeRemoved.compareAndSet(true, false)) {// confirm it is safe to turn off
            Log.trace(this, METHOD, "Cancel the remover for %s %s", endpoint, id);
            synchronized (REMOVER_LOCK) {
                if (remover != null) {
                    remover.cancel();
                    remover = null;
                }
            }
        }
    }

    @Override
    public boolean isRemovedFromMap() {
        return removedFromMap;
    }

    /**
     * Runs on the shared timer thread and re-checks under connectionLock, because a user may have
     * connected between scheduling and firing.
     */
    class Remover extends TimerTask {
        @Override
        public void run() {
            final String METHOD = "run";
            boolean wasRemoveFromMapStarted = false;
            synchronized (connectionLock) {
                if (!removedFromMap && (concurrentUserCount.get() <= 0)) {
                    removedFromMap = true;
                    // removeFromMap blocks while waiting for users, so it runs on a new thread
                    // instead of holding the shared timer thread.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            removeFromMap();
                        }
                    }).start();
                    wasRemoveFromMapStarted = true;
                }
            }

            if (!wasRemoveFromMapStarted) {
                Log.trace(this, METHOD, "Not going to removed from map; already removed or now has users. %s %s", endpoint, id);
            }
        }
    }

    private void removeFromMap() {
        final String METHOD = "removeFromMap";
        Log.trace(this, METHOD, "End of life for S3 client %s %s; %d users still left.", endpoint, id, getUserCount());

        // Taking the client out of its collection first stops getS3Client from handing it out
        // while shutdown proceeds; an emptied collection leaves the map too.
        synchronized (CLIENT_LOCK) {
            ClientCollection<S3Client> collection = clientMap.get(key);
            if (collection != null) {
                collection.remove(endpoint);// this will clear it.
                if (collection.isEmpty()) {
                    Log.trace(this, METHOD, "%s %s ClientCollection empty, removing from map.", endpoint, id);
                    clientMap.remove(key);
                }
            }
        }

        int waitCount = 0;
        //We just need to wait until no users are referencing this client
        while (getUserCount() > 0) {
            Log.trace(this, METHOD, "Waiting for clients to exit before TransferManager shutdown. users = %d; attempt = %d", getUserCount(), waitCount);
            waitCount++;
            if (waitCount == 60) { // after one hour we will force this down (hopefully highly unusual)
                Log.ffdc(this, METHOD, "Force S3Client closed after an hour. users = " + getUserCount());
                break;
            }
            try {
                Thread.sleep(60 * 1000);
            } catch (InterruptedException e) {
                Log.exception(this, METHOD, e);
                break;
            }
        }

        //make sure we are not leaving MPU parts waiting for the completion calls
        Date abortDelay = new Date((System.currentTimeMillis() - MPU_ABORT_DELAY));

        for (String bucketName : buckets) {
            Log.trace(this, METHOD, "Purging any failed multipart uploads older than one week for %s", bucketName);

            try {
                transferManager.abortMultipartUploads(bucketName, abortDelay);
            } catch (AmazonClientException e) {
                Log.trace(this, METHOD, "Problem when calling the abortMultipartUploads");
                Log.exception(this, METHOD, e);
            }
        }

        Log.trace(this, METHOD, "shutdown TransferManager for %s %s", endpoint, id);
        // With no argument this also shuts down the wrapped AmazonS3 client along with the thread
        // pool, so this instance cannot be used afterward.
        transferManager.shutdownNow();

        // Drops this key's cached retention so the next client with the same key reads the bucket
        // configuration again.
        synchronized (lockRules) {
            lockRules.keySet().removeIf(k -> k.startsWith(key + "|"));
        }
    }

    private int getUserCount() {
        return concurrentUserCount.get();
    }

    /**
     * Example: a client created 25 hours ago is past the 24-hour limit and returns true regardless
     * of the error flag.
     */
    private boolean isEndOfLife() {
        boolean endOfLifeFlag = false;

        if (System.currentTimeMillis() - creationTime.getTime() > CLIENT_EXPIRE_TIME) {
            endOfLifeFlag = true;
        } else if (unrecoverableError) {
            endOfLifeFlag = true;
        }

        return endOfLifeFlag;
    }

    /**
     * The three strings are joined with no separator; the result keys both clientMap and the
     * lockRules prefix.
     */
    private static String buildKey(String endpoint, String id, String password) {
        return endpoint + id + password;
    }

    @Override
    public int getCurrentUserCount() {
        return concurrentUserCount.get();
    }

    /**
     * Passed to each new ClientCollection so the collection can build S3Client instances for its
     * endpoints.
     */
    public static class S3ClientFactory implements ClientFactory {

        @Override
        public ClientInterface buildClient(String collectionKey, String endpoint, String id, String password) {
            // Return S3 client
            return buildS3Client(collectionKey, endpoint, id, password);
        }

    }

    public static S3Client buildS3Client(String collectionKey, String endpoint, String id, String password) {
        Log.trace("S3Client", "buildS3Client", "Going to create AWS client for " + endpoint + " " + id);
        AWSCredentials credentials = new BasicAWSCredentials(id, password);
        // set the maximum number of connections in the client configuration. the aws sdk uses the connection manager the maintains a limited number of connection
        int maxConnections = DSMSystem.getIntOption("CloudS3MaxConnections", DEFAULT_MAX_CONNECTIONS);

        // configure the client
        ClientConfiguration clCfg = new ClientConfiguration().withMaxConnections(maxConnections).withUserAgentPrefix(Constants.USER_AGENT_STR);

        // check if we should attempt v2 signing
        boolean useV2Signer = DSMSystem.getBooleanOption("CloudS3UseV2Signer", false);

        // The CloudS3UseV2Signer option switches the SDK to the older S3 signature type in place
        // of its default signer.
        if (useV2Signer) {
            Log.ffdc("S3Client", "buildS3Client", "Notice: Downgrading to S3 version 2 payload sigining");
            clCfg.setSignerOverride("S3SignerType");
        }

        S3Client client = null;
        // A NullPointerException from the SDK builder is logged and turned into a null return, so
        // callers must handle a null client.
        try {
            client = new S3Client(collectionKey, credentials, clCfg, endpoint, id, password);
        } catch (NullPointerException e) {
            Log.ffdc("S3Client", "buildS3Client", "Passed an invalid URL to AWS (NPE): " + endpoint);
        }
        return client;
    }

    public static S3Client getS3Client(String extendedEndpoint, String id, String password) {
        String collectionKey = buildKey(extendedEndpoint, id, password);
        ClientCollection<S3Client> collection = clientMap.get(collectionKey);

        // if no collection was found, then build a new one
        if (collection == null) {
            // Double-checked creation: the lock-free get serves the common case, and the second
            // get under CLIENT_LOCK stops two threads from creating collections for the same key.
            synchronized (CLIENT_LOCK) {

                //check again
                collection = clientMap.get(collectionKey);

                if (collection == null) {
                    //Construct a new collection
                    collection = new ClientCollection<S3Client>(collectionKey, extendedEndpoint, id, password, new S3ClientFactory());
                    clientMap.put(collectionKey, collection);
                }
            }
        }

        // get the client
        return collection.getLeastUseClient();
    }

    public HeadBucketResult headBucket(HeadBucketRequest headBucketRequest) {
        return client.headBucket(headBucketRequest);
    }

    public boolean isNameIndexEnabled() {
        return nameIndexEnabled;
    }

    public void setNameIndexEnabled(boolean nameIndexEnabled) {
        this.nameIndexEnabled = nameIndexEnabled;
    }

    public Bucket createBucket(String bucketName) {
        return client.createBucket(bucketName);
    }

    public void deleteBucket(String bucketName) {
        client.deleteBucket(bucketName);
    }

    /**
     * Uses the SDK's V2 existence check on the bucket.
     */
    public boolean doesBucketExist(String bucketName) {
        return client.doesBucketExistV2(bucketName);
    }

    public Owner getS3AccountOwner() {
        return client.getS3AccountOwner();
    }

    public BucketLifecycleConfiguration getBucketLifecycleConfiguration(String bucketName) {
        return client.getBucketLifecycleConfiguration(bucketName);
    }

    public S3Object getObject(GetObjectRequest request) {
        return client.getObject(request);
    }

    public PutObjectResult putObject(PutObjectRequest request) {
        return client.putObject(request);
    }

    public ObjectMetadata getObjectMetadata(String bucketName, String key) {
        return client.getObjectMetadata(bucketName, key);
    }

    public ObjectListing listObjects(ListObjectsRequest request) {
        return client.listObjects(request);
    }

    public ListObjectsV2Result listObjectsV2(ListObjectsV2Request request) {
        return client.listObjectsV2(request);
    }

    public PartListing listParts(ListPartsRequest request) {
        return client.listParts(request);
    }

    public void deleteObject(DeleteObjectRequest request) {
        client.deleteObject(request);
    }

    public DeleteObjectsResult deleteObjects(DeleteObjectsRequest request) {
        return client.deleteObjects(request);
    }

    public InitiateMultipartUploadResult initiateMultipartUpload(InitiateMultipartUploadRequest request) {
        return client.initiateMultipartUpload(request);
    }

    public UploadPartResult uploadPart(UploadPartRequest request) {
        return client.uploadPart(request);
    }

    public CompleteMultipartUploadResult completeMultipartUpload(CompleteMultipartUploadRequest request) {
        return client.completeMultipartUpload(request);
    }

    public void abortMultipartUpload(AbortMultipartUploadRequest request) {
        client.abortMultipartUpload(request);
    }

    public CopyObjectResult copyObject(CopyObjectRequest request) {
        return client.copyObject(request);
    }

    /**
     * Delegates to restoreObjectV2 so the caller receives the restore result.
     */
    public RestoreObjectResult restoreObject(RestoreObjectRequest request) {
        return client.restoreObjectV2(request);
    }

    public String getEndpoint() {
        return endpoint;
    }

    /**
     * Writes the object's content to the given file and returns only its metadata.
     */
    public ObjectMetadata getObject(GetObjectRequest getRequest, File file) {
        return client.getObject(getRequest, file);
    }

    @Override
    public boolean hasUnrecoverableError() {
        return unrecoverableError;
    }

    public void setUnrecoverableError() {
        unrecoverableError = true;
    }

    /**
     * Sets retention on an existing object, for example to push its retain-until date later.
     */
    public SetObjectRetentionResult extendObjectLock(SetObjectRetentionRequest request) {
        return client.setObjectRetention(request);
    }

    /**
     * The read limit caps how much of the request stream the SDK buffers so it can reset and
     * retry. It is the part size when that fits in an int, otherwise 1 MB; a length within it
     * raises it to length + 1. Example: part size 25,165,824 and length 1,000 give 1,001, while
     * length 30 MB gives 25,165,824.
     */
    public static void setReadlimit(AmazonWebServiceRequest request, long length, long defaultPartSize) {
        int readLimit = DEFAULT_READ_LIMIT;
        if (defaultPartSize < Integer.MAX_VALUE) {
            readLimit = (int) defaultPartSize;
        }
        if (length <= readLimit) {
            readLimit = (int) length + 1;
        }
        request.getRequestClientOptions().setReadLimit(readLimit);
    }

    /**
     * Instant.plus accepts units up to DAYS; calendar-based units such as MONTHS or YEARS throw
     * UnsupportedTemporalTypeException. Example: (7, DAYS) gives now plus 604,800 seconds.
     */
    public static Date calculateLockExpireDate(int lockDuration, ChronoUnit cu) {
        Instant i = Instant.now().plus(lockDuration, cu);
        return Date.from(i);
    }
}
