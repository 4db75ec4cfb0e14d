/*
 * Implements a cloud storage provider on Google Cloud Storage, mapping the generic bucket and
 * object calls onto the Storage client. connect borrows a client from a static GoogleClientManager
 * shared by all instances and stores it in the storage field, and close hands it back. Any
 * operation needs connect first and close after. Most methods catch every exception and turn it
 * into a ReturnCode through handleException, and count each remote call in cloudStats. Multipart
 * uploads store each part as its own object, compose the parts into the final object and then
 * delete them; a once-a-day sweep in close removes part objects older than a week.
 */
package com.syrerio.dsm.cloud.api;

import com.google.api.gax.paging.Page;
import com.google.cloud.ReadChannel;
import com.google.cloud.WriteChannel;
import com.google.cloud.storage.Blob;
import com.google.cloud.storage.BlobId;
import com.google.cloud.storage.BlobInfo;
import com.google.cloud.storage.Bucket;
import com.google.cloud.storage.BucketInfo;
import com.google.cloud.storage.Storage;
import com.google.cloud.storage.StorageClass;
import com.google.cloud.storage.StorageException;
import com.google.gson.JsonSyntaxException;
import com.syrerio.dsm.cloud.log.Log;
import com.syrerio.dsm.cloud.parse.GoogleCloudPath;
import com.syrerio.dsm.cloud.parse.InvalidCloudPathException;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.ConnectException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.nio.BufferOverflowException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLException;

import org.apache.http.NoHttpResponseException;

public class ProviderGoogle extends AbstractCloudProvider {

	/**
	 * 2 MiB, or 2,097,152 bytes; the upper bound on write chunk size and on the slices that
	 * subBufferWriter hands to a writer.
	 */
	private static final int STREAM_BUFFER_SIZE = 2 * 1024 * 1024;
	private static final int DEFAULT_LISTING_PAGE_SIZE = 1000;

	/**
	 * Identifies one multipart upload for the orphan sweep: the bucket and the GUID whose part
	 * objects sit under "guid/parts".
	 */
	private static class CleanupEntry {
		public CleanupEntry(String bucket, String guid) {
			this.bucket = bucket;
			this.guid =  guid;
		}
		public String bucket;
		public String guid;
		/**
		 * Sums the two string hashes, so entries that are equal by equals always hash alike.
		 */
		@Override
		public int hashCode() {
			return bucket.hashCode() + guid.hashCode();
		}
		@Override
		public boolean equals(Object obj) {
			if (obj instanceof CleanupEntry) {
				CleanupEntry ce = (CleanupEntry)obj;
				if (ce.bucket.equals(bucket) && ce.guid.equals(guid))
					return true;
			}
			return false;
		}
	}
	
	/**
	 * Shared by every instance. initiateMultipartObject adds to it and close walks it, and both do
	 * so while synchronized on this list.
	 */
	private static List<CleanupEntry> cleanup = new ArrayList<CleanupEntry>();
	/**
	 * Starts at class-load time, so the first orphan sweep can run no sooner than a day after the
	 * class loads.
	 */
	private static long lastCleanup = System.currentTimeMillis();

	private static GoogleClientManager clients = new GoogleClientManager();
	/**
	 * Key id from the most recent connect; close does not clear it, so getReadCacheKey keeps
	 * returning it.
	 */
	private String readCacheKey = null;
	private final CloudStats cloudStats = new CloudStats();
	/**
	 * Set by connect and set back to null by close, together with storage.
	 */
	private GoogleClientManager.StorageWrapper storageWrapper = null;
	private Storage storage = null;

	public ProviderGoogle(String cloudEndpoint) {
		super();
		final String METHOD = "<init>";

		// The endpoint is only logged; the client comes from the key passed to connect.
		Log.entry(this, METHOD, cloudEndpoint);
        Log.exit(this, METHOD);
	}

	@Override
	public String getIdentifier() {
		// Reports a key id only between connect and close.
		if (storageWrapper != null) {
			return "google key id: " + storageWrapper.getKeyId();
		} else {
			return "google key id: not set";
		}
	}

	@Override
	public ValidateResult verifyCredentials(String cloudId, String key, String bucketName, ValidateCloudAction action) {
		final String METHOD = "verifyCredentials";

		ValidateResult result = new ValidateResult();
		Log.entry(this, METHOD, "id: %s, bucket name: %s", cloudId, bucketName);

		Bucket bucket = null;

		// When connect fails, the method returns at once and close is not called.
		result.setReturnCode(connect(cloudId, key));

		if (result.getReturnCode() == ReturnCode.Success) {
			try {
				// Passing no fields makes this a bare existence check; a null result means the
				// bucket does not exist or cannot be seen.
				bucket = storage.get(bucketName, Storage.BucketGetOption.fields());
				cloudStats.incrementHeadCount();
			} catch (Exception e) {
				result.setErrorStringFromThrowable(e);
				result.setReturnCode(handleException(e));
				close();
			}
		}
		if (result.getReturnCode() == ReturnCode.Success) {
			if (bucket == null) {
				// A missing bucket gives BucketNameAvailable in test-only mode, is created in
				// create mode and, for any other action, leaves Success in place with bucket still
				// null, so the permission test is skipped.
				if(action == ValidateCloudAction.ValidateCloudTestOnly){
					result.setReturnCode(ReturnCode.BucketNameAvailable);
				}
				else if (action == ValidateCloudAction.ValidateCloudCreateBucket) {
					try {
						Log.trace(this, METHOD, "Creating bucket %s based on hidden parameter.", bucketName);
						bucket = storage.create(BucketInfo.of(bucketName));
						cloudStats.incrementPutCount();
					} catch (Exception e) {
						result.setErrorStringFromThrowable(e);
						result.setReturnCode(handleException(e));
					}
				}
			}
			// The object-level check runs under "bucketName/testcntr", and its code replaces
			// Success as the result.
			if (bucket != null &&  result.getReturnCode() == ReturnCode.Success)
				result.setReturnCode(testObjectLevelPermissions(bucketName + "/testcntr", result));
			close();
		}

		Log.exit(this, METHOD, result.getReturnCode());
		return result;
	}

	@Override
	public ReturnCode connect(String id, String password) {
		final String METHOD = "connect";
		ReturnCode rc = ReturnCode.Success;

		try {
			storageWrapper = clients.getClient(password);
			storage = storageWrapper.client;
			Log.trace(this, METHOD, "using key id: %s", storageWrapper.getKeyId());
			readCacheKey = storageWrapper.getKeyId();
		} catch (Exception ioe) {
			rc = handleException(ioe);
		}
		return rc;
	}

	@Override
	public ReturnCode close() {
		final String METHOD = "close";

		final long delay = 24 * 60 * 60 * 1000; // 1 day
		// Double-checked timing test: the cheap unlocked check skips the lock on most calls, and
		// the second check inside the lock stops two threads from both sweeping.
		if (ProviderGoogle.lastCleanup < (System.currentTimeMillis() - delay)) {
			synchronized (ProviderGoogle.cleanup) {
				if (ProviderGoogle.lastCleanup < (System.currentTimeMillis() - delay)) {
					Log.trace(this, METHOD, "Last part clean up was %s, going to do one now.", new Date(ProviderGoogle.lastCleanup).toString() );
					// The timestamp moves forward before the sweep, so threads waiting on the lock
					// see a fresh time and skip it.
					ProviderGoogle.lastCleanup = System.currentTimeMillis();
					// Runs before the client is handed back below, because the sweep uses this
					// instance's storage field.
					cleanUpOldOrphanedParts();
				}
			}
		}
		clients.returnClient(storageWrapper);
		storage = null;
		storageWrapper = null;
		return ReturnCode.Success;
	}

	@Override
	public ReturnCode createContainer(String bucketName, boolean doCreate) {
		ReturnCode rc = ReturnCode.InternalError;

		try {
			GoogleCloudPath cp = new GoogleCloudPath(bucketName);
			// Only checks that the bucket exists; doCreate does not change what this method does.
			Bucket bucket = storage.get(cp.getBucketName(), Storage.BucketGetOption.fields());
			cloudStats.incrementHeadCount();
			if (bucket == null)
				rc = ReturnCode.BucketNameAvailable;
			else
				rc = ReturnCode.Success;
		} catch (Exception e) {
			rc = handleException(e);
		}

		if (rc == ReturnCode.Success)
			rc = testObjectLevelPermissions(bucketName, null);

		// Folds both permission failures into one bucket-level code, whether they come from the
		// lookup or from the object test.
		if (rc == ReturnCode.HTTP_Unauthorized || rc == ReturnCode.HTTP_Forbidden)
			rc = ReturnCode.BucketNameNotAuthorized;

		return rc;
	}

	@Override
	public ReturnCode deleteContainer(String bucketName) {
		ReturnCode rc = ReturnCode.InternalError;

		try {
			GoogleCloudPath cp = new GoogleCloudPath(bucketName);

			// cp strips the path down to the bucket name, so "bkt/dir" deletes bucket "bkt".
			storage.delete(cp.getBucketName());
			cloudStats.incrementDeleteCount();
			rc = ReturnCode.Success;
		} catch (Exception e) {
			rc = handleException(e);
		}
		return rc;
	}


	@Override
	public UploadResult writeObject(String bucketName, String name, ByteBuffer header, ByteBuffer bb, int storageClass, int initialLockDurationInDays, ChronoUnit lockDurationUnits) {
		ReturnCode rc = ReturnCode.InternalError;
		try {
			BlobInfo blobInfo = buildBlobInfo(bucketName, name, storageClass);

			// Both buffers are rewound so that each one is sent from position 0 up to its limit.
			header.rewind();
			bb.rewind();

			try (WriteChannel writer = storage.writer(blobInfo)) {
				// Chunk size is the combined length capped at 2 MiB. For example, a 512-byte
				// header with a 1,000,000-byte body gives 1,000,512.
				writer.setChunkSize(this.getBufferSize(header.limit()+bb.limit()));

				// The inner catch keeps the writer inside try-with-resources, so it is still
				// closed after a failed write. The outer catch covers building the BlobInfo and
				// errors thrown on close.
				try {
					writer.write(header);
					writer.write(bb);
					cloudStats.incrementPutCount();
					cloudStats.addBytesSent(header.limit()+bb.limit());
					rc = ReturnCode.Success;
				} catch (Exception e) {
					rc = handleException(e);
				}
			}
		} catch (Exception e) {
			rc = handleException(e);
		}

		return new UploadResult(rc);
	}

	@Override
	public ReturnCode readObject(String bucketName, String name, ByteBuffer bb, long offset, long bytesToRead, String vid) {
		ReturnCode rc = ReturnCode.InternalError;
		final String METHOD = "readObject";

		Log.entry(this, METHOD, name);
		// Thrown before the try block, so the caller gets this exception and not a ReturnCode.
		if (bb.capacity() < bytesToRead) {
			throw new BufferOverflowException();
		}

		BlobId blobId = buildBlobId(bucketName, name);
		try {
			bb.clear();
			// Capping the limit at bytesToRead makes read stop after that many bytes even when the
			// buffer is larger.
			bb.limit((int)bytesToRead);

			try (ReadChannel reader = storage.reader(blobId))	{
				Log.trace(this, METHOD, "prepping reader");
				reader.setChunkSize((int) bytesToRead);
				reader.seek(offset);

				// Ends when read returns -1 at end of object or 0 once the buffer reaches its
				// limit.
				while (reader.read(bb) > 0)
					Log.trace(this, METHOD, "read into buffer");
			}

			// Flip leaves position 0 and limit at the count of bytes actually read, ready for the
			// caller.
			bb.flip();
			Log.trace(this, METHOD, "finished reading into buffer");
			cloudStats.incrementGetCount();
			// Adds the requested count, not the count that was actually read.
			cloudStats.addBytesReceived(bytesToRead);

			rc = ReturnCode.Success;
		} catch (Exception e) {
			rc = handleException(e);
		}

		return rc;
	}

	@Override
	public AuditResult auditObject(String bucketName, String name, String tag, String vid) {
		final String METHOD = "auditObject";

		AuditResult result = new AuditResult(ReturnCode.InternalError);
		try {
			BlobId blobId = buildBlobId(bucketName, name);
			Blob b = storage.get(blobId);
			cloudStats.incrementHeadCount();
			if (b == null) {
				result.setReturnCode(ReturnCode.ObjectMissing);
				return result;
			}

			// The CRC32C checksum serves as the object's tag, and the caller's tag is compared
			// against it.
			String eTag = b.getCrc32c();
			result.setObjectMetadata(eTag, b.getSize());
			// A null tag skips the comparison, so only existence and metadata are checked.
			if (tag != null) {
				if (!tag.equals(eTag)) {
					Log.trace(this, METHOD, "%s; Expected eTag: %s; Was %s", blobId.getName(), tag, eTag);
					result.setReturnCode(ReturnCode.ObjectDamaged);
					return result;
				}
			}
			result.setReturnCode(ReturnCode.Success);
		} catch (Exception e) {
			result.setReturnCode(handleException(e));
			return result;
		}
		return result;
	}

	@Override
	public ReturnCode deleteObjects(String bucketName, String[] names, String[] vids) {
		return deleteObjects(bucketName, names, vids, 0);
	}

	@Override
	public ReturnCode deleteObjects(String cloudConstruct, String[] objectNames, String[] versionIDs, int minAgeInDays) {
		final String METHOD = "deleteObjects";
		ReturnCode rc = ReturnCode.InternalError;

		try {
			List<BlobId> blobs = new ArrayList<BlobId>();
			for (String k : objectNames) {
				BlobId blobId = buildBlobId(cloudConstruct, k);

				Blob b = null;
				// With minAgeInDays at 0 nothing is looked up and every name is deleted. Otherwise
				// each object is fetched for its creation time.
				if (minAgeInDays > 0) {
					b = storage.get(blobId);
					cloudStats.incrementHeadCount();
				}

				// A missing object, where b is null, is skipped. For example, minAgeInDays 2
				// converts to 172,800,000 ms, and only objects older than that are queued.
				if (minAgeInDays == 0 ||
					(b != null &&
					 (System.currentTimeMillis() - b.getCreateTime())
					 > TimeUnit.MILLISECONDS.convert(minAgeInDays, TimeUnit.DAYS)))
				{
					Log.trace(this, METHOD, "deleting: %s", blobId.getName());
					blobs.add(blobId);
				}
			}
			if (!blobs.isEmpty()) {
				// One batch delete for the whole list, counted as a single delete in the stats.
				storage.delete(blobs);
				cloudStats.incrementDeleteCount();
			}
			rc = ReturnCode.Success;
		} catch (Exception e) {
			rc = handleException(e);
		}

		return rc;
	}

	@Override
	public ReturnCode deleteLargeObjects(String cloudConstruct, String[] objectNames, String[] versionIDs) {
		final String METHOD = "deleteLargeObjects";
		ReturnCode rc = ReturnCode.InternalError;

		try {
			List<BlobId> blobs = new ArrayList<BlobId>();
			for (String k : objectNames) {
				Log.trace(this, METHOD, "deleting: %s %s", cloudConstruct, k);
				// Unlike buildBlobId, this does not parse cloudConstruct as a cloud path; the
				// bucket name and keys are used exactly as given.
				BlobId blobId = BlobId.of(cloudConstruct, k);
				blobs.add(blobId);
			}
			storage.delete(blobs);
			rc = ReturnCode.Success;
		} catch (Exception e) {
			rc = handleException(e);
		}

		return rc;
	}

	@Override
	public CloudStats getStats() {
		return cloudStats;
	}

	@Override
	public String[] sortedListOfObjects(String bucketName, String startingMarker) {
		final String METHOD = "sortedListOfObjects";

		ReturnCode rc = ReturnCode.Success;
		final ArrayList<String> results = new ArrayList<String>();

		String bucket = "";
		String nextMarker = "";
		String keyName = "";
		boolean subdirSpec = false;

		try {
			List<Storage.BlobListOption> options = new ArrayList<Storage.BlobListOption>();

			// A slash after the first character splits bucket from prefix, so "bkt/dir/sub" lists
			// bucket "bkt" with prefix "dir/sub". A leading slash is not treated as a split.
			if (bucketName.indexOf("/") > 0) {
				subdirSpec = true;
				bucket = bucketName.substring(0, bucketName.indexOf("/"));
				options.add(Storage.BlobListOption.prefix(bucketName.substring(bucketName.indexOf("/") + 1)));
			} else {
				bucket = bucketName;
			}

			if (startingMarker != null && !startingMarker.isEmpty()) {
				options.add(Storage.BlobListOption.pageToken(startingMarker));
			}

			options.add(Storage.BlobListOption.pageSize(DEFAULT_LISTING_PAGE_SIZE));

			Page<Blob> blobs = storage.list(bucket, options.toArray(new Storage.BlobListOption[options.size()]));
			cloudStats.incrementListCount();

			if (blobs.hasNextPage()) {
				nextMarker = blobs.getNextPageToken();
			}

			Iterator<Blob> blobIterator = blobs.getValues().iterator();
			// Caps the keys at the same 1000 that was asked for as the page size.
			while (blobIterator.hasNext() && results.size() < DEFAULT_LISTING_PAGE_SIZE) {
				BlobId blobId = blobIterator.next().getBlobId();

				keyName = blobId.getName();
				if (subdirSpec) {
					// Under a prefix, only the text after the last slash is kept, so "dir/sub/x"
					// becomes "x".
					keyName = keyName.substring(keyName.lastIndexOf('/') + 1);
				}

				// Keys longer than 100 characters are logged and left out of the result.
				if (keyName == null || keyName.length() > 100) {
					Log.trace(this, METHOD, "Key %s too big.", keyName);
					continue;
				}
				results.add(keyName);
			}

			// The array returned is the keys, then the next page token if there is one, and last
			// of all the return code value as a string. For example, keys x and y with more pages
			// give [x, y, token, MoreResults value].
			if (!nextMarker.equals("")) {
				rc = ReturnCode.MoreResults;
				results.add(nextMarker);
			}
		} catch (Exception e) {
			rc = handleException(e);
		}

		results.add("" + rc.getValue());
		return results.toArray(new String[results.size()]);
	}

	@Override
	public ListingResult listObjects(String containerName, String prefix, String delimiter, String after, String startingMarker, int maxKeys) {
		final String METHOD = "listObjects";

		ListingResult result = new ListingResult();

		int pageSize = 0;

		try {
			List<Storage.BlobListOption> options = new ArrayList<Storage.BlobListOption>();

			options.add(Storage.BlobListOption.prefix(prefix));

			// The delimiter is applied only when there is also a non-empty prefix.
			if (prefix != null && !prefix.isEmpty() && delimiter != null && !delimiter.isEmpty()) {
				options.add(Storage.BlobListOption.delimiter(delimiter));
			}

			// A start-after key is logged and otherwise ignored; paging works only through the
			// page token.
			if (after != null && !after.isEmpty()) {
				Log.trace(this, METHOD, "startAfter = %s, ignoring.", after);
			}

			if (startingMarker != null && !startingMarker.isEmpty()) {
				options.add(Storage.BlobListOption.pageToken(startingMarker));
			}

			// A maxKeys of zero or less falls back to 1000.
			pageSize = maxKeys > 0 ? maxKeys : DEFAULT_LISTING_PAGE_SIZE;

			options.add(Storage.BlobListOption.pageSize(pageSize));

			Page<Blob> blobs = storage.list(containerName, options.toArray(new Storage.BlobListOption[options.size()]));

			result.withObjectListing(blobs, pageSize).withReturnCode(ReturnCode.Success);
		} catch (Exception e) {
			result.setReturnCode(handleException(e));
		}

		return result;
	}

	/**
	 * Maps the numeric storage class code onto a Google StorageClass through CloudStorageClass.
	 */
	private BlobInfo buildBlobInfo(String bucketName, String name, int storageClass) {
		StorageClass stgClass = CloudStorageClass.getGoogleStorageClassBySPValue(storageClass);
		return BlobInfo.newBuilder(buildBlobId(bucketName, name)).setStorageClass(stgClass).build();
	}

	/**
	 * Wraps the checked path exception in a RuntimeException, so callers' catch-all blocks send it
	 * to handleGeneralException.
	 */
	private BlobId buildBlobId (String cloudConstruct, String name) {
		try {
			GoogleCloudPath cp = new GoogleCloudPath(cloudConstruct, name);
			return BlobId.of(cp.getBucketName(), cp.getFullKey());
		} catch (InvalidCloudPathException icpe) {
			throw new RuntimeException(icpe);
		}
	}

	/**
	 * Returns the size itself below 2 MiB and 2 MiB otherwise. For example, 500,000 gives 500,000
	 * and 10,000,000 gives 2,097,152.
	 */
	private int getBufferSize(long fileSize) {
		if (fileSize < STREAM_BUFFER_SIZE) {
			return (int)fileSize;
		}
		return STREAM_BUFFER_SIZE;
	}

	@Override
	public UploadResult uploadFile(String containerName, String name, String fileName, long fileSize, long ctlAddress, int storageClass, int initialLockDurationInDays) {
		final String METHOD = "uploadFile";

		UploadResult result = new UploadResult(ReturnCode.InternalError);
		long totalBytesWritten = 0;
		RandomAccessFile f = null;
		LimitedFileChannel fc = null;

		try {
			BlobInfo blobInfo = buildBlobInfo(containerName, name, storageClass);

			// An empty object is created first, and its writer then streams the file content into
			// it.
			Blob b = storage.create(blobInfo);
			f = new RandomAccessFile(fileName, "r");
			FileChannel chan = f.getChannel();
			// The file channel is wrapped with fileSize, which is also the byte count that the
			// write loop's total is checked against.
			fc = new LimitedFileChannel(chan, fileSize);

			int bufferSize = getBufferSize(fileSize);
			ByteBuffer streamBuffer = ByteBuffer.allocate(bufferSize);
			int bytesInBuffer;
			int bytesWritten;

			try (WriteChannel writer = b.writer()){
				writer.setChunkSize(bufferSize);

				// Each pass fills the buffer from the file, flips it to drain, then clears it for
				// the next read.
				while (fc.read(streamBuffer) != -1) {
					streamBuffer.flip();
					bytesInBuffer = streamBuffer.limit();
					bytesWritten = 0;

					//Write until we've drained the buffer.
					while (bytesWritten < bytesInBuffer) {
						// write can take fewer bytes than remain, so the inner loop repeats until
						// the whole buffer has been consumed.
						bytesWritten += writer.write(streamBuffer);
					}

					if (bytesWritten > 0) {
						totalBytesWritten += bytesWritten;
						cloudStats.addBytesSent(bytesWritten);
					}

					streamBuffer.clear();
				}
			}

			// Success only when every byte was sent; the object is then fetched again to get its
			// final size and CRC32C.
			if (totalBytesWritten == fileSize) {
				cloudStats.incrementPutCount();
				b = storage.get(blobInfo.getBlobId());
				cloudStats.incrementHeadCount();

				String eTag = b.getCrc32c();
				result = new UploadResult(ReturnCode.Success, blobInfo.getName(), b.getSize(), eTag, blobInfo.getBucket());
			} else {
				Log.trace(this, METHOD, "totalBytesWritten %d != length %d", totalBytesWritten, fileSize);
				result = new UploadResult(ReturnCode.CloudWriteError, blobInfo.getName(), b.getSize(), "", blobInfo.getBucket());
			}
		} catch (Exception e) {
			result.setReturnCode(handleException(e));
		} finally {
			// The wrapper is closed before the file. Close failures are logged and leave the
			// result unchanged.
			if (fc != null) {
				try {
					fc.close();
				} catch (IOException ioe) {
					Log.ffdc(this, METHOD, "Unable to close LimitedFileChannel", ioe);
				}
			}

			if (f != null) {
				try {
					f.close();
				} catch (IOException ioe) {
					Log.ffdc(this, METHOD, "Unable to close RandomAccessFile: "+fileName, ioe);
				}
			}
		}
	
		return result;
	}

	@Override
	public ReturnCode downloadFile(String containerName, String name, String fileName, boolean multi) {
		ReturnCode rc = ReturnCode.InternalError;
		FileOutputStream outStream = null;

		try {
			BlobId blobId = buildBlobId(containerName, name);
			Blob blob = storage.get(blobId);

			try (ReadChannel chan = blob.reader()) {
				outStream = new FileOutputStream(fileName);
				// Copies exactly blob.getSize() bytes from the read channel into the file,
				// starting at file offset 0.
				outStream.getChannel().transferFrom(chan, 0, blob.getSize());
			}
			cloudStats.incrementGetCount();
			cloudStats.addBytesReceived(blob.getSize());

			rc = ReturnCode.Success;

		} catch (Exception e) {
			rc = handleException(e);
		} finally {
			if (outStream != null) {
				try {
					outStream.close();
				} catch (IOException ioe) {
					// A close failure is logged through handleException, but its code is not
					// stored, so rc keeps its earlier value.
					handleException(ioe);
				}
			}
		}
		return rc;
	}

	@Override
	public UploadResult writeBuffer(String bucketName, String name, ByteBuffer buffer, int storageClass, int initialLockDurationInDays) {
		BlobInfo blobInfo = buildBlobInfo(bucketName, name, storageClass);
		return writeBuffer(blobInfo, buffer);
	}

	/**
	 * The result stays InternalError unless the whole buffer was written and the object fetched
	 * afterwards has a non-zero size. An empty buffer is logged and also ends as InternalError.
	 */
	private UploadResult writeBuffer(BlobInfo blobInfo, ByteBuffer bb) {
		final String METHOD = "writeBuffer";
		UploadResult result = new UploadResult(ReturnCode.InternalError);
		int length = 0;
		int amount = 0;

		try {
			Blob b = storage.create(blobInfo);

			bb.rewind();
			try (WriteChannel writer = b.writer()){
				length = bb.limit();
				amount = subBufferWriter(writer, bb);
				cloudStats.incrementPutCount();
				cloudStats.addBytesSent(amount);
			}

			if (amount == 0 && length == 0) {
				Log.ffdc(this, METHOD, blobInfo.getName() + " attempted to write 0 bytes.");
			} else if ( amount != length) {
				Log.ffdc(this, METHOD, blobInfo.getName() + " amount written " + amount + " does not match the length " + length);
			} else {
				b = storage.get(blobInfo.getBlobId());
				cloudStats.incrementHeadCount();

				if (b.getSize() == 0) {
					Log.ffdc(this, METHOD, blobInfo.getName() + " blob metadata not retrieved.");
				} else {
					String eTag = b.getCrc32c();
					result = new UploadResult(ReturnCode.Success, blobInfo.getName(), b.getSize(), eTag, blobInfo.getBucket());
				}
			}

		} catch (Exception e) {
			result.setReturnCode(handleException(e));
		}
		return result;
	}

	/*
	 * Does NOT call bb.rewind.  Should have that already done before calling this method.  
	 */
	private int subBufferWriter(final WriteChannel writer, ByteBuffer bb) throws IOException {
		// For example, a 5,242,880-byte buffer goes out in slices of 2,097,152, 2,097,152 and
		// 1,048,576 bytes. On return, bb's limit is back at its full length and its position is at
		// the start of the last slice.
		int fullLength = bb.limit();
		final int subBufferSize = Math.min(STREAM_BUFFER_SIZE, fullLength);
		int amountWritten = 0;
		int subAmountWritten;
		int nextChunkSize;

		writer.setChunkSize(subBufferSize);
		
		while (amountWritten < fullLength) {
			bb.position(amountWritten);

			nextChunkSize = Math.min(subBufferSize, fullLength-amountWritten);
			bb.limit(amountWritten + nextChunkSize);
			// The slice has its own position, so the write calls advance the slice and leave bb's
			// position alone.
			final ByteBuffer subBuffer = bb.slice();
		
			subAmountWritten = 0;

			//Write until we've drained the buffer.
			while (subAmountWritten < nextChunkSize) {
				subAmountWritten += writer.write(subBuffer);
			}

			amountWritten += subAmountWritten;
		}

		return amountWritten;
	}

	private ReturnCode handleException(Exception e) {
		final String METHOD = "handleException";
		Log.exception(this, METHOD, e);

		String ffdcString;

		if (e instanceof StorageException) {

			StorageException se = (StorageException) e;

			int httpStatus = se.getCode();
			final String reasonString = se.getReason();

			ffdcString = se.getClass().getName() + " " + se.getMessage() + "; HTTP Status Code: " + httpStatus + "; reasonString: " + reasonString;
			if (se.getCause() != null) {
				ffdcString += "; cause: " + se.getCause();
			}
			Log.ffdc(this, METHOD, ffdcString);

			// Causes are checked in order from most specific. ConnectException is a
			// SocketException, so it has to be matched here as NotConnected before the
			// lost-connection branch below can catch it.
			if ((se.getCause() instanceof UnknownHostException) || (se.getCause() instanceof ConnectException)
					|| (se.getCause() instanceof SocketTimeoutException) || (se.getCause() instanceof SSLException)) {
				return ReturnCode.NotConnected;
			} else if ((se.getCause() instanceof SocketException) || (se.getCause() instanceof NoHttpResponseException)) {
				return ReturnCode.ConnectException_LostConnection;
			} else if ((httpStatus >= 400 && httpStatus < 600) || httpStatus == ReturnCode.HTTP_MovedPermanently.getValue())
				return ReturnCode.lookupHTTPStatus(httpStatus);
			else if (httpStatus != 0) {
				return ReturnCode.HTTP_Unknown;
			} else {
				return ReturnCode.InternalError;
			}
		} else if (e instanceof JsonSyntaxException) {
			JsonSyntaxException jse = (JsonSyntaxException) e;
			ffdcString = jse.getClass().getName() + " " + jse.getMessage();
			if (jse.getCause() != null) {
				ffdcString += "; cause: " + jse.getCause();
			}
			Log.ffdc(this, METHOD, ffdcString);
			return ReturnCode.NotConnected;
		} else if (e instanceof IOException) {
			IOException ioe = (IOException) e;
			ffdcString = ioe.getClass().getName() + " " + ioe.getMessage();
			if (ioe.getCause() != null) {
				ffdcString += "; cause: " + ioe.getCause();
			}
			Log.ffdc(this, METHOD, ffdcString);
			return ReturnCode.NotConnected;
		} else {
			// Any exception that is not from Storage, JSON or IO, including the RuntimeException
			// from buildBlobId, is mapped by the base class.
			return super.handleGeneralException(e, "ProviderGoogle");
		}
	}

	/*
	 * Multi-part upload methods.
	 */
	@Override
	public UploadResult initiateMultipartObject(String containerName, String name, int storageClass, int initialLockDurationInDays) {
		UploadResult ur = null;
		Bucket bucket = null;

		try {
			GoogleCloudPath gcp = new GoogleCloudPath(containerName, name);
			bucket = storage.get(gcp.getBucketName(), Storage.BucketGetOption.fields());
			cloudStats.incrementHeadCount();
			// The bucket and GUID are recorded so the daily sweep can later delete parts left
			// behind by this upload; a missing bucket gives BucketNameAvailable and no entry is
			// recorded.
			if (bucket != null) {
				synchronized (ProviderGoogle.cleanup) {
					ProviderGoogle.cleanup.add(new ProviderGoogle.CleanupEntry(gcp.getBucketName(), gcp.getGUIDFromSubdir()));
				}
				ur = new UploadResult(ReturnCode.Success, gcp.getBucketName(), gcp.getFullKey(), "google");
			} else {
				ur = new UploadResult(ReturnCode.BucketNameAvailable);
			}
		} catch (Exception e) {
			ur = new UploadResult(handleException(e));
		}

		return ur;
	}

	@Override
	public UploadResult writeObjectPart(String bucketName, String name, String uploadId, ByteBuffer bb, int part) {
		UploadResult ur = new UploadResult(ReturnCode.InternalError);

		try {
			GoogleCloudPath cp = new GoogleCloudPath(bucketName, name);

			// Each part is stored as its own STANDARD object under the part key for its number;
			// the requested storage class is applied only when the upload completes.
			BlobInfo bi = BlobInfo.newBuilder(cp.getBucketName(), cp.getPartKey(part)).setStorageClass(StorageClass.STANDARD).build();
			ur =  writeBuffer(bi, bb);

			if (ur.isSuccessful()) {
				// writeBuffer has counted the put and the bytes sent
				ur = new UploadResult(ReturnCode.Success, ur.getObjectKey(), ur.getBytesUploaded(), ur.getObjectKey(), bi.getBucket());
			}
		} catch (Exception e) {
			ur.setReturnCode(handleException(e));
		}

		return ur;
	}

	@Override
	public UploadResult completeMultipartObject(String bucketName, String name, String uploadId, ArrayList<String> uploadParts, int storageClass, int initialLockDurationInDays) {
		final String METHOD = "completeMultipartObject";

		UploadResult result = new UploadResult(ReturnCode.InternalError);

		GoogleCloudPath cp = null;
		GoogleComposer compHelper = null;
		Blob oldBlob = null;
		Blob b = null;
		List<BlobId> blobs = new ArrayList<BlobId>();

		try {
			cp = new GoogleCloudPath(bucketName, name);
			StorageClass stgClass = CloudStorageClass.getGoogleStorageClassBySPValue(storageClass);
			compHelper = new GoogleComposer(cp, uploadParts, stgClass);

			// GoogleComposer hands out compose requests until it runs out. b ends up as the last
			// object composed, which is the finished object.
			while (compHelper.hasNext()) {
				b = storage.compose(compHelper.getNext());
				cloudStats.incrementPostCount();

				if (b != null)
					Log.trace(this, METHOD, "Composed: %s %s", b.getBucket(), b.getName());
			}

			if (b != null) {
				Blob newBlob = null;
				// Compose output is not written in the requested class here, so a copy is made
				// into that class and the composed original is queued for deletion.
				if (stgClass != StorageClass.STANDARD) {
					Log.trace(this, METHOD, "Copying %s to %s.", b.getName(), stgClass.name());
					newBlob = storage.copy(compHelper.copyToStorageClass(b.getBlobId())).getResult();
					cloudStats.incrementPostCount();
					if (newBlob != null) {
						oldBlob = b;
						b = newBlob;
					}
				}

				result = new UploadResult(ReturnCode.Success, b.getName(), b.getSize(), b.getCrc32c(), b.getBucket());
			} else {
				Log.ffdc(this, METHOD, "Compose did not return a result");
				result.setReturnCode(ReturnCode.InternalError);
			}
		} catch (Exception e) {
			// The composed object from a failed attempt is also deleted, along with the parts.
			if (b != null) {
				blobs.add(b.getBlobId());//Add an orphan that resulted from an error to the delete list
				Log.trace(this, METHOD, "Added: %s %s to deletion list due to error", b.getBucket(), b.getName());
			}
			result.setReturnCode(handleException(e));
		} finally {
			// Runs on success and on failure, but only once the path and composer were built. It
			// deletes every part, the head part if the composer used one, and the pre-copy object.
			if (cp != null && compHelper != null) {
				try {
					for (String k : uploadParts) {
						blobs.add(BlobId.of(cp.getBucketName(), k));
					}

					if (compHelper.isThereAHeadPart()) {
						blobs.add(BlobId.of(cp.getBucketName(), cp.getPartPrefix() + "head"));
					}

					if (oldBlob != null) {
						blobs.add(oldBlob.getBlobId());
					}
					storage.delete(blobs);
					cloudStats.incrementDeleteCount();
				} catch (Exception e) {
					// A failed cleanup delete is logged and does not change the result.
					handleException(e);
				}
			}
		}

		return result;
	}

	@Override
	public ReturnCode abortMultipartObject(String bucketName, String name, String uploadId) {
		ReturnCode rc = ReturnCode.InternalError;

		try {
			GoogleCloudPath cp = new GoogleCloudPath(bucketName, name);
			Storage.BlobListOption option = Storage.BlobListOption.prefix(cp.getPartPrefix());
			Page<Blob> blobs = storage.list(cp.getBucketName(), option);
			cloudStats.incrementListCount();

			List<BlobId> deleteList = new ArrayList<BlobId>();
			// iterateAll follows every page, so the delete list holds all parts under the prefix,
			// not only the first page.
			Iterator<Blob> blobIterator = blobs.iterateAll().iterator();
			while (blobIterator.hasNext()) {
				BlobId blobId = blobIterator.next().getBlobId();
				deleteList.add(blobId);
			}
			if (!deleteList.isEmpty()) {
				storage.delete(deleteList);
				cloudStats.incrementDeleteCount();
			}
			rc = ReturnCode.Success;
		} catch (Exception e) {
			rc = handleException(e);
		}

		return rc;
	}

	@Override
	public MetadataResult getObjectMetadata(String cloudConstruct, String name) {
		MetadataResult result = new MetadataResult(ReturnCode.InternalError);

		try {
			BlobId blobId = buildBlobId(cloudConstruct, name);
			Blob blob = storage.get(blobId);
			cloudStats.incrementHeadCount();
			if (blob == null){
				result.setReturnCode(ReturnCode.ObjectMissing);
				return result;
			}

			result.setGoogleObjectMetadataFromBlob(blob);

			result.setReturnCode(ReturnCode.Success);
		} catch (Exception e) {
			result.setReturnCode(handleException(e));
		}

		return result;
	}

	/**
	 * Called only from close while holding the lock on cleanup, and it uses this instance's client
	 * before close hands it back.
	 */
	private void cleanUpOldOrphanedParts() {
		final String METHOD = "cleanUpOldOrphanedParts";
		Log.entry(this, METHOD);

		// 604,800,000 ms, a value that fits in an int, so the product does not overflow.
		long oneWeekAgo = System.currentTimeMillis()-(7*24*60*60*1000);
		for (ProviderGoogle.CleanupEntry ce : ProviderGoogle.cleanup) {
			try {
				Log.trace(this, METHOD, "clean up for %s: %s", ce.bucket, ce.guid);
				List<Storage.BlobListOption> options = new ArrayList<Storage.BlobListOption>();
				String prefix = ce.guid + "/parts";
				options.add(Storage.BlobListOption.prefix(prefix));

				Page<Blob> blobs = storage.list(ce.bucket, options.toArray(new Storage.BlobListOption[options.size()]));
				cloudStats.incrementListCount();

				List<BlobId> deleteList = new ArrayList<BlobId>();
				Iterator<Blob> blobIterator = blobs.iterateAll().iterator();
				while (blobIterator.hasNext()) {
					Blob blob = blobIterator.next();
					// Only parts created more than a week ago are deleted, so parts still being
					// written by a current upload are kept.
					if (blob.getCreateTime() < oneWeekAgo) {
						Log.trace(this, METHOD, "deleting: %s %s created: %s", blob.getBucket(), blob.getName(), new Date(blob.getCreateTime().longValue()).toString());
						deleteList.add(blob.getBlobId());
					}
				}
				if (!deleteList.isEmpty()) {
					storage.delete(deleteList);
					cloudStats.incrementDeleteCount();
				}
			} catch (Exception e) {
				handleException(e);
			}
		}

		Log.exit(this, METHOD);
	}

	@Override
	public String getReadCacheKey() {
		return readCacheKey;
	}

}
