/*
 * Pools S3-compatible storage clients for IBM Cloud Object Storage, each wrapping an AmazonS3
 * client, a fixed thread pool and a TransferManager that runs uploads and downloads on that pool.
 * Callers obtain an instance through getS3Client, call connect before use and close afterwards;
 * the user count those calls maintain decides when an instance is retired. When an instance is
 * idle or past its end of life it is taken out of the static map, waits for remaining users,
 * aborts old multipart uploads in every bucket it uploaded to, and shuts the TransferManager down.
 * Besides transfers, most methods forward a single request straight to the wrapped client.
 */
package com.syrerio.dsm.cloud.api;

import com.ibm.cloud.objectstorage.AmazonClientException;
import com.ibm.cloud.objectstorage.AmazonServiceException;
import com.ibm.cloud.objectstorage.AmazonWebServiceRequest;
import com.ibm.cloud.objectstorage.ClientConfiguration;
import com.ibm.cloud.objectstorage.SdkClientException;
import com.ibm.cloud.objectstorage.auth.AWSCredentials;
import com.ibm.cloud.objectstorage.auth.AWSStaticCredentialsProvider;
import com.ibm.cloud.objectstorage.auth.BasicAWSCredentials;
import com.ibm.cloud.objectstorage.client.builder.AwsClientBuilder;
import com.ibm.cloud.objectstorage.client.builder.ExecutorFactory;
import com.ibm.cloud.objectstorage.services.s3.AmazonS3;
import com.ibm.cloud.objectstorage.services.s3.AmazonS3Client;
import com.ibm.cloud.objectstorage.services.s3.AmazonS3ClientBuilder;
import com.ibm.cloud.objectstorage.services.s3.model.AbortMultipartUploadRequest;
import com.ibm.cloud.objectstorage.services.s3.model.AmazonS3Exception;
import com.ibm.cloud.objectstorage.services.s3.model.Bucket;
import com.ibm.cloud.objectstorage.services.s3.model.BucketLifecycleConfiguration;
import com.ibm.cloud.objectstorage.services.s3.model.BucketProtectionConfiguration;
import com.ibm.cloud.objectstorage.services.s3.model.CompleteMultipartUploadRequest;
import com.ibm.cloud.objectstorage.services.s3.model.CompleteMultipartUploadResult;
import com.ibm.cloud.objectstorage.services.s3.model.CopyObjectRequest;
import com.ibm.cloud.objectstorage.services.s3.model.CopyObjectResult;
import com.ibm.cloud.objectstorage.services.s3.model.DeleteObjectRequest;
import com.ibm.cloud.objectstorage.services.s3.model.DeleteObjectsRequest;
import com.ibm.cloud.objectstorage.services.s3.model.DeleteObjectsResult;
import com.ibm.cloud.objectstorage.services.s3.model.ExtendObjectRetentionRequest;
import com.ibm.cloud.objectstorage.services.s3.model.GetObjectMetadataRequest;
import com.ibm.cloud.objectstorage.services.s3.model.GetObjectRequest;
import com.ibm.cloud.objectstorage.services.s3.model.HeadBucketRequest;
import com.ibm.cloud.objectstorage.services.s3.model.HeadBucketResult;
import com.ibm.cloud.objectstorage.services.s3.model.InitiateMultipartUploadRequest;
import com.ibm.cloud.objectstorage.services.s3.model.InitiateMultipartUploadResult;
import com.ibm.cloud.objectstorage.services.s3.model.ListObjectsRequest;
import com.ibm.cloud.objectstorage.services.s3.model.ListObjectsV2Request;
import com.ibm.cloud.objectstorage.services.s3.model.ListObjectsV2Result;
import com.ibm.cloud.objectstorage.services.s3.model.ListPartsRequest;
import com.ibm.cloud.objectstorage.services.s3.model.ObjectListing;
import com.ibm.cloud.objectstorage.services.s3.model.ObjectMetadata;
import com.ibm.cloud.objectstorage.services.s3.model.Owner;
import com.ibm.cloud.objectstorage.services.s3.model.PartListing;
import com.ibm.cloud.objectstorage.services.s3.model.PutObjectRequest;
import com.ibm.cloud.objectstorage.services.s3.model.PutObjectResult;
import com.ibm.cloud.objectstorage.services.s3.model.RestoreObjectRequest;
import com.ibm.cloud.objectstorage.services.s3.model.S3Object;
import com.ibm.cloud.objectstorage.services.s3.model.UploadPartRequest;
import com.ibm.cloud.objectstorage.services.s3.model.UploadPartResult;
import com.ibm.cloud.objectstorage.services.s3.transfer.Download;
import com.ibm.cloud.objectstorage.services.s3.transfer.TransferManager;
import com.ibm.cloud.objectstorage.services.s3.transfer.TransferManagerBuilder;
import com.ibm.cloud.objectstorage.services.s3.transfer.Upload;
import com.ibm.cloud.objectstorage.services.s3.transfer.internal.S3ProgressListener;
import com.syrerio.dsm.cloud.Constants;
import com.syrerio.dsm.cloud.DSMSystem;
import com.syrerio.dsm.cloud.log.Log;
import com.syrerio.dsm.cloud.log.Message;

import java.io.File;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.Date;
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

/*
 * Wraps an {@link AmazonS3} client and the {@link TransferManager} built on it, and pools these wrappers
 * per endpoint and credentials.
 * 
 * <p> This class also makes sure clients are disposed of when they have been idle for an hour or have
 * reached their end of life. It also makes sure that {@link TransferManager} objects are removed and shutdown
 * so that their threads are not orphaned.
 *
 */
public class IBMClient implements ClientInterface {

	/**
	 * Upper bound on pooled HTTP connections per client unless the CloudS3MaxConnections option
	 * overrides it.
	 */
	private static final int DEFAULT_MAX_CONNECTIONS = 100;
	/**
	 * One day in milliseconds: 24*60*60*1000 = 86,400,000.
	 */
	private static final long DAY = 24*60*60*1000L;
	private static final long CLIENT_EXPIRE_TIME = DAY;
	/**
	 * Idle delay before a client with no users is retired: 3,600,000 ms, one hour.
	 */
	private static final long CLIENT_CLEANUP_DELAY = 60*60*1000L;
	/**
	 * Multipart uploads started more than this long before removal are aborted when the client is
	 * retired.
	 */
	private static final long MPU_ABORT_DELAY = 4*DAY;  // 4 days
	private static final long MB = 1024*1024L;
	/**
	 * Read limit used by setReadlimit when the part size does not fit in an int: 1,048,576 bytes.
	 */
	private static final int DEFAULT_READ_LIMIT = 1 * 1024 * 1024;
	
	/**
	 * Guards creation and removal of entries in clientMap, so getS3Client never adds to a
	 * collection that removeFromMap is emptying.
	 */
	private static final Object CLIENT_LOCK = new Object();
	/**
	 * Keyed by buildKey(endpoint, id, password); each collection holds the clients for one set of
	 * credentials.
	 */
	private final static ConcurrentHashMap<String, ClientCollection<IBMClient>> clientMap
			= new ConcurrentHashMap<String, ClientCollection<IBMClient>>();
	private AmazonS3 client = null;
	private ThreadPoolExecutor threadPool = null;
	private final static int MAX_THREADS_SIZE = 100;  // used as a default if none given
	private final String endpoint;
	private final String id;
	private final String key;
	private final Date creationTime;
	/**
	 * Makes the user-count change and the removedFromMap check in connect, close and Remover
	 * happen as one step.
	 */
	private Object connectionLock = new Object();
	/**
	 * Incremented by connect and decremented by close; a value of zero or less lets the idle
	 * remover retire the client.
	 */
	private AtomicInteger concurrentUserCount = new AtomicInteger();
	private volatile boolean unrecoverableError = false;
	/**
	 * Daemon timer shared by all instances, so pending removers never keep the JVM alive; all
	 * Remover tasks run on its single thread.
	 */
	private static final Timer timer = new Timer(true);
	private TimerTask remover = null;
	/**
	 * Set while a Remover is scheduled; the compare-and-set in startRemover and clearRemover lets
	 * only one caller schedule or cancel it.
	 */
	private final AtomicBoolean isGoingToBeRemoved = new AtomicBoolean();
	/**
	 * Once true it never goes back; connect then throws and the caller must get a fresh client
	 * from getS3Client.
	 */
	private volatile boolean removedFromMap = false;
	/**
	 * Static, so it is shared by every instance even though it only protects each instance's own
	 * remover field.
	 */
	private static final Object REMOVER_LOCK = new Object();
	private boolean nameIndexEnabled = true;

	private TransferManager transferManager = null;
	/**
	 * Every bucket this client has uploaded to; used for stats on first upload and for aborting
	 * old multipart uploads at removal.
	 */
	private Set<String> buckets = ConcurrentHashMap.newKeySet();
	private long defaultPartSize = 24 * MB;

	public boolean isObjectLockEnabled(String bucketName)
	{
		return false;
	}
	/**
	 * Private so instances are only made through buildS3Client, which supplies the configuration
	 * and catches a failed build.
	 */
	private IBMClient(String key, AWSCredentials credentials, ClientConfiguration clCfg, String endpoint, String id, String password) {
		final String METHOD = "<init>";
		
		this.key = key;
		this.endpoint = endpoint;
		this.id = id;
		this.creationTime = new Date();
		
		AWSStaticCredentialsProvider credProvider = new AWSStaticCredentialsProvider(credentials);
		// A null signing region leaves the SDK to derive the region itself; path-style access puts
		// the bucket in the URL path instead of the host name.
		AwsClientBuilder.EndpointConfiguration endpointCfg = new AwsClientBuilder.EndpointConfiguration(endpoint, null);
		
		AmazonS3ClientBuilder b = AmazonS3Client.builder();
		
		client = b.withCredentials(credProvider)
				.withClientConfiguration(clCfg).withPathStyleAccessEnabled(true)
				.withEndpointConfiguration(endpointCfg)
				.build();
			
		// Names each pool thread after the endpoint plus a running counter, e.g.
		// Thread-S3Client-<endpoint>-1, -2, so threads of different clients can be told apart.
		ThreadFactory factory = new ThreadFactory()
		{
			private AtomicInteger threadID = new AtomicInteger();

			@Override
			public Thread newThread(Runnable r)
			{
				return new Thread(r, "Thread-S3Client-" + endpoint + "-" + threadID.incrementAndGet());
			}
		};
		
		// Fixed-size pool; with no option set it has 100 threads, and all transfer work of this
		// client shares it.
		int maxThreads = DSMSystem.getIntOption("CloudS3MaxThreads", MAX_THREADS_SIZE);
		threadPool = (ThreadPoolExecutor)Executors.newFixedThreadPool(maxThreads, factory);
		
		
		// Always returns the same pool, so the TransferManager runs on threadPool rather than
		// creating its own executor.
		ExecutorFactory exFac = new ExecutorFactory()
		{
			@Override
			public ExecutorService newExecutor()
			{
				return threadPool;
			}
		};
		// The option is in megabytes; the default 24 gives 24 * 1,048,576 = 25,165,824 bytes as
		// the minimum upload part size.
		long minimumUploadPartSizeMB = DSMSystem.getIntOption("CloudMinUploadPartSize", 24);
		defaultPartSize =  MB * minimumUploadPartSizeMB;

		transferManager = TransferManagerBuilder.standard()
				.withS3Client(client)
				.withExecutorFactory(exFac)
				.withMinimumUploadPartSize(defaultPartSize)
				.build();

		Log.trace(this, METHOD, "TransferManager part size set to: %d", transferManager.getConfiguration().getMinimumUploadPartSize());
	}

	public long getPartSize()
	{
		return transferManager.getConfiguration().getMultipartUploadThreshold();
	}

	/**
	 * Retrieve Default bucket Object Lock Retention Period.  If this option is unused errorCode is 
	 * "ObjectLockConfigurationNotFoundError".
	 */
	public int getDefaultRetention(String bucketName)
	{
		final String METHOD = "getDefaultRetention";
		// Stays -3 whenever an exception other than ObjectLockConfigurationNotFoundError is
		// caught, since no later branch runs; -2 means protection is disabled or not configured,
		// -4 a non-zero minimum retention, otherwise the bucket's default days.
		int defRetentionDays = -3;
		Log.entry(this, METHOD, "%s %s", bucketName, client);

		try
		{
			BucketProtectionConfiguration config = client.getBucketProtection(bucketName);
			String status = config.getStatus();
			Log.entry(this, METHOD, "IBM Cloud bucket protection status: %s", status);
			// A disabled status yields -2, the same result as a bucket with no protection
			// configuration.
			if ("DISABLED".equalsIgnoreCase(status))
			{
				defRetentionDays = -2;
			}
			else
			{
				defRetentionDays = config.getDefaultRetentionInDays();
				int minRetentionInDays = config.getMinimumRetentionInDays();
				// Any non-zero minimum retention is logged and reported as -4 in place of the
				// default days.
				if(0 != minRetentionInDays)
				{
					Log.writeMsg(Message.CLOUD_MIN_LOCK_DURATION_MUST_BE_ZERO, new String[] {bucketName, Integer.toString(minRetentionInDays)});
					defRetentionDays = -4;
				}
			}
		}
		catch (AmazonS3Exception ase)
		{
			// Only this error code counts as "not configured"; any other S3 error is logged and
			// the method returns -3.
			if(ase.getErrorCode().equals("ObjectLockConfigurationNotFoundError"))
			{
				defRetentionDays = -2;
			}
			else
			{
				Log.exception(this, METHOD, ase);
			}
		}
		catch (AmazonServiceException ase)
		{
			Log.exception(this, METHOD, ase);
		}
		catch (SdkClientException sce)
		{
			Log.exception(this, METHOD, sce);
		}
		catch (Exception e)
		{
			Log.exception(this, METHOD, e);
		}
		finally
		{
			Log.exit(this, METHOD, "Default Object Lock Retention Period: " + defRetentionDays);
		}
		// Returned outside the try so every caught exception still produces a sentinel value
		// instead of propagating.
		return defRetentionDays;
	}

	/**
	 * Starts an asynchronous upload and returns the Upload handle at once; the caller waits on it,
	 * and the transfer runs on this client's thread pool.
	 */
	public Upload upload(String bucket, String key, String filename, long length,
			S3ProgressListener listener, CloudStats stats, boolean useParallelUpload, String storageClass, int lockDurationInDays) {
		final String METHOD = "upload";

		Log.entry(this, METHOD, "%s %s %s %d useParallelUpload? %b %s; lockDuration=%d",
				bucket, key, filename, length, useParallelUpload, storageClass, lockDurationInDays);

		// Set.add returns true only the first time a bucket is seen, so the list count is added
		// once per bucket per client.
		if (buckets.add(bucket)) {  // first upload to this bucket?
			stats.incrementListCount();  // add a list count - simulate http list bucket contents request
		}

		try {

			ObjectMetadata meta = new ObjectMetadata();
			meta.setContentType("application/octet-stream");
			meta.setContentLength(length);

			// Wraps the path so the transfer manager treats the file as exactly length bytes long,
			// whatever its size on disk.
			File file = new ContainerFile(filename, length);
			PutObjectRequest request = new PutObjectRequest(bucket, key, file);
			request.setMetadata(meta);
			if(lockDurationInDays > 0)
			{
				// A positive duration sets retention expiry to now plus that many days; zero or
				// negative leaves the object without a retention date.
				request.setRetentionExpirationDate(calculateLockExpireDate(lockDurationInDays, ChronoUnit.DAYS));
			}

			// Null or empty leaves the storage class unset, so the bucket default applies.
			if ( storageClass != null && !storageClass.isEmpty() )
			{
				request.setStorageClass( storageClass );
			}

			return transferManager.upload(request, listener);
		} finally {
			Log.exit(this, METHOD);
		}
	}

	/* Retries once, after a short wait, when the request returns HTTP 403.
	 */
	public ObjectMetadata getObjectMetadata(String bucket, String key, String versionID) {
		String METHOD = "getObjectMetadata";
		Log.entry(this, METHOD, "%s %s %s", bucket, key, versionID);
		// Built once and reused for the retry, so both attempts send the same bucket, key and
		// version.
		GetObjectMetadataRequest request =  new GetObjectMetadataRequest(bucket, key, versionID);
		try {
			return client.getObjectMetadata(request);
		} catch (AmazonS3Exception ase) {
			// Only HTTP 403 is retried, once, after a 10-second pause; any exception from the
			// second attempt propagates to the caller.
			if (ase.getStatusCode() == ReturnCode.HTTP_Forbidden.getValue()) {
				Log.trace(this, METHOD, "Retry getObjectMetadata after HTTP 403");
				// An interrupt only gets logged here; the retry is still made.
				try {Thread.sleep(10000);} catch (InterruptedException e) {
					Log.ffdc(this, METHOD, "InterrruptedException while sleeping", e);
				}
				return client.getObjectMetadata(request);
			} else {
				throw ase;
			}
		}finally {
			Log.exit(this, METHOD);
		}
	}

	/**
	 * Returns the in-progress Download without waiting; the caller must wait on it before reading
	 * the file.
	 */
	public Download download(String bucket, String key, String filename, S3ProgressListener listener) {
		final String METHOD = "download";
		Log.entry(this, METHOD, "%s %s %s", bucket, key, filename);
		
		GetObjectRequest getRequest = new GetObjectRequest(bucket, key);
		File file = new File(filename);
		Download download = this.transferManager.download(getRequest, file, listener );
		
		Log.exit(this, METHOD);
		
		return download;
	}
	
	/**
	 * File whose length() reports the caller-supplied size instead of the size on disk; the
	 * transfer manager sizes the request and its parts from length().
	 */
	private class ContainerFile extends File {
		private static final long serialVersionUID = 1L;
		private final long dataLength;

		public ContainerFile(String pathname, long length) {
			super(pathname);
			this.dataLength = length;
		}

		@Override
		public long length() {
			return this.dataLength;
		}
	}

	/**
	 * Must be called before using the client and paired with close; it cancels a pending idle
	 * remover so an active client is not retired under its user.
	 */
	public void connect() {
		final String METHOD = "connect";
		boolean isStaleClient = false;
		int currentUserCount = 0;
		
		// The stale check and the increment happen under one lock, so a client cannot be marked
		// removed between them.
		synchronized(this.connectionLock) {
			if (this.removedFromMap) {
				isStaleClient = true;
			} else {
				currentUserCount = this.concurrentUserCount.incrementAndGet();
				this.clearRemover();
			}
		}
		
		// Thrown outside the lock; the caller should discard this instance and ask getS3Client for
		// another.
		if (isStaleClient) {
			Log.trace(this, METHOD, "S3Client is stale, throwing exception. %s", this.endpoint );
			throw new S3StaleClientException(endpoint);
		}
		
		Log.trace(this, METHOD, "connecting for endpoint %s, user count incremented from %d to %d.",
				this.endpoint, currentUserCount-1, currentUserCount);
	}

	public void close() {
		close(false);
	}

	/**
	 * Decrements the user count and either retires the client or schedules its idle removal;
	 * penalize selects penalize rather than cleanRecord on the collection for this endpoint.
	 */
	public void close(boolean penalize) {
		final String METHOD = "close";
		
		Log.trace(this, METHOD, "Requesting close operation for %s %s.", this.endpoint, this.id);
		
		// An expired or failed client is retired on its next close even while others still use it;
		// removeFromMap waits for them before shutting down.
		synchronized(this.connectionLock) {
			this.concurrentUserCount.decrementAndGet();
			if (this.isEndOfLife() && !removedFromMap) {
				removedFromMap = true;
				
				// Run on a new thread because removeFromMap can sleep for most of an hour waiting
				// for users.
				new Thread( new Runnable() {
					public void run() {
						removeFromMap();
					}
				}).start();
			} else if (this.concurrentUserCount.get() <=0 && !removedFromMap ) {
				// Reached when the last user leaves a client that is still usable; the remover
				// fires after one idle hour unless connect cancels it.
				this.startRemover();
			}
		}
		
		// Done after the lock is released, and skipped when the collection has already been
		// removed from the map.
		ClientCollection<IBMClient> collection = clientMap.get(this.key);
		if (collection != null) {
			if (penalize) {
				collection.penalize(this.endpoint);
			} else {
				collection.cleanRecord(this.endpoint);
			}
		}
	}

	/**
	 * Schedules a one-shot Remover after CLIENT_CLEANUP_DELAY; repeated calls while one is pending
	 * do nothing because the flag is already true.
	 */
	private void startRemover() {
		final String METHOD = "startRemover";
		
		if (this.isGoingToBeRemoved.compareAndSet(false, true)) {
			Log.trace(this, METHOD, "Starting the remover delay for %s %s", this.endpoint, this.id);
			synchronized(REMOVER_LOCK) {
				if (this.remover == null) {
					this.remover = new Remover();
	
					timer.schedule(this.remover, CLIENT_CLEANUP_DELAY);
				}
			}
		}
	}

	/**
	 * Cancels a pending Remover; called from connect so a reused client is not retired while in
	 * use.
	 */
	private void clearRemover() {
		final String METHOD = "clearRemover";
		
		if (this.isGoingToBeRemoved.compareAndSet(true, false)) {
			Log.trace(this, METHOD, "Cancel the remover for %s %s", this.endpoint, this.id);
			synchronized(REMOVER_LOCK) {
				if (this.remover != null){
					this.remover.cancel();
					this.remover = null;
				}
			}
		}
	}

	public boolean isRemovedFromMap() {
		return this.removedFromMap;
	}
	
	/**
	 * Timer task fired after an idle hour; it rechecks the state under connectionLock because a
	 * connect may have arrived after scheduling.
	 */
	class Remover extends TimerTask
	{
		@Override
		public void run()
		{
			final String METHOD = "run";
			
			boolean wasRemoveFromMapStarted = false;
			// Only retires the client if no user came back and it was not already retired by
			// close.
			synchronized(connectionLock) {
				if (!removedFromMap && concurrentUserCount.get() <= 0) {
					removedFromMap = true;
					
					new Thread(new Runnable()
					{
						@Override
						public void run()
						{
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

	/**
	 * Takes the client out of the pool, waits for current users, aborts old multipart uploads and
	 * shuts the transfer manager down; callers set removedFromMap first so this runs at most once.
	 */
	private void removeFromMap() {
		final String METHOD = "removeFromMap";
		int waitCount;
		
		Log.trace(this, METHOD, "End of life for S3 client %s %s; %d users still left.", this.endpoint, this.id, this.getUserCount() );
		
		// Removing the empty collection under CLIENT_LOCK keeps getS3Client from handing out a
		// collection that has just left the map.
		synchronized(CLIENT_LOCK) {
			ClientCollection<IBMClient> collection = clientMap.get(this.key);
			if (collection != null) {
				collection.remove(this.endpoint);
				if (collection.isEmpty()) {
					Log.trace(this, METHOD, "%s %s ClientCollection empty, removing from map.", this.endpoint, this.id);
					clientMap.remove(this.key);
				}
			}
			waitCount = 0;
		}
		
		// Polls once a minute; waitCount reaches 60 on the 60th check, so the loop gives up after
		// 59 sleeps, just under an hour, and shuts down anyway.
		while (this.getUserCount() > 0) {
			// wait up to one hour for users to exit transfer manager operations in progress
			Log.trace(this, METHOD, "Waiting for clients to exit before TransferManager shutdown. users = %d; attempt = %d",
							this.getUserCount(), waitCount);
			if (++waitCount == 60) {
				Log.ffdc(this, METHOD, "Force S3Client closed after an hour. users = " + this.getUserCount());
				break;
			}
			
			try {
				Thread.sleep(60*1000);
			} catch (InterruptedException e) {
				Log.exception(this, METHOD, e);
				break;
			}
		}
		
		// Cutoff time now minus four days; only multipart uploads started before it are aborted.
		Date abortDelay = new Date(System.currentTimeMillis()-MPU_ABORT_DELAY );
		
		// Covers only buckets this client uploaded to, as recorded in upload.
		for (String bucketName : this.buckets) {
			Log.trace(this, METHOD, "Purging any failed multipart uploads older than one week for %s", bucketName );
			try
			{
				this.transferManager.abortMultipartUploads(bucketName, abortDelay);
			}
			catch(AmazonClientException e)
			{
				Log.trace(this, METHOD, "Problem when calling the abortMultipartUploads");
				Log.exception(this, METHOD, e);
			}
		}

		Log.trace(this, METHOD, "shutdown TransferManager for %s %s", this.endpoint, this.id);
		// Shuts down the transfer manager and with it the executor it was given, so the pool
		// threads of this client stop.
		transferManager.shutdownNow();
	}
	
	private int getUserCount() {
		return this.concurrentUserCount.get();
	}

	/**
	 * True once the client is older than one day or setUnrecoverableError has been called.
	 */
	private boolean isEndOfLife() {
		if (System.currentTimeMillis() - this.creationTime.getTime() > CLIENT_EXPIRE_TIME) {
			return true;
		}
		if(this.unrecoverableError) {
			return true;
		}
		return false;
	}

	private static String buildKey (String endpoint, String id, String password) {
		return endpoint + id + password;
	}

	public int getCurrentUserCount() {
		return this.concurrentUserCount.get();
	}
	
	public static class IBMClientFactory implements ClientFactory{
		public ClientInterface buildClient(String key, String endpoint, String id, String password) {
			return buildS3Client(key, endpoint, id, password);
		}
	}

	/**
	 * Returns null when building the client throws NullPointerException, e.g. for an endpoint the
	 * SDK cannot parse, so callers must check the result.
	 */
	public static IBMClient buildS3Client(String key, String endpoint, String id, String password) {

		Log.trace("S3Client", "buildS3Client", "Going to create IBM Cloud client for " + endpoint + " " + id);

		AWSCredentials credentials = new BasicAWSCredentials(id, password);

		// Connection limit and user-agent prefix apply to every request made by this client.
		int maxConnections = DSMSystem.getIntOption("CloudS3MaxConnections", DEFAULT_MAX_CONNECTIONS);
		ClientConfiguration clCfg = new ClientConfiguration().withMaxConnections(maxConnections).withUserAgentPrefix(
				Constants.USER_AGENT_STR);

		// Off by default; when the option is on, the client signs requests with signature version
		// 2 instead of the SDK default.
		boolean useV2Signer = DSMSystem.getBooleanOption("CloudS3UseV2Signer", false);
		if (useV2Signer) {
			Log.ffdc("S3Client", "buildS3Client", "Notice: Downgrading to S3 version 2 payload sigining");
			clCfg.setSignerOverride("S3SignerType");
		}
		
		IBMClient client = null;
		try{
			client = new IBMClient(key, credentials, clCfg, endpoint, id, password);
		}catch(NullPointerException e) {
			Log.ffdc("S3Client", "buildS3Client", "Passed an invalid URL to AWS (NPE): " + endpoint);
		}
		
		return client;
	}

	/**
	 * Creates the collection for these credentials on first use with double-checked locking, then
	 * asks it for its least-used client.
	 */
	public static IBMClient getS3Client(String extendedEndpoint, String id, String password) {
		String key = buildKey(extendedEndpoint, id, password);

		// Read without the lock first so the common case, an existing collection, takes no lock.
		ClientCollection<IBMClient> collection = clientMap.get(key);
		if (collection == null) {
			synchronized(CLIENT_LOCK) {
				collection = clientMap.get(key);
				if (collection == null) {
					collection = new ClientCollection<IBMClient>(key, extendedEndpoint, id, password, new IBMClientFactory());
					clientMap.put(key, collection );
				}
			}
		}

		return collection.getLeastUseClient();
	}

	public HeadBucketResult headBucket(HeadBucketRequest request) {
		return this.client.headBucket(request);
	}
	
	public boolean isNameIndexEnabled() {
		return nameIndexEnabled;
	}

	public void setNameIndexEnabled(boolean nameIndexEnabled) {
		this.nameIndexEnabled = nameIndexEnabled;
	}

	public Bucket createBucket(String bucket) {
		return this.client.createBucket(bucket);
	}

	public void deleteBucket(String bucket) {
		this.client.deleteBucket(bucket);
	}
	
	public boolean doesBucketExist(String bucket) {
		return this.client.doesBucketExistV2(bucket);
	}

	public Owner getS3AccountOwner() {
		return this.client.getS3AccountOwner();
	}
	
	public BucketLifecycleConfiguration getBucketLifecycleConfiguration(String bucket) {
		return this.client.getBucketLifecycleConfiguration(bucket);
	}
	
	public S3Object getObject(GetObjectRequest request) {
		return this.client.getObject(request);
	}

	public PutObjectResult putObject(PutObjectRequest request) {
		return this.client.putObject(request);
	}

	public ObjectMetadata getObjectMetadata(String bucket, String key) {
		return this.client.getObjectMetadata(bucket, key);
	}

	public ObjectListing listObjects(ListObjectsRequest request) {
		return this.client.listObjects(request);
	}

	public ListObjectsV2Result listObjectsV2(ListObjectsV2Request request) {
		return this.client.listObjectsV2(request);
	}

	public PartListing listParts(ListPartsRequest request) {
		return this.client.listParts(request);
	}

	public void deleteObject(DeleteObjectRequest request) {
		this.client.deleteObject(request);
	}

	public DeleteObjectsResult deleteObjects(DeleteObjectsRequest request) {
		return this.client.deleteObjects(request);
	}

	public InitiateMultipartUploadResult initiateMultipartUpload(InitiateMultipartUploadRequest request) {
		return this.client.initiateMultipartUpload(request);
	}

	public UploadPartResult uploadPart(UploadPartRequest request) {
		return this.client.uploadPart(request);
	}
	public CompleteMultipartUploadResult completeMultipartUpload(CompleteMultipartUploadRequest request) {
		return this.client.completeMultipartUpload(request);
	}
	public void abortMultipartUpload(AbortMultipartUploadRequest request) {
		this.client.abortMultipartUpload(request);
	}
	public CopyObjectResult copyObject(CopyObjectRequest request) {
		return this.client.copyObject(request);
	}
	public void restoreObject(RestoreObjectRequest request) {
		this.client.restoreObject(request);
	}
	public String getEndpoint() {
		return this.endpoint;
	}
	public ObjectMetadata getObject(GetObjectRequest getRequest, File file) {
		return this.client.getObject(getRequest, file);
	}
	public boolean hasUnrecoverableError() {
		return this.unrecoverableError;
	}
	/**
	 * One-way flag: after it is set, the next close retires this client.
	 */
	public void setUnrecoverableError() {
		this.unrecoverableError = true;
	}
	
	public void extendObjectRetention(ExtendObjectRetentionRequest request) {
		this.client.extendObjectRetention(request);
	}
	
	/**
	 * Sets how far the request's input stream may be read and still reset for a retry; the limit
	 * covers the whole object when it fits in one part.
	 */
	public static void setReadlimit(
		AmazonWebServiceRequest request,
		long length,
		long defaultPartSize) {
		int readLimit = DEFAULT_READ_LIMIT;

		// With the default 24 MB part size, readLimit becomes 25,165,824; a part size of
		// Integer.MAX_VALUE or more keeps 1 MiB.
		if ( defaultPartSize < Integer.MAX_VALUE ) {
			readLimit = (int) defaultPartSize;
		}

		// A body that fits within the limit gets one extra byte, e.g. length 1000 gives 1001, so
		// the stream can be read to its end and still be reset.
		if (length <= readLimit ) {
			readLimit = (int) length + 1;
		}
		request.getRequestClientOptions().setReadLimit( readLimit );
	}

	/**
	 * Calculate the retention policy lock expire date by adding lockDuration offsets
	 * from the current time by lockDuration many ChronoUnit measurements.  Normally
	 * a date expiration date requires a set day, setMonth, and setYear but
	 * this makes things more flexible.
	 */
	public static Date calculateLockExpireDate(int lockDuration, ChronoUnit cu)
	{
		// Adds lockDuration units to the current instant, e.g. 30 with ChronoUnit.DAYS gives
		// exactly 30 days from now.
		Instant i = Instant.now().plus(lockDuration, cu);
		return Date.from(i);
	}
}
