/*
 * Wraps a cloud storage Provider behind an API that never lets an ordinary Exception escape: most
 * calls return either an int form of a ReturnCode or a result object carrying one, and Errors are
 * logged and rethrown. Each instance holds one provider, chosen by connect or verifyCredentials
 * through CloudTypeParser and cleared for use only by a successful connect, so the expected order
 * is connect, then object operations, then close. All instances share a static read-cache map,
 * keyed by the provider's read cache key, that readObject, hintReadList and the cache management
 * calls consult. Loading the class also starts a periodic memory trace and a background
 * SPContainerHandler thread.
 */
package com.syrerio.dsm.cloud.api;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.Logger;

import com.syrerio.dsm.cloud.Natives;
import com.syrerio.dsm.cloud.demote.SPContainerHandler;
import com.syrerio.dsm.cloud.log.Log;
import com.syrerio.dsm.cloud.log.SPLogLevel;

import java.io.IOException;
import java.net.ConnectException;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;
import java.nio.ByteBuffer;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.SSLException;

import org.slf4j.LoggerFactory;

public class CloudHandler {

	/**
	 * Live-instance counter: the constructor increments it and finalize decrements it, so trace
	 * output shows how many handlers remain.
	 */
	private static AtomicInteger cloudHandlerCount = new AtomicInteger();
	private static TimerTask task = null;
	static {
		// Set once at class load, before any handler or provider exists, so it is already in place
		// when providers are created later.
		System.setProperty("com.ibm.crypto.provider.doAESInHardware", "true");

		/** Memory monitoring - writes memory usage to trace periodically. */
		task = new TimerTask() {
			@Override
			public void run() {
				// Runs on the Timer thread; "used" is heap currently taken, total minus free,
				// while max is the ceiling the heap may grow to.
				long total = Runtime.getRuntime().totalMemory();
				long max = Runtime.getRuntime().maxMemory();
				long free = Runtime.getRuntime().freeMemory();
				long used = total - free;
				Log.trace(this, "run", "Memory update: %d bytes total, %d bytes max, %d bytes free, %d bytes used.", total, max, free, used);
			}
		};
		// Delay 0 traces memory at once, then repeats every 2 * 60 * 1000 = 120000 ms for as long
		// as the JVM runs.
		new Timer().schedule(task, 0, 2 * 60 * 1000);// 2*60*1000 = 120sec = 2min

		// Started once per class load, not per handler, so every CloudHandler in the JVM shares
		// this one thread.
		Thread thread = new Thread(new SPContainerHandler());
		thread.start();
	}

	/**
	 * Set by connect and by verifyCredentials, under CONNECT_DISCONNECT_LOCK. Every other
	 * operation reads it without that lock.
	 */
	private Provider provider = null;
	// high contention shouldn't be an issue with this atomic boolean
	private AtomicBoolean isConnected = new AtomicBoolean(false);
	// this lock is used to shared between connect/disconnect
	private Object CONNECT_DISCONNECT_LOCK = new Object();
	/**
	 * Refreshed from the provider at the start of each cache-related call, so it always reflects
	 * the provider in use at that moment.
	 */
	private String readCacheKey = null;
	/**
	 * Shared by all handlers. Handlers whose providers return the same read cache key use one
	 * ContainerReadCache, which can hold caches for several ids.
	 */
	private static ConcurrentHashMap<String, ContainerReadCache> CRC = new ConcurrentHashMap<String, ContainerReadCache>();
	/**
	 * Only updateReadCache takes this lock, so it serializes creating, replacing and sweeping map
	 * entries. Readers elsewhere rely on ConcurrentHashMap alone.
	 */
	private static Object CRC_LOCK = new Object();
	/**
	 * Set by getCloudStats so that finalize does not record the same statistics a second time.
	 */
	private volatile boolean sentStats = false;
	/**
	 * Stays -1 until hintReadList, updateReadCache, evictReadCache, getCacheStats or
	 * getCloudReadCacheStats stores a caller id. finalize records stats only once it is set.
	 */
	private volatile int id = -1;

	/**
	 * Only counts and traces; no provider exists until connect or verifyCredentials runs.
	 */
	public CloudHandler() {
		final String METHOD = "<init>";
		int count = cloudHandlerCount.incrementAndGet();
		Log.entry(this, METHOD, "CloudHandler created; count %d", count);
		Log.exit(this, METHOD);
	}

	@Override
	protected void finalize() throws Throwable {
		final String METHOD = "finalize";
		// Stats are sent before the close below, while the provider is still usable, and only if
		// an id was recorded and getCloudStats was not already called.
		if (!sentStats && id != -1) {
			Log.trace(this, METHOD, "Sending CloudHandler stats for id=%d.", id);
			Natives.tsmNativeRecordCloudStats(getCloudStats(), id);
		}
		// Closes only a handler still flagged connected; close itself would otherwise just report
		// NotConnected.
		if (isConnected.get()) {
			close();
		}
		super.finalize();
		// The decrement comes last, so the count still includes this handler while its stats and
		// close run.
		Log.trace(this, METHOD, "GC a CloudHandler; remain %d", cloudHandlerCount.decrementAndGet());
	}

	/**
	 * Checks reachability of every URL first and credentials second, stopping at the first
	 * failure. The provider field is replaced as a side effect, but isConnected is left unchanged.
	 */
	public ValidateResult verifyCredentials(String cloudType, String url, String id, String password, String serverBucket, int action) {

		final String METHOD = "verifyCredentials";
		// A regex pattern, because split takes a regex and a bare "|" would match the empty string
		// between characters.
		final String delimiter = "\\|";

		ValidateResult result = new ValidateResult(ReturnCode.Success);

		Log.entry(this, METHOD, " cloudType: " + cloudType + " cloudUrl: " + url + " id: " + id);

		String[] urllist = null;
		// Only the whole string is trimmed, so spaces around each "|" stay in the entries. For
		// example "hostA|hostB" yields two entries.
		if (url != null) {
			urllist = url.trim().split(delimiter);
		} else if ("google".equalsIgnoreCase(cloudType)) {
			urllist = new String[] { "" };
		} else {
			Log.ffdc(this, METHOD, "No URL was provided for a cloud type that needs a URL");
			result.setReturnCode(ReturnCode.InternalError);
		}

		// skip URL validation if not set (example: Google)
		if (result.getReturnCode() == ReturnCode.Success && !"google".equalsIgnoreCase(cloudType)) {
			// The loop condition ends the scan at the first URL whose result is not Success.
			for (int i = 0; i < urllist.length && result.getReturnCode() == ReturnCode.Success; i++) {
				try {
					URL urlObj = new URL(urllist[i]);
					URLConnection conn = urlObj.openConnection();
					conn.connect();
				} catch (Exception e) {
					if (e instanceof MalformedURLException) {
						// try to connect using https
						Log.trace(this, METHOD, "Exception during verifyCredentials, retrying with https.");
						try {
							// Any IOException from the retry, including a still-malformed URL,
							// becomes NotConnected; anything else becomes InternalError.
							URL urlObj = new URL("https", urllist[i], "");
							URLConnection conn = urlObj.openConnection();
							conn.connect();
						} catch (Exception e2) {
							result.setErrorStringFromThrowable(e2);
							Log.ffdc(this, METHOD, "Exception during verifyCredentials with https:", e2);
							if (e2 instanceof MalformedURLException || e2 instanceof SocketTimeoutException
									|| e2 instanceof ConnectException || e2 instanceof IOException) {
								result.setReturnCode(ReturnCode.NotConnected);
							} else {
								result.setReturnCode(ReturnCode.InternalError);
							}
						}
					} else if (e instanceof SocketTimeoutException || e instanceof ConnectException || e instanceof IOException) {
						result.setErrorStringFromThrowable(e);
						Log.ffdc(this, METHOD, "Exception during verifyCredentials:", e);
						// SSLException is itself an IOException, so it reaches this branch and is
						// reported separately from plain connection failures.
						if (e instanceof SSLException) {
							result.setReturnCode(ReturnCode.SSLError);
						} else {
							result.setReturnCode(ReturnCode.NotConnected);
						}
					} else {
						result.setErrorStringFromThrowable(e);
						Log.ffdc(this, METHOD, "Exception during verifyCredentials:", e);
						result.setReturnCode(ReturnCode.InternalError);
					}
				}
			}
		}

		// If no connectivity, skip the credential check
		if (result.getReturnCode() == ReturnCode.Success) {
			try {
				// BucketNameAvailable also continues the loop, so checking several URLs does not
				// stop on that outcome. Each pass replaces both provider and result, so the last
				// URL checked decides the answer.
				for (int i = 0; i < urllist.length
						&& (result.getReturnCode() == ReturnCode.Success || result.getReturnCode() == ReturnCode.BucketNameAvailable); i++) {

					synchronized (CONNECT_DISCONNECT_LOCK) {
						CloudTypeParser typeParser = new CloudTypeParser(cloudType, urllist[i]);
						// The lock keeps this provider swap from interleaving with connect or
						// close on the same handler. A null id, password or serverBucket fails in
						// trim and is caught below as InternalError.
						provider = typeParser.getProvider();

						// trim whitespace from id and password
						result = provider.verifyCredentials(id.trim(), password.trim(), serverBucket.trim(), ValidateCloudAction.getAction(action));
					}
				}
			} catch (Exception e) {
				result.setErrorStringFromThrowable(e);
				handleException(METHOD, e);
				result.setReturnCode(ReturnCode.InternalError);
			} catch (Throwable t) {
				result.setErrorStringFromThrowable(t);
				handleThrowable(METHOD, t);
				result.setReturnCode(ReturnCode.InternalError);
			}
		}

		Log.exit(this, METHOD, "ValidateResult: %s", result);
		return result;
	}

	/**
	 * Connect to the cloud
	 *
	 * @param cloudType
	 * @param url
	 * @param id
	 * @param password
	 * @return ReturnCode value
	 */
	public int connect(String cloudType, String url, String id, String password) {
		final String METHOD = "connect";
		ReturnCode rc = ReturnCode.InternalError;
		Log.entry(this, METHOD, " cloudType: %s cloudUrl: %s id: %s", cloudType, url, id);
		// Starts at InternalError and changes only if the provider answers. A failed connect
		// leaves isConnected as it was, while provider has already been replaced.
		try {
			synchronized (CONNECT_DISCONNECT_LOCK) {
				CloudTypeParser typeParser = new CloudTypeParser(cloudType, url);
				provider = typeParser.getProvider();

				// trim whitespace from id and password
				rc = provider.connect(id.trim(), password.trim());
				// Only success marks the handler usable; every operation guarded by checkConnected
				// depends on this flag.
				if (rc == ReturnCode.Success) {
					isConnected.set(true);
				}
			}
		} catch (Exception e) {
			handleException(METHOD, e);
			rc = ReturnCode.InternalError;
		} catch (Throwable t) {
			handleThrowable(METHOD, t);
			throw t;
		} finally {
			Log.exit(this, METHOD, rc);
		}
		return rc.getValue();
	}

	public boolean isConnected() {
		return isConnected.get();
	}

	/**
	 * Returns NotConnected if connect never succeeded. Otherwise the flag is cleared before the
	 * provider closes, so the handler counts as disconnected even if provider.close throws.
	 */
	public int close() {
		final String METHOD = "close";
		ReturnCode rc = ReturnCode.InternalError;
		Log.entry(this, METHOD);
		try {
			synchronized (CONNECT_DISCONNECT_LOCK) {
				try {
					checkConnected();
					isConnected.set(false);
					rc = provider.close();
				} catch (NotConnectedException e) {
					rc = ReturnCode.NotConnected;
				}
			}
		} catch (Exception e) {
			handleException(METHOD, e);
			rc = ReturnCode.InternalError;
		} catch (Throwable t) {
			handleThrowable(METHOD, t);
			throw t;
		} finally {
			Log.exit(this, METHOD, rc);
		}
		return rc.getValue();
	}

	/**
	 * Same shape as most operations below: checkConnected, delegate to the provider, map
	 * NotConnectedException to NotConnected and other Exceptions to InternalError after logging,
	 * then log and rethrow anything else.
	 */
	public int createContainer(String cloudPath, boolean autoCreateBucket) {
		final String METHOD = "createContainer";
		ReturnCode rc = ReturnCode.InternalError;
		Log.entryWithProvider(this, provider, METHOD, "cloudPath %s", cloudPath);
		try {
			checkConnected();
			rc = provider.createContainer(cloudPath, autoCreateBucket);
		} catch (NotConnectedException e) {
			rc = ReturnCode.NotConnected;
		} catch (Exception e) {
			handleException(METHOD, e);
			rc = ReturnCode.InternalError;
		} catch (Throwable t) {
			handleThrowable(METHOD, t);
			throw t;
		} finally {
			Log.exit(this, METHOD, rc);
		}
		return rc.getValue();
	}

	/**
	 * Requires both a successful connect and a provider. verifyCredentials alone sets provider but
	 * not the flag, so it does not pass this check.
	 */
	private void checkConnected() throws NotConnectedException {
		if (!isConnected.get() || provider == null) {
			throw new NotConnectedException();
		}
	}

	public int deleteContainer(String cloudPath) {
		final String METHOD = "deleteContainer";
		ReturnCode rc = ReturnCode.InternalError;
		Log.entryWithProvider(this, provider, METHOD, "cloudPath %s", cloudPath);
		try {
			checkConnected();
			rc = provider.deleteContainer(cloudPath);
		} catch (NotConnectedException e) {
			rc = ReturnCode.NotConnected;
		} catch (Exception e) {
			handleException(METHOD, e);
			rc = ReturnCode.InternalError;
		} catch (Throwable t) {
			handleThrowable(METHOD, t);
			throw t;
		} finally {
			Log.exit(this, METHOD, rc);
		}
		return rc.getValue();
	}

	public int writeObject(String cloudPath, String key, ByteBuffer header, ByteBuffer buffer, int storageClass, int lockDurationInDays) {
		final String METHOD = "writeObject";
		ReturnCode rc = ReturnCode.InternalError;
		Log.entryWithProvider(this, provider, METHOD, "cloudPath=%s, key=%s, storage class=%d, lockDuration=%d", cloudPath, key, storageClass,
				lockDurationInDays);
		try {
			checkConnected();
			// The lock duration is passed in days through ChronoUnit.DAYS, and only the provider's
			// return code is kept.
			rc = provider.writeObject(cloudPath, key, header, buffer, storageClass, lockDurationInDays, ChronoUnit.DAYS).getReturnCodeEnum();
		} catch (NotConnectedException e) {
			rc = ReturnCode.NotConnected;
		} catch (Exception e) {
			handleException(METHOD, e);
			rc = ReturnCode.InternalError;
		} catch (Throwable t) {
			handleThrowable(METHOD, t);
			throw t;
		} finally {
			Log.exit(this, METHOD, rc);
		}
		return rc.getValue();
	}

	/**
	 * On failure the preset result object is returned with its code changed, so the caller always
	 * gets a non-null UploadResult.
	 */
	public UploadResult writeBuffer(String cloudPath, String key, ByteBuffer buffer, int storageClass, int lockDurationInDays) {
		final String METHOD = "writeBuffer";
		UploadResult result = new UploadResult(ReturnCode.InternalError);
		Log.entryWithProvider(this, provider, METHOD, "cloudPath=%s, key=%s, storage class=%d, lockDuration=%d", cloudPath, key, storageClass,
				lockDurationInDays);
		try {
			checkConnected();
			result = provider.writeBuffer(cloudPath, key, buffer, storageClass, lockDurationInDays);
		} catch (NotConnectedException e) {
			result.setReturnCode(ReturnCode.NotConnected);
		} catch (Exception e) {
			handleException(METHOD, e);
			result.setReturnCode(ReturnCode.InternalError);
		} catch (Throwable t) {
			handleThrowable(METHOD, t);
			throw t;
		} finally {
			Log.exit(this, METHOD, "UploadResult: %s", result);
		}
		return result;
	}

	/**
	 * ctlAddress, length and filename are passed to the provider untouched; this layer only guards
	 * the call and maps failures.
	 */
	public UploadResult uploadFile(String cloudPath, String key, String filename, long length, long ctlAddress, int storageClass, int lockDurationInDays) {
		final String METHOD = "uploadFile";
		UploadResult result = new UploadResult(ReturnCode.InternalError);
		Log.entryWithProvider(this, provider, METHOD, "cloudPath=%s, key=%s, filename=%s, length=%d, lockDuration=%d", cloudPath, key, filename, length,
				lockDurationInDays);
		try {
			checkConnected();
			result = provider.uploadFile(cloudPath, key, filename, length, ctlAddress, storageClass, lockDurationInDays);
		} catch (NotConnectedException e) {
			result.setReturnCode(ReturnCode.NotConnected);
		} catch (Exception e) {
			handleException(METHOD, e);
			result.setReturnCode(ReturnCode.InternalError);
		} catch (Throwable t) {
			handleThrowable(METHOD, t);
			throw t;
		} finally {
			Log.exit(this, METHOD, "UploadResult: %s", result);
		}
		return result;
	}

	public int downloadFile(String cloudPath, String key, String filename) {
		return downloadFile(cloudPath, key, filename, false);
	}

	/**
	 * multi is passed to the provider unchanged; the three-argument overload uses false.
	 */
	public int downloadFile(String cloudPath, String key, String filename, boolean multi) {
		final String METHOD = "downloadFile";
		ReturnCode rc = ReturnCode.InternalError;
		Log.entryWithProvider(this, provider, METHOD, "cloudPath=%s, key=%s, file=%s, multi-thread=%b", cloudPath, key, filename, multi);
		try {
			checkConnected();
			rc = provider.downloadFile(cloudPath, key, filename, multi);
		} catch (NotConnectedException e) {
			rc = ReturnCode.NotConnected;
		} catch (Exception e) {
			handleException(METHOD, e);
			rc = ReturnCode.InternalError;
		} catch (Throwable t) {
			handleThrowable(METHOD, t);
			throw t;
		} finally {
			Log.exit(this, METHOD, rc);
		}
		return rc.getValue();
	}

	/**
	 * Delegates with updateCntrInfo false.
	 */
	public int readObject(String cloudPath, String key, ByteBuffer buffer, long offset, long length, String versionID) {
		return readObject(cloudPath, key, buffer, offset, length, false, versionID);
	}

	/**
	 * Tries the shared read cache first and falls back to the provider on any result other than
	 * Success, including when no cache exists for the key.
	 */
	public int readObject(String cloudPath, String key, ByteBuffer buffer, long offset, long length, boolean updateCntrInfo, String versionID) {
		final String METHOD = "readObject";
		ReturnCode rc = ReturnCode.InternalError;
		Log.entryWithProvider(this, provider, METHOD, "cloudPath=%s, key=%s, offset %d, length %d", cloudPath, key, offset, length);
		try {
			checkConnected();
			// Re-read on every call so that a cache registered by another handler for the same key
			// is seen immediately.
			this.readCacheKey = provider.getReadCacheKey();
			if (this.readCacheKey != null) {
				ContainerReadCache crc = CRC.get(this.readCacheKey);
				if (crc != null) {
					rc = crc.cacheRead(cloudPath, key, buffer, offset, length);
				}
			}
			// rc starts at InternalError, so a missing cache or a cache miss both reach the
			// provider. versionID and updateCntrInfo are used only on this path.
			if (rc != ReturnCode.Success) {
				Log.trace(this, METHOD, "Calling %s.readObject", provider.getClass().getName());
				rc = provider.readObject(cloudPath, key, buffer, offset, length, updateCntrInfo, versionID);
			}
		} catch (NotConnectedException e) {
			rc = ReturnCode.NotConnected;
		} catch (Exception e) {
			handleException(METHOD, e);
			rc = ReturnCode.InternalError;
		} catch (Throwable t) {
			handleThrowable(METHOD, t);
			throw t;
		} finally {
			Log.exit(this, METHOD, rc);
		}
		return rc.getValue();
	}

	/**
	 * Records the caller id and returns the count reported by the cache, or 0 when there is no
	 * cache. It does not call checkConnected, and only Exceptions are caught.
	 */
	public int hintReadList(int id, String[] containerNames, long[] offsets, int[] lengths, int batchSize) {
		final String METHOD = "hintReadList";
		int downloadTriggered = 0;
		this.id = id;
		Log.entry(this, METHOD, "id=%d, read count=%d", id, containerNames.length);
		try {
			this.readCacheKey = provider.getReadCacheKey();
			if (this.readCacheKey != null) {
				ContainerReadCache diskCache = CRC.get(this.readCacheKey);
				if (diskCache != null) {
					downloadTriggered = diskCache.hintReadList(id, containerNames, offsets, lengths, batchSize, this);
				}
			}
		} catch (Exception e) {
			handleException(METHOD, e);
		}
		Log.exit(this, METHOD);
		return downloadTriggered;
	}

	/**
	 * Unlike the upload calls, failures build a fresh AuditResult carrying the code rather than
	 * changing the preset one.
	 */
	public AuditResult auditObject(String cloudPath, String key, String eTag, String versionID) {
		final String METHOD = "auditObject";
		AuditResult result = new AuditResult(ReturnCode.InternalError);
		Log.entryWithProvider(this, provider, METHOD, "cloudPath=%s, key=%s, eTag=%s, versionID=%s", cloudPath, key, eTag, versionID);
		try {
			checkConnected();
			result = provider.auditObject(cloudPath, key, eTag, versionID);
		} catch (NotConnectedException e) {
			result = new AuditResult(ReturnCode.NotConnected);
		} catch (Exception e) {
			handleException(METHOD, e);
			result = new AuditResult(ReturnCode.InternalError);
		} catch (Throwable t) {
			handleThrowable(METHOD, t);
			throw t;
		} finally {
			Log.exit(this, METHOD, "AuditResult: %s", result);
		}
		return result;
	}

	public int deleteLargeObjects(String cloudConstruct, String[] objectNames, String[] versionIDs) {
		final String METHOD = "deleteLargeObjects";
		ReturnCode rc = ReturnCode.InternalError;
		Log.entryWithProvider(this, provider, METHOD, "%s delete %d objects", cloudConstruct, objectNames.length);
		// versionIDs may be null; when present it must pair one to one with objectNames. A
		// mismatch returns InternalError before the connection is checked.
		if (versionIDs != null && objectNames.length != versionIDs.length) {
			Log.ffdc(this, METHOD, "length of objectNames and versionIDs do not match. objectNames=" + objectNames.length + "; versionIDs="
					+ versionIDs.length);
			return rc.getValue();
		}
		try {
			checkConnected();
			rc = provider.deleteLargeObjects(cloudConstruct, objectNames, versionIDs);
		} catch (NotConnectedException e) {
			rc = ReturnCode.NotConnected;
		} catch (Exception e) {
			handleException(METHOD, e);
			rc = ReturnCode.InternalError;
		} catch (Throwable t) {
			handleThrowable(METHOD, t);
			throw t;
		} finally {
			Log.exit(this, METHOD, rc);
		}
		return rc.getValue();
	}

	/**
	 * A null or empty versionID becomes a null array, so one key is deleted without a version. For
	 * example ("p", "k", "", 5) becomes keys {"k"}, versionIDs null, minimum age 5.
	 */
	public int deleteObject(String cloudPath, String key, String versionID, int minAgeInDays) {
		String[] versionIDs = null;
		if (versionID != null && versionID.length() > 0) {
			versionIDs = new String[] { versionID };
		}
		return deleteObject(cloudPath, new String[] { key }, versionIDs, minAgeInDays);
	}

	/**
	 * Applies a minimum age of 0 days.
	 */
	public int deleteObject(String cloudPath, String[] keys, String[] versionIDs) {
		return deleteObject(cloudPath, keys, versionIDs, 0);
	}

	public int deleteObject(String cloudPath, String[] keys, String[] versionIDs, int minAgeInDays) {
		final String METHOD = "deleteObject";
		ReturnCode rc = ReturnCode.InternalError;
		Log.entryWithProvider(this, provider, METHOD, "%s delete %d objects", cloudPath, keys.length);
		// Same pairing rule as deleteLargeObjects: a length mismatch returns InternalError without
		// contacting the provider.
		if (versionIDs != null && keys.length != versionIDs.length) {
			Log.ffdc(this, METHOD, "length of objectNames and versionIDs do not match. objectNames=" + keys.length + "; versionIDs=" + versionIDs.length);
			return rc.getValue();
		}
		try {
			checkConnected();
			rc = provider.deleteObjects(cloudPath, keys, versionIDs, minAgeInDays);
		} catch (NotConnectedException e) {
			rc = ReturnCode.NotConnected;
		} catch (Exception e) {
			handleException(METHOD, e);
			rc = ReturnCode.InternalError;
		} catch (Throwable t) {
			handleThrowable(METHOD, t);
			throw t;
		} finally {
			Log.exit(this, METHOD, rc);
		}
		return rc.getValue();
	}

	/**
	 * The flag is set before the provider is asked, so finalize will not resend even if this call
	 * throws. provider must already be set.
	 */
	public long[] getCloudStats() {
		this.sentStats = true;
		return provider.getStats().toLongArray();
	}

	public int getDefaultRetention(String bucketName) {
		final String METHOD = "getDefaultRetention";
		// -2 is returned if the provider throws an Exception. The call needs only a provider, not
		// a connection.
		int defaultRetention = -2;
		Log.entryWithProvider(this, provider, METHOD, "bucketName %s", bucketName);
		try {
			defaultRetention = provider.getDefaultRetention(bucketName);
		} catch (Exception e) {
			handleException(METHOD, e);
		} catch (Throwable t) {
			handleThrowable(METHOD, t);
			throw t;
		} finally {
			Log.exit(this, METHOD, "default retention = " + defaultRetention);
		}
		return defaultRetention;

	}

	/***
	 * Fetch the sorted key names for the objects in a given cloud construct. The last element
	 * holds the HTTP status of the listing.
	 *
	 * @param cloudPath
	 * @param initialMarker
	 * @return the key names, or null on failure
	 */
	public String[] sortedListOfObjects(String cloudPath, String initialMarker) {
		final String METHOD = "sortedListOfObjects";
		ReturnCode rc = ReturnCode.InternalError;
		String[] resultArray = null;
		Log.entryWithProvider(this, provider, METHOD, "cloudPath=%s", cloudPath);
		try {
			checkConnected();
			// The provider's last element is an HTTP status, not a key. For example
			// {"k1","k2","200"} maps status 200 through lookupHTTPStatus for the exit log, and the
			// full three-element array is still returned.
			resultArray = provider.sortedListOfObjects(cloudPath, initialMarker);
			// resultArray is assigned before parsing, so a non-numeric last element logs
			// InternalError but still returns the provider's array. A connection failure returns
			// null.
			if (resultArray.length > 0) {
				rc = ReturnCode.lookupHTTPStatus(Integer.parseInt(resultArray[resultArray.length - 1]));
			}
		} catch (NotConnectedException e) {
			rc = ReturnCode.NotConnected;
		} catch (Exception e) {
			handleException(METHOD, e);
			rc = ReturnCode.InternalError;
		} catch (Throwable t) {
			handleThrowable(METHOD, t);
			throw t;
		} finally {
			Log.exit(this, METHOD, rc);
		}
		return resultArray;
	}

	public ListingResult listObjects(String bucketName, String prefix, String delimiter, String startAfter, String marker, int maxKeys) {
		final String METHOD = "listObjects";
		ListingResult listingResult = new ListingResult().withReturnCode(ReturnCode.InternalError);
		Log.entryWithProvider(this, provider, METHOD, "prefix: %s, delimiter: %s, startAfter: %s, marker: %s, maxKeys: %d", prefix, delimiter, startAfter,
				marker, maxKeys);
		try {
			checkConnected();
			// If the provider throws, the preset result with InternalError is returned unchanged.
			listingResult = provider.listObjects(bucketName, prefix, delimiter, startAfter, marker, maxKeys);
		} catch (NotConnectedException e) {
			listingResult.setReturnCode(ReturnCode.NotConnected);
		} catch (Exception e) {
			handleException(METHOD, e);
		} catch (Throwable t) {
			handleThrowable(METHOD, t);
			throw t;
		} finally {
			Log.exit(this, METHOD, listingResult.getReturnCodeEnum());
		}
		return listingResult;
	}

	/**
	 * Needs no connection, so it also reports the provider chosen by verifyCredentials. Without
	 * any provider it reports the Unknown vendor name.
	 */
	public String getVendorType() {
		final String METHOD = "getVendorType";
		String type = CloudVendor.Unknown.getDisplayName();
		Log.entry(this, METHOD);

		try {
			if (provider != null) {
				type = provider.getVendorType().getDisplayName();
			}
		} catch (Throwable t) {
			handleThrowable(METHOD, t);
			throw t;
		}

		Log.exit(this, METHOD, "type = %s", type);
		return type;
	}

	/**
	 * Logs through both the exception trace and ffdc. Callers then set their own return code.
	 */
	private void handleException(String method, Exception e) {
		Log.exception(this, method, e);
		Log.ffdc(this, method, "Unhandled Exception " + e.getClass().getName() + " " + e.getMessage() + " " + e.getStackTrace(), e);
	}

	/**
	 * Used for Errors and other non-Exception Throwables, which callers rethrow after this
	 * logging.
	 */
	private void handleThrowable(String method, Throwable t) {
		Log.exception(this, method, t);
		Log.ffdc(this, method, "Unhandled Throwable " + t.getClass().getName() + " " + t.getMessage(), t);
	}

	/**
	 * Runs the collector, traces every live thread, stops threads with two specific names, then
	 * collects again and traces the before and after thread counts. It returns Success even if an
	 * Exception was caught and logged.
	 */
	public static int cleanupJVMEnvironment() {
		final Class<CloudHandler> CLASS = CloudHandler.class;
		final String METHOD = "cleanupJVMEnvironment";
		try {
			// force garbage collection to remove dead objects
			System.gc();
			Map<Thread, StackTraceElement[]> threadMap = Thread.getAllStackTraces();
			int countBefore = threadMap.size();
			int countAfter = 0;
			// Iterates a snapshot taken by getAllStackTraces, so threads started after it are
			// neither traced nor stopped.
			for (Thread t : threadMap.keySet()) {
				traceThreadInfo(t);
				// Matching is by exact thread name only; every other thread is traced and left
				// running.
				if ("Keep-Alive-Timer".equals(t.getName()) || "com.google.inject.internal.util.$Finalizer".equals(t.getName())) {
					t.stop();
				}
			}
			Log.trace(CLASS, METHOD, "Checking threads again");
			System.gc();
			threadMap = Thread.getAllStackTraces();
			countAfter = threadMap.size();
			Log.trace(CLASS, METHOD, "Thread count before: " + countBefore + "; and after: " + countAfter);
		} catch (Exception e) {
			Log.exception(CLASS, METHOD, e);
		}
		return ReturnCode.Success.getValue();
	}

	/**
	 * Builds one multi-line trace entry per thread with id, name, state, daemon flag and one line
	 * per stack frame.
	 */
	private static void traceThreadInfo(Thread t) {
		Class<CloudHandler> CLASS = CloudHandler.class;
		String METHOD = "traceThreadInfo";

		StringBuilder sb = new StringBuilder("\n" + "Thread: " + t.getId() + " : " + t.getName() + "\n" + "\tstate: " + t.getState() + "\n" + "\tisDaemon? "
				+ t.isDaemon() + "\n" + "\tStack:");

		for (StackTraceElement e : t.getStackTrace()) {
			sb.append("\t\t" + e + "\n");
		}
		Log.trace(CLASS, METHOD, sb.toString());
	}

	/**
	 * Sets the root level of the Logback logger. The cast needs SLF4J to be bound to Logback.
	 */
	public static void setRootLogLevel(int logLevelValue) {
		Class<CloudHandler> CLASS = CloudHandler.class;
		String METHOD = "setRootLogLevel";
		Log.entry(CLASS, METHOD, "Setting Logback log level.");

		Logger root = (Logger) LoggerFactory.getLogger(Logger.ROOT_LOGGER_NAME);
		// Only the ERROR and DEBUG codes change the level. Any other code leaves the current level
		// and traces the code.
		if (logLevelValue == SPLogLevel.ERROR.getValue()) {
			root.setLevel(Level.ERROR);
		} else if (logLevelValue == SPLogLevel.DEBUG.getValue()) {
			root.setLevel(Level.DEBUG);
		} else {
			Log.trace(CLASS, METHOD, "Unsupported level, code = " + logLevelValue + ".");
		}

		Log.exit(CLASS, METHOD, "Logback level set to " + root.getLevel().levelStr + ".");
	}

	/**
	 * Starts a multipart object. uploadPart, completePartUpload and abortPartUpload each take the
	 * uploadId for that upload.
	 */
	public UploadResult initiatePartUpload(String cloudPath, String key, int storageClass, int lockDurationInDays) {
		String METHOD = "initiatePartUpload";
		UploadResult ur = new UploadResult(ReturnCode.InternalError);
		Log.entryWithProvider(this, provider, METHOD, "cloudPath=%s, key=%s, storage class=%d, lockDuration=%d", cloudPath, key, storageClass,
				lockDurationInDays);
		try {
			checkConnected();
			ur = provider.initiateMultipartObject(cloudPath, key, storageClass, lockDurationInDays);
		} catch (NotConnectedException e) {
			ur = new UploadResult(ReturnCode.NotConnected);
		} catch (Exception e) {
			// The preset InternalError result stays in ur, so the caller still receives a non-null
			// UploadResult.
			handleException(METHOD, e);
		} catch (Throwable t) {
			handleThrowable(METHOD, t);
			throw t;
		} finally {
			Log.exit(this, METHOD, ur.getReturnCodeEnum());
		}
		return ur;
	}

	/**
	 * Writes one part identified by partNumber. Failures change the preset result's code rather
	 * than replacing it.
	 */
	public UploadResult uploadPart(String cloudPath, String key, ByteBuffer buffer, String uploadId, int partNumber) {
		final String METHOD = "uploadPart";
		UploadResult result = new UploadResult(ReturnCode.InternalError);
		Log.entryWithProvider(this, provider, METHOD, "cloudPath=%s, key=%s, id=%s, part number=%d", cloudPath, key, uploadId, partNumber);
		try {
			checkConnected();
			result = provider.writeObjectPart(cloudPath, key, uploadId, buffer, partNumber);
		} catch (NotConnectedException e) {
			result.setReturnCode(ReturnCode.NotConnected);
		} catch (Exception e) {
			handleException(METHOD, e);
			result.setReturnCode(ReturnCode.InternalError);
		} catch (Throwable t) {
			handleThrowable(METHOD, t);
			throw t;
		} finally {
			Log.exit(this, METHOD, "UploadResult: %s", result);
		}
		return result;
	}

	/**
	 * partsList is handed to the provider as given; this layer does not check its order or length.
	 */
	public UploadResult completePartUpload(String cloudPath, String key, String uploadId, ArrayList<String> partsList, int storageClass, int lockDuration) {
		final String METHOD = "completePartUpload";
		UploadResult result = new UploadResult(ReturnCode.InternalError);
		Log.entryWithProvider(this, provider, METHOD, "cloudPath=%s, key=%s, id=%s, lockDuration=%d", cloudPath, key, uploadId, lockDuration);
		try {
			checkConnected();
			result = provider.completeMultipartObject(cloudPath, key, uploadId, partsList, storageClass, lockDuration);
		} catch (NotConnectedException e) {
			result.setReturnCode(ReturnCode.NotConnected);
		} catch (Exception e) {
			handleException(METHOD, e);
			result.setReturnCode(ReturnCode.InternalError);
		} catch (Throwable t) {
			handleThrowable(METHOD, t);
			throw t;
		} finally {
			Log.exit(this, METHOD, result.getReturnCodeEnum());
		}
		return result;
	}

	/**
	 * Returns the provider's code for abandoning the upload, or NotConnected or InternalError as
	 * in the other operations.
	 */
	public int abortPartUpload(String cloudPath, String key, String uploadId) {
		final String METHOD = "abortPartUpload";
		ReturnCode rc = ReturnCode.InternalError;
		Log.entryWithProvider(this, provider, METHOD, "cloudPath=%s, key=%s, id=%s", cloudPath, key, uploadId);
		try {
			checkConnected();
			rc = provider.abortMultipartObject(cloudPath, key, uploadId);
		} catch (NotConnectedException e) {
			rc = ReturnCode.NotConnected;
		} catch (Exception e) {
			handleException(METHOD, e);
			rc = ReturnCode.InternalError;
		} catch (Throwable t) {
			handleThrowable(METHOD, t);
			throw t;
		} finally {
			Log.exit(this, METHOD, rc);
		}
		return rc.getValue();
	}

	/**
	 * storageClass is an int code passed straight to the provider; this layer does not check its
	 * range.
	 */
	public int updateStorageClass(String cloudPath, String key, int storageClass) {
		final String METHOD = "updateStorageClass";
		ReturnCode rc = ReturnCode.InternalError;
		Log.entryWithProvider(this, provider, METHOD, "cloudPath=%s; key=%s; storageClass=%d", cloudPath, key, storageClass);
		try {
			checkConnected();
			rc = provider.updateStorageClass(cloudPath, key, storageClass);
		} catch (NotConnectedException e) {
			rc = ReturnCode.NotConnected;
		} catch (Exception e) {
			handleException(METHOD, e);
			rc = ReturnCode.InternalError;
		} catch (Throwable t) {
			handleThrowable(METHOD, t);
			throw t;
		} finally {
			Log.exit(this, METHOD, rc);
		}
		return rc.getValue();
	}

	/**
	 * Returns a MetadataResult even on failure, with NotConnected or InternalError set on the
	 * preset object.
	 */
	public MetadataResult getObjectMetadata(String cloudPath, String key) {
		final String METHOD = "getObjectMetadata";
		MetadataResult result = new MetadataResult(ReturnCode.InternalError);
		Log.entryWithProvider(this, provider, METHOD, "cloudPath=%s; key=%s", cloudPath, key);
		try {
			checkConnected();
			result = provider.getObjectMetadata(cloudPath, key);
		} catch (NotConnectedException e) {
			result.setReturnCode(ReturnCode.NotConnected);
		} catch (Exception e) {
			handleException(METHOD, e);
			result.setReturnCode(ReturnCode.InternalError);
		} catch (Throwable t) {
			handleThrowable(METHOD, t);
			throw t;
		} finally {
			Log.exit(this, METHOD, result.getReturnCode());
		}
		return result;
	}

	/**
	 * Takes the bucket and full key as one string plus a version, unlike the cloudPath and key
	 * pair used elsewhere.
	 */
	public UploadResult extendObjectLock(String bucketWithFullKey, String versionId, int lockDurationInDays) {
		final String METHOD = "extendObjectLock";
		UploadResult result = new UploadResult(ReturnCode.InternalError);
		Log.entryWithProvider(this, provider, METHOD, "key=%s; version=%s; lockDurationInDays=%d;", bucketWithFullKey, versionId, lockDurationInDays);
		try {
			checkConnected();
			result = provider.extendObjectLock(bucketWithFullKey, versionId, lockDurationInDays);
		} catch (NotConnectedException e) {
			result.setReturnCode(ReturnCode.NotConnected);
		} catch (Exception e) {
			handleException(METHOD, e);
			result.setReturnCode(ReturnCode.InternalError);
		} catch (Throwable t) {
			handleThrowable(METHOD, t);
			throw t;
		} finally {
			Log.exit(this, METHOD, "UploadResult: %s", result);
		}
		return result;
	}

	/**
	 * expirationInDays and tier are passed to the provider unchanged.
	 */
	public int restoreObject(String cloudPath, String key, int expirationInDays, int tier) {
		final String METHOD = "restoreObject";
		ReturnCode rc = ReturnCode.InternalError;
		Log.entryWithProvider(this, provider, METHOD, "cloudPath=%s; key=%s; expirationInDays=%d; tier=%d", cloudPath, key, expirationInDays, tier);
		try {
			checkConnected();
			rc = provider.restoreObject(cloudPath, key, expirationInDays, tier);
		} catch (NotConnectedException e) {
			rc = ReturnCode.NotConnected;
		} catch (Exception e) {
			handleException(METHOD, e);
			rc = ReturnCode.InternalError;
		} catch (Throwable t) {
			handleThrowable(METHOD, t);
			throw t;
		} finally {
			Log.exit(this, METHOD, rc);
		}
		return rc.getValue();
	}

	/**
	 * Enables, updates or terminates the read cache for one id under CRC_LOCK, then sweeps
	 * terminated caches out of the shared map. The same lock is what keeps two handlers from
	 * creating duplicate caches for one key.
	 */
	public int updateReadCache(int id, int enabled, String dirListString) {
		final String METHOD = "updateReadCache";
		ReturnCode rc = ReturnCode.Success;
		this.id = id;
		try {
			// The string is trimmed as a whole only, so " /c1,/c2 " becomes ["/c1", "/c2"], while
			// spaces after a comma stay in the entries.
			String dirString = "";
			if (dirListString != null && dirListString.length() > 0) {
				dirString = dirListString.trim();
			}
			Log.entryWithProvider(this, provider, METHOD, "id=%d, enabled=%d, dirListString='%s'", id, enabled, dirString);
			checkConnected();
			synchronized (CRC_LOCK) {
				this.readCacheKey = provider.getReadCacheKey();
				if (this.readCacheKey != null) {
					ArrayList<String> dirs = new ArrayList<String>();
					// Only 1 fills the directory list. Any other non-zero value still takes the
					// enable branch below, but with an empty list.
					if (enabled == 1) {
						Log.trace(this, METHOD, "Read cache is enabled for id=%d.", id);
						dirs = new ArrayList<String>(Arrays.asList(dirString.split(",")));
					} else {
						Log.trace(this, METHOD, "Read cache is disabled for id=%d.", id);
					}
					ContainerReadCache crc = CRC.get(this.readCacheKey);
					// Disabling terminates only this id's cache. The map entry is removed later by
					// the sweep, once the pool reports itself terminated.
					if (enabled == 0) {
						Log.trace(this, METHOD, "Cache is disabled");
						if (crc != null) {
							if (crc.hasCache(id)) {
								Log.trace(this, METHOD, "Terminating cache for id=%d with provider", id);
								crc.terminateCache(id);
							} else {
								Log.trace(this, METHOD, "No caches for id=%d with provider, doing nothing", id);
							}
						} else {
							Log.trace(this, METHOD, "No caches with provider, doing nothing");
						}
					} else {
						Log.trace(this, METHOD, "Cache is enabled");
						// First cache for this key: a new pool is built and published in the
						// shared map for other handlers to find.
						if (crc == null) {
							Log.trace(this, METHOD, "Creating first cache for id=%d with provider", id);
							crc = new ContainerReadCache(id, dirs);
							CRC.put(this.readCacheKey, crc);
						} else if (crc.getCacheCount() == 0) {
							// An empty pool that has finished terminating is replaced. One still
							// terminating is left alone, so this call creates nothing and a later
							// call must retry.
							if (crc.isTerminated()) {
								Log.trace(this, METHOD, "Removing mapping to old terminated provider cache for '%s'", this.readCacheKey);
								CRC.remove(this.readCacheKey);
								Log.trace(this, METHOD, "Creating first cache for id=%d with provider", id);
								crc = new ContainerReadCache(id, dirs);
								CRC.put(this.readCacheKey, crc);
							} else {
								Log.trace(this, METHOD, "Old cache still terminating. Skipping setup for now.");
							}
						} else {
							Log.trace(this, METHOD, "Updating/adding cache for id=%d with provider", id);
							crc.updateReadCache(id, dirs);
						}
					}
				}
				// Removing entries during this iteration is allowed by ConcurrentHashMap. The
				// sweep runs even when the provider has no read cache key.
				Iterator<String> it = CRC.keySet().iterator();
				while (it.hasNext()) {
					String key = it.next();
					if (CRC.get(key).isTerminated()) {
						Log.trace(this, METHOD, "Removing mapping to old terminated provider cache for '%s'", key);
						CRC.remove(key);
					}
				}
			}
		} catch (NotConnectedException e) {
			rc = ReturnCode.NotConnected;
		} catch (Exception e) {
			handleException(METHOD, e);
			rc = ReturnCode.InternalError;
		} catch (Throwable t) {
			handleThrowable(METHOD, t);
			throw t;
		} finally {
			Log.exit(this, METHOD, rc);
		}
		return rc.getValue();
	}

	/**
	 * Evicts only when the pool for this provider's key already holds a cache for the id;
	 * otherwise it only traces.
	 */
	public int evictReadCache(int id, String directory) {
		final String METHOD = "evictReadCache";
		ReturnCode rc = ReturnCode.Success;
		this.id = id;
		Log.entryWithProvider(this, provider, METHOD, "id=%d, directory='%s'", id, directory);
		try {
			checkConnected();
			this.readCacheKey = provider.getReadCacheKey();
			if (this.readCacheKey != null) {
				ContainerReadCache crc = CRC.get(this.readCacheKey);
				if (crc != null) {
					if (crc.hasCache(id)) {
						Log.trace(this, METHOD, "Evicting cache for id=%d with provider", id);
						crc.evictReadCache(id, directory);
					} else {
						Log.trace(this, METHOD, "No caches for id=%d with provider, doing nothing", id);
					}
				} else {
					Log.trace(this, METHOD, "No caches with provider, doing nothing");
				}
			}
		} catch (NotConnectedException e) {
			rc = ReturnCode.NotConnected;
		} catch (Exception e) {
			handleException(METHOD, e);
			rc = ReturnCode.InternalError;
		} catch (Throwable t) {
			handleThrowable(METHOD, t);
			throw t;
		} finally {
			Log.exit(this, METHOD, rc);
		}
		return rc.getValue();
	}

	/**
	 * With allPools equal to 1 every pool contributes, whether or not it holds the id; otherwise
	 * only pools holding the id contribute. On failure the lines gathered so far are returned, and
	 * rc appears only in the log.
	 */
	public String[] getCacheStats(int id, int overall, int allPools) {
		final String METHOD = "getCacheStats";
		ReturnCode rc = ReturnCode.Success;
		this.id = id;
		Log.entryWithProvider(this, provider, METHOD, "id=%d, overall=%d, allPools=%d", id, overall, allPools);
		ArrayList<String> output = new ArrayList<String>();
		try {
			checkConnected();
			for (ContainerReadCache crc : CRC.values()) {
				if (allPools == 1 || crc.hasCache(id)) {
					output.addAll(Arrays.asList(crc.getCacheStats(id, overall)));
				}
			}
		} catch (NotConnectedException e) {
			rc = ReturnCode.NotConnected;
		} catch (Exception e) {
			handleException(METHOD, e);
			rc = ReturnCode.InternalError;
		} catch (Throwable t) {
			handleThrowable(METHOD, t);
			throw t;
		} finally {
			Log.exit(this, METHOD, rc);
		}
		return output.toArray(new String[output.size()]);
	}

	/**
	 * Takes the value from the first pool found holding the id, in map iteration order. It returns
	 * 0 when none holds it or the call fails.
	 */
	public long getCloudReadCacheMB(int id) {
		final String METHOD = "getCloudReadCacheMB";
		ReturnCode rc = ReturnCode.Success;
		Log.entryWithProvider(this, provider, METHOD, "id=%d", id);
		long totalMB = 0;
		try {
			checkConnected();
			for (ContainerReadCache crc : CRC.values()) {
				if (crc.hasCache(id)) {
					totalMB = crc.getCloudReadCacheMB(id);
					break;
				}
			}
		} catch (NotConnectedException e) {
			rc = ReturnCode.NotConnected;
		} catch (Exception e) {
			handleException(METHOD, e);
			rc = ReturnCode.InternalError;
		} catch (Throwable t) {
			handleThrowable(METHOD, t);
			throw t;
		} finally {
			Log.exit(this, METHOD, rc);
		}
		return totalMB;
	}

	/**
	 * As getCloudReadCacheMB: the first pool holding the id answers for topDir, and 0 means none
	 * matched or the call failed.
	 */
	public long getCloudReadCacheDirBytes(int id, String topDir) {
		final String METHOD = "getCloudReadCacheDirBytes";
		ReturnCode rc = ReturnCode.Success;
		Log.entryWithProvider(this, provider, METHOD, "id=%d, topDir=%s", id, topDir);
		long total = 0;
		try {
			checkConnected();
			for (ContainerReadCache crc : CRC.values()) {
				if (crc.hasCache(id)) {
					total = crc.getCloudReadCacheDirBytes(id, topDir);
					break;
				}
			}
		} catch (NotConnectedException e) {
			rc = ReturnCode.NotConnected;
		} catch (Exception e) {
			handleException(METHOD, e);
			rc = ReturnCode.InternalError;
		} catch (Throwable t) {
			handleThrowable(METHOD, t);
			throw t;
		} finally {
			Log.exit(this, METHOD, rc);
		}
		return total;
	}

	/**
	 * The trace uses the name queryCloudReadCache. If no pool holds the id, or the call fails, the
	 * caller gets 14 zeros.
	 */
	public long[] getCloudReadCacheStats(int id) {
		final String METHOD = "queryCloudReadCache";
		ReturnCode rc = ReturnCode.Success;
		this.id = id;
		Log.entryWithProvider(this, provider, METHOD, "id=%d", id);
		long[] stats = new long[14];
		for (int i = 0; i < stats.length; i++) {
			stats[i] = 0;
		}
		try {
			checkConnected();
			// The returned array is whatever the first matching pool returns, so its length is set
			// by ContainerReadCache, not by the 14 above.
			for (ContainerReadCache crc : CRC.values()) {
				if (crc.hasCache(id)) {
					stats = crc.getCloudReadCacheStats(id);
					break;
				}
			}
		} catch (NotConnectedException e) {
			rc = ReturnCode.NotConnected;
		} catch (Exception e) {
			handleException(METHOD, e);
			rc = ReturnCode.InternalError;
		} catch (Throwable t) {
			handleThrowable(METHOD, t);
			throw t;
		} finally {
			Log.exit(this, METHOD, rc);
		}
		return stats;
	}
}
