package com.syrerio.dsm.cloud.api;

import com.syrerio.dsm.cloud.DSMSystem;
import com.syrerio.dsm.cloud.Natives;
import com.syrerio.dsm.cloud.log.Log;
import com.syrerio.dsm.cloud.log.Message;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class ContainerReadCache {
	/**********************************************************************
	 * Static Constants
	 *********************************************************************/
	// Default for seconds the monitor task sleeps between passes
	public static final int DEFAULT_SLEEP_SECONDS = 10;
	// Default for seconds between cloud read cache options updates
	public static final int DEFAULT_OPT_UPDATE_SECONDS = 60;
	// Default seconds between internal stat updates. For ongoing monitoring and
	// metrics.
	public static final int DEFAULT_STAT_UPDATE_SECONDS = 60;
	// Default reads threshold in IOPs
	public static final int DEFAULT_READ_THRESH = 10;
	// Default data threshold in MB
	public static final int DEFAULT_DATA_THRESH_MB = 10;
	// Default download thread pool size
	public static final int DEFAULT_THREAD_POOL_SIZE = 100;
	// Default time limit for evictions in seconds
	public static final int DEFAULT_EVICT_TIME_LIMIT = 600;
	// Default maximum read cache utilization percent of a directory
	public static final int DEFAULT_HARD_DIR_UTIL = 95;
	// Default GB minimum to leave on device (system check)
	public static final int DEFAULT_DEVICE_MIN_FREE_GB = 50;
	// Default number of max cached file handles
	public static final int DEFAULT_MAX_CACHED_FILE_HANDLES = 1000;
	// Default number of seconds a cache directory must remain in quarantine
	public static final int DEFAULT_QUARANTINE_SECONDS = 60;
	// Default seconds without reads before a container's read stats are dropped
	public static final int DEFAULT_CONT_MAX_SECONDS = 120;	// 2 minutes
	// Default number of seconds a container must remain in quarantine
	public static final int DEFAULT_CONT_QUARANTINE_SECONDS = 60;	// 1 minute
	// Default number of seconds a cache attempt is "in progress"
	public static final int DEFAULT_CONT_INPROG_SECONDS = 60;	// 1 minute
	// Default container size assumed when the object size is unknown
	public static final long DEFAULT_CONT_SIZE_BYTES = 1024L*1024L*1024L;	// 1GB
	// Default seconds to wait for cache. 0 means don't wait.
	public static final int DEFAULT_CACHEREAD_MAX_WAIT = 0;
	// Default max attempts to download a container
	public static final int DEFAULT_MAX_DOWNLOAD_ATTEMPTS = 1;
	// Default sends stats to server every 60 minutes
	public static final int DEFAULT_STAT_SEND_PERIOD_MINUTES = 60;
	// Default seconds between ANR messages for same issue
	public static final int DEFAULT_ANR_MESSAGE_REPEAT_SECONDS = 60;  // 1min
	
	// Bytes in a GB
	public static final int GB_BYTES = 1024*1024*1024;
	
	// The uuid. For logging/tracing and counting.
	private static final Object UUID_LOCK = new Object();
	private String cacheUUID;
	/**
	 * crcCount counts live instances. It is incremented in the constructor and decremented in
	 * finalize.
	 */
	private static AtomicInteger crcCount = new AtomicInteger();
	
	/* Cached objects data */
	protected static class ContainerCacheObject {
		/**
		 * lastAccessed and accessCount decide eviction and handle-closing order.
		 */
		public volatile long lastAccessed;
		public volatile long accessCount;
		public volatile long size;
		public final String container;
		public final String filename;
		public final String cacheDir;
		public final int id;
		/**
		 * The handle is opened lazily by cacheRead and closed by cleanupCache, always under rafl.
		 */
		public RandomAccessFile raf;
		/**
		 * rwl is held for writing by the downloader and by eviction, and for reading by cacheRead.
		 */
		public final ReentrantReadWriteLock rwl;
		public final ReentrantReadWriteLock rafl;
		/**
		 * ready is set only after a successful, size-checked download. Until then readers treat
		 * the entry as in progress.
		 */
		public volatile boolean ready;
		public volatile boolean evicted;
		
		protected ContainerCacheObject(String container, String filename, String cacheDir, int id) {
			this.lastAccessed = System.currentTimeMillis();
			this.accessCount = 0;
			this.size = 0;
			this.rwl = new ReentrantReadWriteLock();
			this.rafl = new ReentrantReadWriteLock();
			this.ready = false;
			this.evicted = false;
			this.container = container;
			this.filename = filename;
			this.cacheDir = cacheDir;
			this.id = id;
			this.raf = null;
		}
	}
	
	protected class IDDirectory {
		public int id;
		public String directory;
		
		protected IDDirectory(int id, String directory) {
			this.id = id;
			this.directory = directory;
		}
	}
	
	protected class MonitorTask implements Runnable {
		private ContainerReadCache crc;
		
		protected MonitorTask(ContainerReadCache crc) {
			this.crc = crc;
		}

		@Override
		public void run() {
			final String METHOD = "MonitorTask";
			Log.entry(this, METHOD, "UUID='%s'", crc.cacheUUID);
			try {
				long lastCheck = System.currentTimeMillis();
				long lastStatUpdate = lastCheck;
				long lastStatsSend = lastCheck;
				
				while(true) {
					// The sleep comes first, so the first pass runs sleepSeconds after
					// construction.
					Thread.sleep(1000 * crc.sleepSeconds);
					
					// Remove full-evictions in all directories
					IDDirectory evictDir = crc.fullEvictCacheDirs.poll();
					while(evictDir != null) {
						Log.trace(this, METHOD, "[%s] Full-evicting cache directory '%s' for id=%d",
							crc.cacheUUID, evictDir.directory, evictDir.id);
						// A customPercent of 100 targets 0% and evicts every ready entry. allData
						// false keeps the directory and leaves downloads in progress alone.
						crc.cleanupCache(evictDir.directory, evictDir.id, false, 100);
						evictDir = crc.fullEvictCacheDirs.poll();
					}
					
					// Terminate caches that are no longer needed
					Integer id = crc.terminatingQueue.poll();
					while(id != null) {
						Log.trace(this, METHOD, "[%s] Terminating cache for id=%d", crc.cacheUUID, id);
						
						// Stop the downloaders
						crc.stopDownloaders(id);
						
						// Remove all cache data from any remaining directories
						crc.cleanupCache("", id, true, 0);
						
						// Release references to the cache data structures
						synchronized (crc.DIR_LOCK) {
							// The removals happen under DIR_LOCK so updateReadCache cannot
							// interleave. Clearing idTerminating lets a later updateReadCache
							// re-create the id, since idValid is already false.
							crc.currentTopCacheDirs.remove(id);
							crc.cacheDirs.remove(id);
							idTerminating.put(id, false);
						}
						id = crc.terminatingQueue.poll();
					}
					
					int count = crc.cacheCount.get();
					Log.trace(this, METHOD, "[%s] Current cache count=%d", crc.cacheUUID, count);
					
					// Break out of the loop if no more caches exist.
					if(count <= 0) {
						Log.trace(this, METHOD, "Removing any remaining cache directories.");
						crc.cleanupCache("", null, true, 0);
						crc.isTerminated = true;
						break;
					}
					
					long now = System.currentTimeMillis();
					
					// Update server settings every 60 seconds
					if(now - lastCheck >= 1000 * DEFAULT_OPT_UPDATE_SECONDS) {
						crc.updateServerSettings();
						lastCheck = now;
					}
					
					// Update overall internal stats every 1 minute
					if(now - lastStatUpdate >= 1000 * DEFAULT_STAT_UPDATE_SECONDS) {
						crc.updateStatTotals();
						lastStatUpdate = now;
					}
					
					// Send cache stats every hour
					if(now - lastStatsSend >= 1000 * 60 * DEFAULT_STAT_SEND_PERIOD_MINUTES) {
						ConcurrentHashMap<Integer, Boolean> idValid = crc.getIdValid();
						for(Integer ID : idValid.keySet()) {
							if(idValid.getOrDefault(ID, false)) {
								Log.trace(this, METHOD, "[%s] Sending cloud read cache stats to server for ID=%d", 
									crc.cacheUUID, ID);
								Natives.tsmNativeSendCloudReadCacheStats(
									crc.getCloudReadCacheStats(ID), ID);
							}
						}
						lastStatsSend = now;
					}
					
					// Cleanup caches by LRU, then time if cache is idle for too long
					crc.cleanupCache("", null, false, 0);
					
					// Cleanup the directories marked for removal
					IDDirectory removeDir = crc.removeCacheDirs.poll();
					while(removeDir != null) {
						Log.trace(this, METHOD, "[%s] Deleting data in cache directory '%s' for id=%d",
							crc.cacheUUID, removeDir.directory, removeDir.id);						
						// Now remove all the cache data and actual directories
						crc.cleanupCache(removeDir.directory, removeDir.id, true, 0);
						
						// Allow the directory to be added again
						cacheDirRemoving.remove(removeDir.directory);

						removeDir = crc.removeCacheDirs.poll();
					}
					
					// Perform any needed removals of expired entries
					now = System.currentTimeMillis();
					
					// Release directories from quarantine
					Iterator<String> itr = cacheDirFailed.keySet().iterator();
					while(itr.hasNext()) {
						String qDir = itr.next();
						Long value = cacheDirFailed.get(qDir);
						// A value of 0 means not quarantined. The key is reset rather than
						// removed, so the directory keeps its tracking entry.
						if(value > 0 && now - value > 1000 * DEFAULT_QUARANTINE_SECONDS) {
							Log.trace(this, METHOD, "[%s] Removing directory '%s' from quarantine", crc.cacheUUID, qDir);
							crc.cacheDirFailed.put(qDir, 0L);
						}
					}
					
					// Remove stale container read stats
					Iterator<String> itr2 = crc.contLastRead.keySet().iterator();
					while(itr2.hasNext()) {
						String container = itr2.next();
						Long lastRead = crc.contLastRead.get(container);
						// Threshold counters are dropped when a container gets no read for
						// DEFAULT_CONT_MAX_SECONDS. Reads separated by longer gaps never add up to
						// a trigger.
						if(lastRead != null && (now - lastRead > 1000L * DEFAULT_CONT_MAX_SECONDS) ) {
							crc.contReads.remove(container);
							crc.contData.remove(container);
							crc.contLastRead.remove(container);
						}
					}
					
					// Remove old failed containers from the previous cache attempts
					Iterator<String> itr3 = contFailed.keySet().iterator();
					while(itr3.hasNext()) {
						String container = itr3.next();
						Long failTime = crc.contFailed.get(container);
						if(failTime != null && (now - failTime > 1000L * DEFAULT_CONT_QUARANTINE_SECONDS) ) {
							Log.trace(this, METHOD, "[%s] Removing container '%s' from quarantine", crc.cacheUUID, container);
							crc.contFailed.remove(container);
						}
					}
					
					// Remove old pending containers from in-progress downloads
					Iterator<String> itr4 = crc.contPending.keySet().iterator();
					while(itr4.hasNext()) {
						String container = itr4.next();
						Long pendingTime = crc.contPending.get(container);
						if(pendingTime != null && (now - pendingTime > 1000L * DEFAULT_CONT_INPROG_SECONDS) ) {
							Log.trace(this, METHOD, "[%s] Removing container '%s' from in-progress/pending", crc.cacheUUID, container);
							crc.contPending.remove(container);
						}
					}
					
					// Remove old directory download failure timestamps
					Iterator<String> itr5 = crc.downloadFailedDir.keySet().iterator();
					while(itr5.hasNext()) {
						String key = itr5.next();
						Long failTime = crc.downloadFailedDir.get(key);
						if(failTime != null && (now - failTime > 1000L * DEFAULT_ANR_MESSAGE_REPEAT_SECONDS) ) {
							crc.downloadFailedDir.remove(key);
						}
					}
					
					// Remove old container download failure timestamps
					Iterator<String> itr6 = crc.downloadFailedContainer.keySet().iterator();
					while(itr6.hasNext()) {
						String key = itr6.next();
						Long failTime = crc.downloadFailedContainer.get(key);
						if(failTime != null && (now - failTime > 1000L * DEFAULT_ANR_MESSAGE_REPEAT_SECONDS) ) {
							crc.downloadFailedContainer.remove(key);
						}
					}
				}
			}
			catch(Exception e) {
				Log.ffdc(this, METHOD, "Exception encountered", e);
			}
			Log.exit(this, METHOD, "UUID='%s'", crc.cacheUUID);
		}
	}
	
	protected class DownloadTask implements Runnable {
		private final ContainerReadCache crc;
		private final CloudHandler ch;
		private final int id;
		private final String cloudPath;
		private final String key;
				
		/**
		 * Constructor for DownloadTask.
		 * 
		 * @param crc the container read cache root object
		 * @param ch the cloud handler object
		 * @param id the cloud delivery id
		 * @param cloudPath the path to the object in the cloud
		 * @param key the object name in the cloud
		 */
		protected DownloadTask(ContainerReadCache crc, CloudHandler ch, int id, 
			String cloudPath, String key) {
			this.crc = crc;
			this.ch = ch;
			this.id = id;
			this.cloudPath = cloudPath;
			this.key = key;
		}
	
		/**
		 * run() method for the download task.
		 * Loads the appropriate download directory and pulls the given data object from the cloud into
		 * the directory, adding it as a cache entry to the container table in memory.
		 */
		public void run() {
			final String METHOD = "DownloadTask";
			
			boolean keepGoing = false;
			boolean badPath = false;
			int attempts = 0;
			ContainerCacheObject cco = null;
			String container = this.cloudPath + "/" + this.key;
			String path = "";
			String filename = "";
			// An audited size of 0 takes the size-error path, so an empty object is never cached.
			long objectSize = 0L;	// =0 means return error
			boolean usingAccurateObjectSize = false;
			int hardDirUtil = crc.getHardDirUtil();
			boolean failure = false;
			Message failMsgNum = null;
			String[] failMsgParams = null;
			
			Log.entry(this, METHOD, "container='%s'", container);
			
			boolean cacheHealthy = true;

			// Tasks still queued when the pool is shut down run anyway. They exit here because
			// terminateCache has already set idValid false.
			if(crc.idValid.getOrDefault(this.id, false)) {
				if(crc.idTerminating.getOrDefault(this.id, false)) {
					Log.trace(this, METHOD, "Download of container '%s' skipped due to cache in a terminating state.",
						container);
					cacheHealthy = false;
				}
			}
			else {
				Log.trace(this, METHOD, "Download of container '%s' skipped due to cache no longer valid.",
					container);
				cacheHealthy = false;
			}
			
			if(cacheHealthy) {
				// Make sure the entry does not already exist
				if(!crc.contCacheMap.containsKey(container)) {
					// Put a lock here to prevent duplicate downloaders for the same container
					synchronized(DOWNLOAD_LOCK) {
						// Make sure the entry does not already exist
						if(!crc.contCacheMap.containsKey(container)) {
							if(!crc.contFailed.containsKey(container)) {
								// Get least-utilized cache directory
								path = crc.getLeastUsedCacheDir(id);
								// Make sure the path is not null
								if(path != null) {
									filename = path + File.separator + key;
									
									// Get the object size from the cloud. If that fails, assume 1 GB.
									// A successfully retrieved size is verified against the downloaded file.
									AuditResult ar = ch.auditObject(this.cloudPath, this.key, null, null);
									if(ar.isSuccessful()) {
										objectSize = ar.getObjectSize();
										usingAccurateObjectSize = true;
									}
									else {
										// The 1 GB assumption is used only for the space checks
										// and the reservation. The real size is recorded after
										// download.
										objectSize = DEFAULT_CONT_SIZE_BYTES;	// approx GB
									}
									
									if(objectSize > 0) {

										// Check high utilization (hard limit) of the read caching dir.
										Double utilization = crc.getCacheDirUtilization(path, objectSize);
										if(utilization != null) {
											// The utilization figure already includes objectSize.
											// A download is refused when it would bring cache data
											// to the limit or above, not only past it.
											if(utilization < hardDirUtil) {
												// Check to ensure that add of cache will not cause device to go below threshold
												try {
													File d = new File(path);
													long total = d.getTotalSpace();
													long usable = d.getUsableSpace();
													// Include space reserved by in-progress downloads
													long reserved = getCacheDirReserved(path);
													long used = total - usable + reserved;
													if(total > 0L) {
														// Free space counts in-flight reservations as used.
														// Example: total 1000 GB, usable 200 GB, reserved 10
														// GB gives used 810 GB. Adding a 1 GB object leaves
														// 189 GB, which passes the default minimum of 50 GB.
														double freeSpaceGB = (double) (total - used - objectSize) / GB_BYTES;
														if(freeSpaceGB > minDeviceFreeGB) {
															keepGoing = true;
															// This is the only place an entry is created. The
															// containsKey checks above and below DOWNLOAD_LOCK
															// make sure at most one task per container reaches
															// it.
															cco = new ContainerCacheObject(container, filename, path, id);
															
															// Hold the entry's write lock until the download finishes
															cco.rwl.writeLock().lock();
															// The entry enters the map not ready and
															// write-locked. Other DownloadTasks then see it
															// under DOWNLOAD_LOCK and skip the container.
															// cacheRead treats it as in progress, and eviction
															// blocks on its lock until the download ends.
															crc.contCacheMap.put(container, cco);															
															// The reservation uses the audited or assumed size,
															// and it is released with the same objectSize after
															// the download. The two amounts must stay equal or
															// the directory's reservation drifts.
															crc.incrementCacheDirReserved(path, objectSize);
														}
														else {
															Log.trace(this, METHOD, "Download of container '%s' skipped " +
																"to path '%s' due to insufficient free space left on device. " +
																"ObjSize=%d, Reserved=%d, Usable=%d, PossibleFreeSpace=%f GB, MinFreeSpace=%d GB",
																container, path, objectSize, reserved, usable, freeSpaceGB, minDeviceFreeGB);
															badPath = true;
															failure = true;
															failMsgNum = Message.SD_CLOUD_READCACHE_DIR_SPACE;
															failMsgParams = new String[] {container, path, String.valueOf(freeSpaceGB), String.valueOf(minDeviceFreeGB)};
														}
													}
													else {
														Log.trace(this, METHOD, "Download of container '%s' skipped to path " +
															"'%s' due to error determining device space.", container, path);
														badPath = true;
														failure = true;
														failMsgNum = Message.SD_CLOUD_READCACHE_DIR_SPACE_CALC;
														failMsgParams = new String[] {container, path};
													}
												}
												catch(Exception e) {
													Log.trace(this, METHOD, "Download of container '%s' skipped to path " +
														"'%s' due to exception getting directory usable space.", container, path);
													badPath = true;
													failure = true;
													failMsgNum = Message.SD_CLOUD_READCACHE_DIR_SPACE_CALC;
													failMsgParams = new String[] {container, path};
												}
											}
											else {
												Log.trace(this, METHOD, "Download of container '%s' skipped to path " +
													"'%s' due to utilization limit exceeded. Util=%f (Limit=%d)", 
													container, path, utilization, hardDirUtil);
												badPath = true;
												failure = true;
												failMsgNum = Message.SD_CLOUD_READCACHE_UTIL_LIMIT;
												failMsgParams = new String[] {container, path, String.valueOf(utilization), String.valueOf(hardDirUtil)};
											}
										}
										else {
											Log.trace(this, METHOD, "Download of container '%s' skipped " +
												"to path '%s' due to error determining read cache utilization.",
												container, path);
											badPath = true;
											failure = true;
											failMsgNum = Message.SD_CLOUD_READCACHE_UTIL_UNKNOWN;
											failMsgParams = new String[] {container, path};
										}
									}
									else {
										Log.trace(this, METHOD, "Download of container '%s' skipped " +
											"to path '%s' due to error determining size of object '%s' at "
											+ "cloudPath '%s'.", container, path, this.key, this.cloudPath);
										failure = true;
										failMsgNum = Message.SD_CLOUD_READCACHE_UTIL_OBJ_SIZE;
										failMsgParams = new String[] {container, path, this.key, this.cloudPath};
									}
								}
								else {
									Log.trace(this, METHOD, "Least-used cache directory could not " +
										"be found. Container was not cached.");
									failure = true;
									failMsgNum = Message.SD_CLOUD_READCACHE_NO_DIR;
									failMsgParams = new String[] {container, path};
								}
								
								// The pending marker is cleared once a directory choice was made.
								// From here the map entry (on success) or contFailed (on failure)
								// decides how cacheRead and hintReadList treat the container. Any
								// pending marker not cleared here expires in the monitor after
								// DEFAULT_CONT_INPROG_SECONDS.
								contPending.remove(container);
							}
						}
						// A failed container goes into quarantine for
						// DEFAULT_CONT_QUARANTINE_SECONDS. hintReadList and cacheContainer skip it
						// until the monitor removes it.
						if(failure) {
							Log.trace(this, METHOD, "Logging failure time of container '%s' while finding directory", container);
							crc.contFailed.put(container, System.currentTimeMillis());
						}
					}
				}
				
				// If there was success above, then retrieve the data from the cloud
				if(keepGoing) {
					crc.statTotalDownloads.get(this.id).incrementAndGet();
					
					failure = false;
					failMsgNum = null;
					failMsgParams = null;
					
					// Set return code to error if not successful
					int rc = ReturnCode.InternalError.getValue();
					
					// Try the download up to the maximum number of attempts
					while(rc != ReturnCode.Success.getValue() && attempts < DEFAULT_MAX_DOWNLOAD_ATTEMPTS) {
						attempts++;
						
						Log.trace(this, METHOD, "Downloading object '%s' at cloudPath '%s' to path '%s'. Attempt %d", 
							this.key, this.cloudPath, path, attempts);
						
						// Get read lock to prevent race conditions with the cache reference removal thread
						ReentrantReadWriteLock dirLock = crc.cacheDirLocks.get(path);
						if(dirLock != null) {
							dirLock.readLock().lock();
							
							if(!cacheDirDeleted.getOrDefault(path, false)) {
								if(cacheDirFailed.getOrDefault(path, 0L) == 0) {
									rc = ch.downloadFile(this.cloudPath, this.key, filename, true);
									
									// Check file size (local) against last audit call. If mismatch, error out.
									if(rc == ReturnCode.Success.getValue() && usingAccurateObjectSize) {
										File f = new File(filename);
										long fLength = f.length();
										if(fLength != objectSize) {
											Log.trace(this, METHOD, "Container '%s' file size (%d) does not match "
												+ "object size (%d)", container, fLength, objectSize);
											rc = ReturnCode.InternalError.getValue();
											failure = true;
											failMsgNum = Message.SD_CLOUD_READCACHE_OBJ_SIZE_MISMATCH;
											failMsgParams = new String[] {container, path, String.valueOf(fLength), String.valueOf(objectSize)};
										}
									}
								}
								else {
									Log.trace(this, METHOD, "Directory path '%s' quarantined before use, "
										+ "failing download", path);
									failure = true;
									failMsgNum = Message.SD_CLOUD_READCACHE_DIR_QUARANTINED;
									failMsgParams = new String[] {container, path};
								}
							}
							else {
								Log.trace(this, METHOD, "Directory path '%s' deleted before use, "
									+ "failing download", path);
								failure = true;
								failMsgNum = Message.SD_CLOUD_READCACHE_DIR_DELETED;
								failMsgParams = new String[] {container, path};
							}
							
							dirLock.readLock().unlock();
						}
						else {
							Log.trace(this, METHOD, "Failed to get directory lock for path '%s', failing download",
								path);
							failure = true;
							failMsgNum = Message.SD_CLOUD_READCACHE_DIR_LOCK;
							failMsgParams = new String[] {container, path};
						}
					}
					
					if(rc == ReturnCode.Success.getValue()) {
						crc.contFailed.remove(container);
						Log.trace(this, METHOD, "Download of container '%s' successful to path '%s'", container, path);
						// The recorded size is the real file length, not objectSize. Utilization
						// and LRU trimming count actual bytes once the reservation is released.
						File f = new File(cco.filename);
						cco.size = f.length();
						cco.lastAccessed = System.currentTimeMillis();
						cco.ready = true;
						
						crc.statSuccessfulDownloads.get(this.id).incrementAndGet();
						crc.statTotalDownloadData.get(this.id).addAndGet(f.length());
					}
					else {
						crc.contFailed.put(container, System.currentTimeMillis());
						Log.trace(this, METHOD, "Download of container '%s' failed to path '%s'", container, path);
						
						// Delete the partial download and remove from the container map
						File f = new File(cco.filename);
						// On failure the file is deleted and the entry removed while the write
						// lock is still held. A reader waiting on the entry's lock never opens the
						// partial file.
						f.delete();
						crc.contCacheMap.remove(container);
					}
					
					// Release the write lock on the entry
					cco.rwl.writeLock().unlock();
					
					// Remove space reservation
					crc.decrementCacheDirReserved(path, objectSize);
				}
				else {
					Log.trace(this, METHOD, "Container '%s' already has been cached, is being cached, or "
						+ "is skipped/quarantined", this.key);
				}
				
				// If there was a bad path, quarantine it so that other downloads
				// do not immediately run into the same failure.
				if(badPath && path != null && path.length() > 0) {
					Log.trace(this, METHOD, "Bad cache dir path '%s' being quarantined", path);
					Log.ffdc(this, METHOD, String.format("Pausing read caching to %s for %d seconds due to space " +
							"limitations or download issues.", path, DEFAULT_QUARANTINE_SECONDS));
					crc.cacheDirFailed.put(path, System.currentTimeMillis());
				}
			}
			
			// Log messages on failure with timestamps (stop repeats)
			if(failure && failMsgNum != null && failMsgParams != null) {
				String key = null;
				Long failTime = null;
				long now = System.currentTimeMillis();
				
				// The per-directory and per-container throttles are independent. When neither key
				// was written in the last DEFAULT_ANR_MESSAGE_REPEAT_SECONDS, the message is
				// written once for each.
				key = String.valueOf(failMsgNum) + "," + path;
				failTime = crc.downloadFailedDir.get(key);
				if(failTime == null || now - failTime > 1000 * DEFAULT_ANR_MESSAGE_REPEAT_SECONDS) {
					Log.writeMsg(failMsgNum, failMsgParams);
					crc.downloadFailedDir.put(key, now);
				}
				
				key = String.valueOf(failMsgNum) + "," + container;
				failTime = crc.downloadFailedContainer.get(key);
				if(failTime == null || now - failTime > 1000 * DEFAULT_ANR_MESSAGE_REPEAT_SECONDS) {
					Log.writeMsg(failMsgNum, failMsgParams);
					crc.downloadFailedContainer.put(key, now);
				}
			}
			
			Log.exit(this, METHOD);
		}
	}	
	
	// The interval, in seconds, between the monitor task's passes.
	// By default, this is set to DEFAULT_SLEEP_SECONDS.
	private int sleepSeconds;
	
	// Minimum IOPs for container before considered for caching
	private volatile int readThresh;
	
	// Minimum data amount for a container before considered for caching
	private volatile long dataThresh;
	
	// In-memory copies of the server options.
	private volatile int dataThreshMB;
	private volatile int hardDirUtil;
	private volatile int evictTimeLimit;
	private volatile int minDeviceFreeGB;
	private volatile int maxCacheReadWait;
	
	// Download thread pool size
	private int threadPoolSize;
	
	// Count of open cache file handles (max limit configurable)
	private AtomicInteger openFileHandles;
	private volatile int maxOpenFileHandles;
	
	// Number of active cache IDs
	private AtomicInteger cacheCount;
	
	// Queue to hold cache IDs needing to be terminated
	private ConcurrentLinkedQueue<Integer> terminatingQueue;

	// Variable indicating cache fully terminated
	private volatile boolean isTerminated = false;
	
	// Flag indicating a valid ID from delivery record.
	private ConcurrentHashMap<Integer, Boolean> idValid;
	
	// Flag indicating an ID in a state of terminating.
	private ConcurrentHashMap<Integer, Boolean> idTerminating;
	
	// Lock for the lists of cache directories. This is used when
	// rebuilding the cacheDirs map. DOWNLOAD_LOCK serializes the
	// selection of a directory for new downloads.
	private final Object DIR_LOCK = new Object();
	private final Object DOWNLOAD_LOCK = new Object();
	
	// For each ID, the top-level and low-level cache directories.
	private ConcurrentHashMap<Integer, ArrayList<String>> currentTopCacheDirs;
	private ConcurrentHashMap<Integer, ArrayList<String>> cacheDirs;
	
	// Queue for removing cache directories
	private ConcurrentLinkedQueue<IDDirectory> removeCacheDirs;
	
	// Queue for handling full evictions of cache directories
	private ConcurrentLinkedQueue<IDDirectory> fullEvictCacheDirs;
	
	// Map to lookup reserved space in cache directories (path to value)
	// This allows our accounting to be pretty accurate since some downloads 
	// take time to get started and put on the disk.
	private ConcurrentHashMap<String, AtomicLong> cacheDirReserved;
	
	// Indicates which directories have had stale files removed and
	// are ready to begin receiving downloads.
	private ConcurrentHashMap<String, Boolean> cacheDirReady;

	// Temp Hash to indicate if cache directory failure encountered.
	// Should time out and try again.
	private ConcurrentHashMap<String, Long> cacheDirFailed;
	
	// Flag indicating that a cache dir is in the process of being deleted
	private ConcurrentHashMap<String, Boolean> cacheDirDeleted;
	
	// Flag indicating that a cache dir is in the process of being removed (submitted to queue)
	private ConcurrentHashMap<String, Boolean> cacheDirRemoving;
	
	// Reader/Writer lock to prevent race conditions with container downloads and cache directory
	// reference additions/deletions.
	private ConcurrentHashMap<String, ReentrantReadWriteLock> cacheDirLocks;
	
	// cloudPath/container to ContainerCacheObject map.
	// An entry is either being cached (!ready) or fully cached (ready).
	// Each entry's rwl lock guards it against eviction while it is being read or downloaded.
	private ConcurrentHashMap<String, ContainerCacheObject> contCacheMap;
	
	// Container read I/O counter.
	private ConcurrentHashMap<String, Long> contReads;
	
	// Container data counter.
	private ConcurrentHashMap<String, Long> contData;

	// Container data and reads last update (for cleanup).
	private ConcurrentHashMap<String, Long> contLastRead;
	
	// Container cache attempt failures (quarantine)
	private ConcurrentHashMap<String, Long> contFailed;
	
	// Containers with cache attempts in progress or pending
	private ConcurrentHashMap<String, Long> contPending;
	
	// Maps used to manage reporting of error with ANR messages.
	// Keys are errorId code and value is for directory.
	private ConcurrentHashMap<String, Long> downloadFailedDir;
	// Keys are errorId code and value is for container name.
	private ConcurrentHashMap<String, Long> downloadFailedContainer;
	
	// The last date in the format of yyyy/mm/dd. Used to detect when the day changes.
	private String lastStatDate;
	
	// Statistics maps by delivery ID
	private ConcurrentHashMap<Integer, AtomicLong> statTotalDownloads;
	private ConcurrentHashMap<Integer, AtomicLong> statSuccessfulDownloads;
	private ConcurrentHashMap<Integer, AtomicLong> statTotalDownloadData;
	private ConcurrentHashMap<Integer, AtomicLong> statMaximumDownloadDataForID;
	private ConcurrentHashMap<Integer, AtomicLong> statTodaysDownloadDataForID;
	private ConcurrentHashMap<Integer, AtomicLong> statTotalCacheReadsForID;
	private ConcurrentHashMap<Integer, AtomicLong> statSuccessfulCacheReadsForID;
	private ConcurrentHashMap<Integer, AtomicLong> statSuccessfulCacheReadDataForID;
	private ConcurrentHashMap<Integer, AtomicLong> statTotalAttemptedCacheReadDataForID;
	
	// Statistics overall
	private AtomicLong statTotalCacheReads;
	private AtomicLong statSuccessfulCacheReads;
	private AtomicLong statSuccessfulCacheReadData;
	private AtomicLong statTotalAttemptedCacheReadData;
	
	// Download thread pools by ID.
	private ConcurrentHashMap<Integer, ThreadPoolExecutor> downloadersByID;
	
	/**
	 * Constructor for ContainerReadCache. Initializes the various internal data structures,
	 * sets up the cache for the given id and starts the monitor thread.
	 * 
	 * @param id the id associated with this read cache object. The id corresponds to a set
	 *		of cache directories.
	 * @param topCacheDirs the top-level directories which this read cache should use for caching.
	 *		These directories need to be provided by the daemon.
	 */
	public ContainerReadCache(int id, ArrayList<String> topCacheDirs) {
		final String METHOD = "<init>";
		
		// Generate random UUID
		int count = crcCount.incrementAndGet();
		synchronized(UUID_LOCK) {
			cacheUUID = UUID.randomUUID().toString();
		}

		Log.entry(this, METHOD, "ContainerReadCache created. count: %d, UUID='%s'", count, cacheUUID);
		
		// Set default monitor interval in seconds
		this.sleepSeconds = DEFAULT_SLEEP_SECONDS;
		this.threadPoolSize = DEFAULT_THREAD_POOL_SIZE;
		
		// Initial read of server settings
		updateServerSettings();
	
		removeCacheDirs = new ConcurrentLinkedQueue<IDDirectory>();
		fullEvictCacheDirs = new ConcurrentLinkedQueue<IDDirectory>();
		terminatingQueue = new ConcurrentLinkedQueue<Integer>();
		currentTopCacheDirs = new ConcurrentHashMap<Integer, ArrayList<String>>();
		cacheDirs = new ConcurrentHashMap<Integer, ArrayList<String>>();
		cacheDirReserved = new ConcurrentHashMap<String, AtomicLong>();
		cacheDirReady = new ConcurrentHashMap<String, Boolean>();
		cacheDirFailed = new ConcurrentHashMap<String, Long>();
		cacheDirDeleted = new ConcurrentHashMap<String, Boolean>();
		cacheDirRemoving = new ConcurrentHashMap<String, Boolean>();
		cacheDirLocks = new ConcurrentHashMap<String, ReentrantReadWriteLock>();
		cacheCount = new AtomicInteger(0);
		idValid = new ConcurrentHashMap<Integer, Boolean>();
		idTerminating = new ConcurrentHashMap<Integer, Boolean>();
		lastStatDate = "";
		statTotalDownloads = new ConcurrentHashMap<Integer, AtomicLong>();
		statSuccessfulDownloads = new ConcurrentHashMap<Integer, AtomicLong>();
		statTotalDownloadData = new ConcurrentHashMap<Integer, AtomicLong>();
		statMaximumDownloadDataForID = new ConcurrentHashMap<Integer, AtomicLong>();
		statTodaysDownloadDataForID = new ConcurrentHashMap<Integer, AtomicLong>();
		statTotalCacheReadsForID = new ConcurrentHashMap<Integer, AtomicLong>();
		statSuccessfulCacheReadsForID = new ConcurrentHashMap<Integer, AtomicLong>();
		statSuccessfulCacheReadDataForID = new ConcurrentHashMap<Integer, AtomicLong>();
		statTotalAttemptedCacheReadDataForID = new ConcurrentHashMap<Integer, AtomicLong>();
		statTotalCacheReads = new AtomicLong(0);
		statSuccessfulCacheReads = new AtomicLong(0);
		statSuccessfulCacheReadData = new AtomicLong(0);
		statTotalAttemptedCacheReadData = new AtomicLong(0);
		downloadersByID = new ConcurrentHashMap<Integer, ThreadPoolExecutor>();
		// updateReadCache and the cleanup thread use only the directory and stat maps created
		// above. The container maps below are first used by the monitor, which starts after them.
		updateReadCache(id, topCacheDirs);
		
		contCacheMap = new ConcurrentHashMap<String, ContainerCacheObject>();
		contReads = new ConcurrentHashMap<String, Long>();
		contData = new ConcurrentHashMap<String, Long>();
		contLastRead = new ConcurrentHashMap<String, Long>();
		contFailed = new ConcurrentHashMap<String, Long>();
		contPending = new ConcurrentHashMap<String, Long>();
		downloadFailedDir = new ConcurrentHashMap<String, Long>();
		downloadFailedContainer = new ConcurrentHashMap<String, Long>();
		openFileHandles = new AtomicInteger(0);
		
		// Start the monitor Thread
		Thread t = new Thread(new MonitorTask(this));
		// A daemon thread does not keep the JVM running.
		t.setDaemon(true);
		t.start();
		
		Log.exit(this, METHOD);
	}
	
	/**
	 * Traces the remaining instance count when this object is garbage collected.
	 */
	@Override
	protected void finalize() throws Throwable {
		final String METHOD = "finalize";
		
		// Call the parent finalize
		super.finalize();
		
		Log.trace(this, METHOD, "GC a ContainerReadCache; remain %d", crcCount.decrementAndGet());
	}

	/**
	 * Updates the in-memory server settings.
	 */
	public void updateServerSettings() {
		// Get the current settings from the server
		this.readThresh = DSMSystem.getIntOption("CloudReadCacheIOPs", DEFAULT_READ_THRESH, this.readThresh);
		this.dataThreshMB =  DSMSystem.getIntOption("CloudReadCacheDataMB", DEFAULT_DATA_THRESH_MB, this.dataThreshMB);
		// Example: 10 MB gives 10485760 bytes. Because this runs every DEFAULT_OPT_UPDATE_SECONDS,
		// a value set through setDataThresh is replaced on the next update.
		this.dataThresh = 1024L * 1024L * dataThreshMB;
		this.hardDirUtil =  DSMSystem.getIntOption("CloudReadCacheMaxUsage", DEFAULT_HARD_DIR_UTIL, this.hardDirUtil);
		this.maxOpenFileHandles =  DSMSystem.getIntOption("CloudReadCacheMaxOpenFiles", DEFAULT_MAX_CACHED_FILE_HANDLES, this.maxOpenFileHandles);
		this.evictTimeLimit = DSMSystem.getIntOption("CloudReadCacheRetentionTime", DEFAULT_EVICT_TIME_LIMIT, this.evictTimeLimit);
		this.minDeviceFreeGB = DSMSystem.getIntOption("CloudReadCacheMinDeviceFreeGB", DEFAULT_DEVICE_MIN_FREE_GB, this.minDeviceFreeGB);
		this.maxCacheReadWait = DSMSystem.getIntOption("CloudReadCacheMaxReadWait", DEFAULT_CACHEREAD_MAX_WAIT, this.maxCacheReadWait);
	}
	
	public void updateStatTotals() {
		// Local variables
		AtomicLong value = null;
		long totalDirData = 0;
		ArrayList<String> dirs = null;
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy/MM/dd", Locale.US);
		
		// Update max top-level dir data
		Date date = new Date();
		String today = formatter.format(date);
		
		// Determine if date changed since last update
		boolean dateChanged = !today.equals(lastStatDate);
		lastStatDate = today;
		
		// For valid IDs, update the max stat
		for(Integer id : idValid.keySet()) {
			if(idValid.getOrDefault(id, false)) {
				// First update the max 
				totalDirData = 0;
				dirs = cacheDirs.get(id);
				if(dirs != null) {
					for(String dir : dirs) {
						totalDirData += getCurrentContainerData(dir);
					}
				}
				value = statMaximumDownloadDataForID.get(id);
				if(value != null) {
					if(totalDirData > value.get()) {
						statMaximumDownloadDataForID.put(id, new AtomicLong(totalDirData));
					}
				}
				
				// Then update the today's max
				value = statTodaysDownloadDataForID.get(id);
				if(value != null) {
					// The first call after initialization sees lastStatDate as "" and resets
					// today's maximum. After that, it is reset whenever the date string changes.
					if(dateChanged || totalDirData > value.get()) {
						statTodaysDownloadDataForID.put(id, new AtomicLong(totalDirData));
					}
				}
			}
		}
	}
	
	/**
	 * Load and setup the directory and directory specific structures for use with read caching by the agent.
	 * On first load, normal initialization. On subsequent loads, replace table entries with the specified
	 * top and low-level cache directories.
	 * 
	 * @param id the cloud delivery ID to configure this read cache
	 * @param topCacheDirs the top-level cache directories as used by the daemon. Sub-directories (readcache/)
	 * 		will be used for the low-level caching directories.
	 */
	public void updateReadCache(int id, ArrayList<String> topCacheDirs) {
		final String METHOD = "updateReadCache";
		
		synchronized(DIR_LOCK) {
			// While terminating, updates are skipped. After the monitor finishes, idValid is false
			// and idTerminating is false, so the next call takes the initialization branch with a
			// new pool and zeroed stats.
			if(!idTerminating.getOrDefault(id, false)) {
				ArrayList<String> currentTopCacheDirsForID = null;
				ArrayList<String> currentCacheDirsForID = null;
				
				if(idValid.getOrDefault(id, false)) {
					currentTopCacheDirsForID = currentTopCacheDirs.get(id);
					// This is a copy, so changes stay private until the new lists are published at
					// the end. Other threads only ever see a complete list.
					currentCacheDirsForID = new ArrayList<String>(cacheDirs.get(id));
				}
				else {
					// Update local data structures and initialize
					downloadersByID.put(id, 
						(ThreadPoolExecutor) Executors.newFixedThreadPool(threadPoolSize));
					lastStatDate = "";
					statTotalDownloads.put(id, new AtomicLong(0));
					statSuccessfulDownloads.put(id, new AtomicLong(0));
					statTotalDownloadData.put(id, new AtomicLong(0));
					statMaximumDownloadDataForID.put(id, new AtomicLong(0));
					statTodaysDownloadDataForID.put(id, new AtomicLong(0));
					statTotalCacheReadsForID.put(id, new AtomicLong(0));
					statSuccessfulCacheReadsForID.put(id, new AtomicLong(0));
					statSuccessfulCacheReadDataForID.put(id, new AtomicLong(0));
					statTotalAttemptedCacheReadDataForID.put(id, new AtomicLong(0));
					// cacheCount rises only on (re)initialization and falls in terminateCache. The
					// monitor exits when it reaches 0.
					cacheCount.incrementAndGet();
					
					// Indicate that the delivery id is valid
					idValid.put(id, true);
					idTerminating.put(id, false);
					
					currentTopCacheDirsForID = new ArrayList<String>();
					currentCacheDirsForID = new ArrayList<String>();
				}
				
				ArrayList<String> sanitizedTopCacheDirs = new ArrayList<String>();
				
				for(String dir : topCacheDirs) {
					// Canonicalize the daemon-provided dirs and ensure each exists and is writeable
					File d = new File(dir);
					if(d.exists()) {
						if(d.isDirectory()) {
							if(d.canWrite()) {
								sanitizedTopCacheDirs.add(d.getAbsolutePath());
							}
							else {
								Log.trace(this, METHOD, "Top-level directory '%s' is not writable.", dir);
							}
						}
						else {
							Log.trace(this, METHOD, "Top-level directory '%s' is not a directory.", dir);
						}
					}
					else {
						Log.trace(this, METHOD, "Top-level directory '%s' does not exist.", dir);
					}
				}
				
				// The top-level cache dirs which are new to the list. (Cleanup in threads if needed).
				// Performed as an async operation since there may be a lot of files.
				ArrayList<String> addedTopCacheDirs = new ArrayList<String>(sanitizedTopCacheDirs);
				// Both lists hold absolute paths, so the same directory given in relative and
				// absolute form is not treated as new.
				addedTopCacheDirs.removeAll(currentTopCacheDirsForID);
				
				Log.entry(this, METHOD, "Specified top-level cache dirs for id=%d:  %s", id, String.join(",", sanitizedTopCacheDirs));
				Log.trace(this, METHOD, "Original top-level cache dirs for id=%d:   %s", id, String.join(",", currentTopCacheDirsForID));
				Log.trace(this, METHOD, "To-add top-level cache dirs for id=%d:     %s", id, String.join(",", addedTopCacheDirs));
				
				// Set state of topCache and cache dirs as the configured and adjusted lists
				currentTopCacheDirsForID = new ArrayList<String>();
				ArrayList<String> tmpCacheDirs = new ArrayList<String>();
				
				for(String dir : sanitizedTopCacheDirs) {
					// Each top-level directory caches into its "readcache" sub-directory.
					String path = dir + File.separator + "readcache";
					
					// Check if dir is currently loaded for our use
					if(!currentCacheDirsForID.contains(path)) {
						// New directory to use
						
						// Check to make sure it is not scheduled for removal
						if(!cacheDirRemoving.containsKey(path)) {
						
							// Create the low-level cache directory (sub-dir of top-level dir)
							try {
								File f = new File(path);
								f.mkdirs();
								if(f.exists()) {
									if(f.canWrite()) {
										// Cache directory created and configured.
										// Add new directory as valid
										currentTopCacheDirsForID.add(dir);
										tmpCacheDirs.add(path);
										
										// Then add to current cache dirs
										currentCacheDirsForID.add(path);
									}
									else {
										Log.trace(this, METHOD, "Sub-directory '%s' is not writable by process. Not added.", path);
									}
								}
								else {
									Log.trace(this, METHOD, "Failed to create sub-directory '%s'.", path);
								}
							}
							catch(Exception e) {
								Log.trace(this, METHOD, "Exception encountered creating sub-directory '%s':\n%s", path, e.toString());
							}
						}
						else {
							Log.trace(this, METHOD, "Sub-directory '%s' is still being removed from last time. Not added.", path);
						}
					}
					else {
						// Old directory being re-used
						currentTopCacheDirsForID.add(dir);
						tmpCacheDirs.add(path);
					}
				}
				
				Log.trace(this, METHOD, "New top-level dirs to use for id=%d:       %s", id, String.join(",", currentTopCacheDirsForID));
				Log.trace(this, METHOD, "New cache dirs to use for id=%d:           %s", id, String.join(",", tmpCacheDirs));
				
				// Remove any old directories for the id which are no longer to be used
				for(String dir : currentCacheDirsForID) {
					if(!tmpCacheDirs.contains(dir)) {
						Log.trace(this, METHOD, "Adding dir '%s' for pending removal.", dir);

						// Mark the directory as being removed so it is not re-added meanwhile
						cacheDirRemoving.put(dir, true);
						
						// Register the directory for removal
						removeCacheDirs.add(new IDDirectory(id, dir));
					}
				}
				
				// Update table structures for added directories
				for(String dir : tmpCacheDirs) {
					Log.trace(this, METHOD, "Initializing tracking structures for dir '%s'.", dir);

					// putIfAbsent keeps the reservation, readiness and quarantine state of reused
					// directories. The deleted flag is overwritten so a directory re-added after
					// deletion accepts downloads again.
					cacheDirReserved.putIfAbsent(dir, new AtomicLong(0L));
					cacheDirReady.putIfAbsent(dir, false);
					cacheDirFailed.putIfAbsent(dir, 0L);
					cacheDirDeleted.put(dir, false);
					cacheDirLocks.putIfAbsent(dir, new ReentrantReadWriteLock());
				}
				
				// Perform removal of old data files in the added dirs,
				// then mark the cache directories as ready
				if(addedTopCacheDirs.size() > 0) {
					Log.trace(this, METHOD, "Removing stale 'readcache/' data in added paths: %s", 
						String.join(",", addedTopCacheDirs));

					// Files are listed synchronously in the constructor, while DIR_LOCK is held,
					// and deleted on the new thread. The thread then marks every directory in
					// tmpCacheDirs ready, including reused ones.
					Thread t = new Thread(new CacheCleanupThread(addedTopCacheDirs, tmpCacheDirs, this));
					t.setDaemon(true);
					t.start();
				}
				
				// Then set the permanent top dir and cache directory lists
				currentTopCacheDirs.put(id, currentTopCacheDirsForID);
				cacheDirs.put(id, tmpCacheDirs);
			}
			else {
				Log.trace(this, METHOD, "Cache for id=%d in a state of terminating, skipping for now.", id);
			}
		}
		
		Log.exit(this, METHOD);
	}
	
	/**
	 * Inner class to handle async cleanup of added old top-level cache directories, and
	 * then in turn notify that the appropriate low-levels are ready for use.
	 */
	protected class CacheCleanupThread implements Runnable {
		private ArrayList<String> cacheDirs;
		private ArrayList<String> files;
		private ContainerReadCache crc;
		
		protected CacheCleanupThread(ArrayList<String> topCacheDirs, ArrayList<String> cacheDirs, ContainerReadCache crc) {
			final String METHOD = "CacheCleanupThread";
			
			// Store the low-level cache directory paths
			this.cacheDirs = cacheDirs;
			
			// Store the root crc object
			this.crc = crc;
			
			// Gather the list of files for deletion
			this.files = new ArrayList<String>();
			try {
				for(String dir : topCacheDirs) {
					// Only look into writable directories
					File d = new File(dir);
					if(d.isDirectory()) {
						if(d.canWrite()) {
							for(File f : d.listFiles()) {
								if(f.isDirectory() && f.getName().equals("readcache")) {
									// Collect all the files in the directory
									for(File f2 : f.listFiles()) {
										if(f2.isFile()) {
											files.add(f2.getAbsolutePath());
										}
									}
								}
							}
						}
					}
				}
			}
			catch(Exception e) {
				Log.trace(this, METHOD, "Exception encountered:\n%s", e.toString());
			}
		}
		
		/**
		 * Note, this is unsynchronized per directory and file basis. Files could potentially be
		 * opened still by applications for a brief period.
		 */
		public void run() {
			final String METHOD = "CacheCleanupThread";
			try {
				for(String file : files) {
				Log.trace(this, METHOD, "Deleting file '%s'.", file);
						File f = new File(file);
						if(!f.delete()) {
							Log.ffdc(this, METHOD, String.format("Warning: Deletion of file '%s' failed.", file));
						}
					}
			}
			catch(Exception e) {
				Log.trace(this, METHOD, "Exception encountered:\n%s", e.toString());
			}
			
			// Indicate ready once the stale files are removed.
			Log.trace(this, METHOD,  "Indicating that cache directories are ready.");
			for(String dir : cacheDirs) {
				Log.trace(this, METHOD,  "Setting dir '%s' as ready.", dir);
				crc.cacheDirReady.put(dir, true);
			}
		}
	}
	
	/**
	 * Forces full-eviction of a top-level or low-level cache directory, provided a match exists.
	 * 
	 * @param id the cloud read cache ID to check for a matching top or low-level cache directory.
	 * @param directory the directory whose matching root cache location (top or low-level) is to get a full cleanup.
	 */
	public void evictReadCache(int id, String directory) {
		final String METHOD = "evictReadCache";
		
		Log.entry(this, METHOD, " id=%d, directory='%s'", id, directory);
		
		String dir = findLowLevelCacheDir(id, directory);

		// Only act if a matching cache directory was found.
		if(dir != null) {
			Log.trace(this, METHOD, "Adding dir '%s' for full eviction cleanup.", dir);
			this.fullEvictCacheDirs.add(new IDDirectory(id, dir));
			
			Log.ffdc(this, METHOD, String.format("Evicting cloud read cache data from %s and pausing " +
					"read caching to this directory for %d seconds.", dir, DEFAULT_QUARANTINE_SECONDS));
			// The quarantine starts immediately, so new downloads avoid the directory until the
			// monitor performs the eviction and the quarantine expires.
			cacheDirFailed.put(dir, System.currentTimeMillis());
		}

		Log.exit(this, METHOD);
	}
	
	/**
	 * Private method for looking up the low-level cache directory.
	 * 
	 * @param id the cloud read cache ID to check for a matching top or low-level cache directory.
	 * @param directory the directory whose matching root cache location (top or low-level) is to get a full cleanup.
	 * @return the matching low-level cache directory, or null if none matches.
	 */
	private String findLowLevelCacheDir(int id, String directory) {
		final String METHOD = "findLowLevelCacheDir";
		
		try {
			// Find match
			String sanitizedDirectory = null;
			
			File d = new File(directory);
			if(d.exists()) {
				if(d.isDirectory()) {
					sanitizedDirectory = d.getAbsolutePath();
				}
			}
			
			if(sanitizedDirectory != null) {
				ArrayList<String> dirs = cacheDirs.get(id);
				if(dirs != null) {
					for(String lowLevelDir : dirs) {
						// The given path matches either the low-level directory itself or a
						// directory above it. Appending the separator keeps "/d1" from matching
						// "/d10/readcache".
						if(lowLevelDir.equals(sanitizedDirectory) || lowLevelDir.startsWith(sanitizedDirectory + File.separator)) {
							return lowLevelDir;
						}
					}
				}
			}
		}
		catch(Exception e) {
			Log.trace(this, METHOD, "Exception encountered getting low-level dir for '%s':\n%s", directory, e.toString());
		}
		
		return null;
	}
	
	public int getSleepSeconds() {
		return this.sleepSeconds;
	}
	
	public int getReadThresh() {
		return this.readThresh;
	}
	
	public long getDataThresh() {
		return this.dataThresh;
	}
	
	public long getThreadPoolSize() {
		return this.threadPoolSize;
	}
	
	public ArrayList<String> getCacheDirs(int id) {
		return this.cacheDirs.getOrDefault(id, null);
	}
	
	public int getHardDirUtil() {
		return this.hardDirUtil;
	}

	public void setReadThresh(int readThresh) {
		this.readThresh = readThresh;
	}
	
	public void setDataThresh(long dataThresh) {
		this.dataThresh = dataThresh;
	}
	
	public void setHardDirUtil(int hardDirUtil) {
		this.hardDirUtil = hardDirUtil;
	}
	
	public void setMaxOpenFileHandles(int maxOpenFileHandles) {
		this.maxOpenFileHandles = maxOpenFileHandles;
	}

	public void setEvictTimeLimit(int seconds) {
		this.evictTimeLimit = seconds;
	}
	
	/**
	 * Method for checking the current read caching utilization of a directory.
	 * 
	 * @param cacheDir the low-level cache directory which the utilization is needed for.
	 * @param addedData additional data, in bytes, to include in the calculation.
	 * @return the directory utilization percent or null if a problem is encountered.
	 */
	public Double getCacheDirUtilization(String cacheDir, long addedData) {
		final String METHOD = "getCacheDirUtilization";
		
		Log.entry(this, METHOD, "Dir: %s, Data Added: %d", cacheDir, addedData);
		
		Double util = null;
		try {
			// Determine the device space data
			File d = new File(cacheDir);
			long total = d.getTotalSpace();
			if(total > 0) {
				// Get the current data utilization
				long used = getCurrentContainerData(cacheDir);
				long totalUsed = used;
				
				// Get the reserved space
				long reserved = getCacheDirReserved(cacheDir);
				totalUsed += reserved;
				
				// Add the amount requested
				totalUsed += addedData;
				
				// Get the device-wide utilization total
				long devUsed = total - d.getUsableSpace();
				
				// Calculate the value
				util = 100 * (((double) totalUsed/1024)/((double)total/1024));
				// The /1024 on both sides cancels out. Example: 40 GB cached, 5 GB reserved and 1
				// GB added on a 1000 GB device gives 4.6.
				double devUtil = 100 * (((double) devUsed/1024)/((double)total/1024));
				Log.trace(this, METHOD, "Total read cache utilization for dir '%s': %f percent (Total Used: %d, Used: %d, Reserved: %d, Added: %d, " +
						"Device used: %d  Total capacity: %d, Device Util: %f percent)",
						cacheDir, util, totalUsed, used, reserved, addedData, devUsed, total, devUtil);
			}
			else {
				Log.trace(this, METHOD, "Found total space of %d for cacheDir '%s'", total, cacheDir);
			}
		}
		catch(Exception e) {
			Log.trace(this, METHOD, "Exception encountered getting utilization for cacheDir '%s':\n%s", cacheDir, e.toString());
		}
		
		Log.entry(this, METHOD);		
		return util;
	}
	
	/**
	 * While a container is being downloaded, reserve an amount of space based on its size
	 * in the cache directory to prevent over-filling the cache with downloads.
	 * 
	 * @param cacheDir the low-level cache directory to add the reservation toward. A new reservation uses a new object.
	 * @param addedData the added data space, in bytes, to be reserved for the device.
	 */
	public void incrementCacheDirReserved(String cacheDir, long addedData) {
		// computeIfAbsent also lets a reservation be made on a directory that has no entry yet.
		cacheDirReserved.computeIfAbsent(cacheDir, k -> new AtomicLong(0)).addAndGet(addedData);
	}
	
	/** 
	 * Removes space reservation on a directory when caching of a container either succeeds or fails.
	 * 
	 * @param cacheDir the low-level cache directory to remove space from as a part of a reservation system.
	 * @param removedData the amount of space to be released for the cache directory.
	 */
	public void decrementCacheDirReserved(String cacheDir, long removedData) {
		AtomicLong al = cacheDirReserved.get(cacheDir);
		
		if(al != null) {
			// The result is clamped at zero, so a release larger than the reservation leaves 0
			// rather than a negative amount.
			al.updateAndGet(value -> ( (al.get() - removedData < 0) ? 0 : al.get() - removedData));
		}
	}
	
	/** 
	 * Obtains the reserved space on a directory.
	 * 
	 * @param cacheDir the low-level cache directory to check for space reservations.
	 * @return the reserved space, as a numerical value in bytes.
	 */
	public long getCacheDirReserved(String cacheDir) {
		long reserved = 0;
		AtomicLong al = cacheDirReserved.get(cacheDir);
		
		if(al != null) {
			reserved = al.get();
		}
		
		return reserved;
	}
	
	/**
	 * Reads container data from the cache if the container is cached, optionally waiting up to
	 * the configured maximum for a pending download.
	 * 
	 * @param cloudPath the cloud 'directory' (S3 path) to look for the Object (container/file).
	 * @param key the key (object) name for the object to cache and read from the cache.
	 * @param buffer the data buffer to hold the data that is read.
	 * @param offset the offset within the cache file to begin reading the container data.
	 * @param length the length to read from the underlying container cache file and return in the data buffer.
	 * @return Success if the data was read from the cache, otherwise InternalError.
	 */
	public ReturnCode cacheRead(String cloudPath, String key, ByteBuffer buffer, long offset, long length) {
		final String METHOD = "cacheRead";
		
		ReturnCode rc = ReturnCode.InternalError;
		
		Log.entry(this, METHOD, " cloudPath: '%s' key: '%s' offset: %d length: %d", 
			cloudPath, key, offset, length);
		
		String container = cloudPath + "/" + key;
		
		ContainerCacheObject cco = contCacheMap.get(container);
		boolean wasReady = false;
		
		// If there is a pending cache operation or a cached container map entry, loop until either the
		// wait times out or the cached data is found. The wait limit is maxCacheReadWait seconds (0 by default).
		for(double waitSeconds = 0; ((contPending.getOrDefault(container, 0L) != 0 || cco != null) && 
				waitSeconds <= maxCacheReadWait) && !wasReady; waitSeconds+=0.1) {
			if(cco != null && cco.ready) {
				wasReady = true;
			
				// Get read lock to prevent race conditions with the cache reference removal thread
				ReentrantReadWriteLock dirLock = cacheDirLocks.get(cco.cacheDir);
				if(dirLock != null) {
					dirLock.readLock().lock();
					
					// Skip directories being deleted
					if(!cacheDirDeleted.getOrDefault(cco.cacheDir, false)) {
					
						// Get non-exclusive read lock on the entry so that it cannot be
						// closed and deleted while it is being read.
						cco.rwl.readLock().lock();
						
						// Check if the container was evicted before getting the lock
						if(!cco.evicted) {
							
							// Lazily open the file handle
							if(cco.raf == null) {
								// Double-checked open under the rafl write lock, so concurrent
								// first readers open only one handle. openFileHandles feeds the
								// close limit in cleanupCache.
								cco.rafl.writeLock().lock();
								
								// Make sure that raf is still null after we get the lock
								if(cco.raf == null) {
									try {
										Log.trace(this, METHOD, "Opening file handle for '%s'", cco.filename);
										cco.raf = new RandomAccessFile(cco.filename, "r");
										openFileHandles.incrementAndGet();
									} catch (FileNotFoundException fnfe) {
										Log.trace(this, METHOD, "File '%s' does not exist.", cco.filename);
									}
								}
								cco.rafl.writeLock().unlock();
							}
							
							// Lock to prevent race condition with others who intend to close this
							// The read lock allows true concurrent access, but the write lock must be
							// exclusive.
							cco.rafl.readLock().lock();
							
							// Now read from the file handle
							if(cco.raf != null) {
								try {
									// Reading at an absolute offset through the channel leaves the
									// file position alone. Readers sharing one handle under the
									// rafl read lock therefore do not disturb each other. A short
									// read or end-of-file (-1) counts as a miss.
									int read = cco.raf.getChannel().read(buffer, offset);	
									if(read >= (int) length) {
										rc = ReturnCode.Success;
										
										// Update last accessed
										cco.lastAccessed = System.currentTimeMillis();
										// accessCount is the LRU tie-breaker when two entries have
										// the same lastAccessed.
										cco.accessCount++;
										
										// Update stats
										statSuccessfulCacheReads.incrementAndGet();
										statSuccessfulCacheReadData.addAndGet(length);
										AtomicLong value = null;
										value = statSuccessfulCacheReadsForID.get(cco.id);
										if(value != null) {
											value.incrementAndGet();
										}
										value = statSuccessfulCacheReadDataForID.get(cco.id);
										if(value != null) {
											value.addAndGet(length);
										}
									}
								} catch(Exception e) {
									Log.trace(this, METHOD, "Exception encountered while reading from file '%s':\n%s", 
										cco.filename, e.toString());
								}
							}
							cco.rafl.readLock().unlock();
							
							// If read not successful, rewind the buffer
							if(rc != ReturnCode.Success) {
								// rewind resets the buffer position to 0 after a failed or partial
								// read. The caller gets the buffer back as it was passed in, apart
								// from any bytes overwritten.
								buffer.rewind();
							}
						}
						else {
							Log.trace(this, METHOD, "Skipping since cache entry evicted.");
						}
						
						// Finally, unlock at this level
						cco.rwl.readLock().unlock();
					}
					
					dirLock.readLock().unlock();
				}
			}
			else {
				if(maxCacheReadWait > 0) {
					// Sleep 100 ms then try UP TO default max again
					if(waitSeconds%1 == 0) {
						Log.trace(this, METHOD, "Download in progress. Waited %.1f seconds out of max=%d seconds.", 
								waitSeconds, maxCacheReadWait);
					}
					try {
						Thread.sleep(100);
					}
					catch(Exception e) {
						Log.trace(this, METHOD, "Exception encountered while sleeping:\n%s", e.toString());
						break;
					}
					
					// Look up the entry again in case the download has started
					cco = contCacheMap.get(container);
				}
			}
		}
		
		Log.exit(this, METHOD, rc);
		return rc;
	}
	
	/**
	 * Logs a batch of read hints and queues containers for caching once they exceed the read or data thresholds.
	 * 
	 * @param id the cloud read cache ID, corresponding to a delivery.
	 * @param containerNames the container names (cloud path and key) in a batch operation.
	 * @param offsets the offsets of each of the read operations to hint.
	 * @param lengths the length of each of the read operations to hint. Must correspond to containerNames based on index.
	 * @param batchSize the size of the batch operation to hint. Arrays can contain more data, but only up to this value.
	 * @param ch the cloud handler object to issue actual cloud download requests
	 * @return returns 0 if nothing triggered, or 1 if a hint was triggered to download to a directory. The normal 
	 * 		cacheRead method should be called directly after a completed hint to see if the container was in fact
	 * 		downloaded successfully.
	 */
	public int hintReadList(int id, String[] containerNames, long[] offsets, int[] lengths, int batchSize, CloudHandler ch) {
		final String METHOD = "hintReadList";
		
		// By default, do nothing unless reads and bytes thresh and cache dirs ready
		int downloadTriggered = 0;
		
		ArrayList<String> dirs = cacheDirs.getOrDefault(id, null);
		
		// For an invalid, terminating or directory-less id the batch is not logged at all, so none
		// of its reads reach the read statistics.
		if(idValid.getOrDefault(id, false) && !idTerminating.getOrDefault(id, false) && dirs != null) {
			if(dirs.size() > 0) {
				long now = System.currentTimeMillis();
				
				HashMap<String, Boolean> currentCachedConts = new HashMap<String, Boolean>();
				
				for(int i=0; i<batchSize; i++) {
					// Get the list arguments
					String container = containerNames[i];
					int length = lengths[i];
					
					// Log the read in the internal trackers
					logRead(container, length, id, now);
					
					// Skip containers already queued for caching in this batch
					if(!currentCachedConts.containsKey(container)) {
						
						Long reads = contReads.get(container);
						Long data = contData.get(container);

						if(reads != null && data != null) {
							// The current read is already counted by logRead above. With defaults,
							// the 10th read or the read bringing the total to 10 MB (10485760
							// bytes) triggers caching, whichever comes first.
							if((reads >= readThresh || data >= dataThresh) 
									&& !contCacheMap.containsKey(container)
									&& !contFailed.containsKey(container)) {
									downloadTriggered = 1;
									Log.trace(this, METHOD, "Queuing container '%s' for caching for id=%d (reads: %d, data: %d)", 
										container, id, reads, data);
									// Pending is marked before the task is submitted. cacheRead
									// can then wait for the container even before the DownloadTask
									// has put its map entry.
									contPending.put(container, System.currentTimeMillis());
									cacheContainer(id, container, ch);
									// This guards against a second queue of the same container
									// within one batch, since the asynchronous task has not yet
									// created the map entry.
									currentCachedConts.put(container, true);
									
									// Reset stat after a caching attempt is initiated
									contReads.remove(container);
									contData.remove(container);
									contLastRead.remove(container);
							}
						}
					}
				}
			}
			else {
				Log.trace(this, METHOD, "Warning: No read cache directories available.");
			}
		}
		else {
			Log.trace(this, METHOD, "Warning: No read cache directories available.");
		}
		
		return downloadTriggered;
	}
	
	/**
	 * Gets statistics summary information.
	 * 
	 * @param id the ID whose stats are returned when overall is not 1.
	 * @param overall 1 if overall information across all IDs is desired, otherwise information is based on the ID.
	 * @return the stats in a String array. Overall stats have this information: TimeStamp,ActiveIDs,TotalReads,
	 * 		SuccessfulReads,CacheHitRatio,DataRequested,DataServed,CacheDataHitRatio,TotalDownloadData,
	 * 		DownloadDataRatio. ID-based stats have this information: TimeStamp,CacheDirCount,CacheDirs,
	 * 		QuarantinedDirs,TotalDownloadAttempts,SuccessfulDownloads,FailedDownloads,TotalDownloadData,
	 * 		CurrentDirContainers,CurrentDirData.
	 */
	public String[] getCacheStats(int id, int overall) {
		String output[] = new String[10];
		DateTimeFormatter dt = DateTimeFormatter.ofPattern("yyyy/MM/dd HH:mm:ss");
		LocalDateTime now = LocalDateTime.now();
		
		output[0] = dt.format(now);
		
		if(overall == 1) {
			ArrayList<String> IDs = new ArrayList<String>();
			
			// Get active IDs
			for(Integer ID : idValid.keySet()) {
				if(idValid.getOrDefault(ID, false)) {
					IDs.add(String.valueOf(ID));
				}
			}
			
			// Calculate ratios (or set to initial condition if divide by zero present)
			Long total = statTotalCacheReads.get();
			Long success = statSuccessfulCacheReads.get();
			Long successData = statSuccessfulCacheReadData.get();
			Long totalDataAttempted = statTotalAttemptedCacheReadData.get();
			long overallDownloadData = getOverallDownloadData();
			
			double hitRatio = 0.0;
			double cacheDataRatio = 0.0;
			double downloadDataRatio = 0.0;
			
			if(success > 0) {
				// The ratio is 0.00 while there are no successful reads. Otherwise, for example,
				// 80 of 100 gives 0.80.
				hitRatio = 1.0*success/total;
			}
			
			if(totalDataAttempted > 0) {
				cacheDataRatio = 1.0*successData/totalDataAttempted;
			}
			
			if(overallDownloadData > 0) {
				downloadDataRatio = 1.0*successData/overallDownloadData;
			}
			
			output[1] = String.join(",", IDs);
			output[2] = String.valueOf(total);
			output[3] = String.valueOf(success);
			output[4] = String.format("%.2f", hitRatio);
			output[5] = String.valueOf(totalDataAttempted);
			output[6] = String.valueOf(successData);
			output[7] = String.format("%.2f", cacheDataRatio);
			output[8] = String.valueOf(overallDownloadData);
			output[9] = String.format("%.2f", downloadDataRatio);
		}
		else {
			// Get from ID maps
			AtomicLong td = statTotalDownloads.get(id);
			AtomicLong sd = statSuccessfulDownloads.get(id);
			AtomicLong tdd = statTotalDownloadData.get(id);
			
			ArrayList<String> dirs = cacheDirs.get(id);
			long totalDirDownloads = 0;
			long totalDirData = 0;
			
			// Loop through all dirs for id and get current download counts and download data
			if(dirs != null) {
				for(String dir : dirs) {
					totalDirDownloads += getCurrentContainerCount(dir);
					totalDirData += getCurrentContainerData(dir);		
				}
				
				output[1] = String.valueOf(dirs.size());
				output[2] = String.join(",", dirs);
			}
			else {
				output[1] = "0";
				output[2] = "";
			}
			
			Long totalDownloads = 0L;
			Long successfulDownloads = 0L;
			Long totalData = 0L;
			int qDirs = 0;
			
			// Assign the values from the stat maps
			if(td != null && sd != null && tdd != null && dirs != null) {

				totalDownloads = td.get();
				successfulDownloads = sd.get();
				totalData = tdd.get();
				
				for(String dir : dirs) {
					if(cacheDirFailed.getOrDefault(dir, 0L) != 0) {
						qDirs++;
					}
				}
			}
			
			// Failed downloads are attempts minus successes, as in getCloudReadCacheStats.
			Long failedDownloads = totalDownloads - successfulDownloads;
			
			output[3] = String.valueOf(qDirs);
			output[4] = String.valueOf(totalDownloads);
			output[5] = String.valueOf(successfulDownloads);
			output[6] = String.valueOf(failedDownloads);
			output[7] = String.valueOf(totalData);
			output[8] = String.valueOf(totalDirDownloads);
			output[9] = String.valueOf(totalDirData);
		}
		
		return output;
	}
	
	/**
	 * Gets the total size of all files in the cache.
	 * 
	 * @param id the id of the cache whose size is to be returned.
	 * @return total size in MB.
	 * */
	public long getCloudReadCacheMB(int id) {
		long totalBytes = 0L;
		for(ContainerCacheObject cco : contCacheMap.values()) {
			if(cco.id == id) {
				totalBytes+=cco.size;
			}
		}
		// Integer division truncates, so 1.5 MB of cached data reports as 1.
		return totalBytes / (1024L*1024L);
	}
	
	/**
	 * Gets the total size of all files in the cache for a particular directory.
	 * 
	 * @param id the id of the cache whose size is to be returned.
	 * @param topDir the top-level directory associated with the low-level directory having contents to be counted.
	 * @return total size in bytes.
	 * */
	public long getCloudReadCacheDirBytes(int id, String topDir) {
		long totalBytes = 0L;
		ArrayList<String> dirs = cacheDirs.getOrDefault(id, null);
		
		if(dirs != null) {
			String subDir = null;
			
			for(String dir : dirs) {
				// The top directory is matched by its absolute path plus "/readcache", the same
				// form updateReadCache stores.
				if(dir.equals(new File(topDir).getAbsolutePath() + File.separator + "readcache")) {
					subDir = dir;
					break;
				}
			}
			
			if(subDir != null) {
				for(ContainerCacheObject cco : contCacheMap.values()) {
					if(subDir.equals(cco.cacheDir)) {
						totalBytes+=cco.size;
					}
				}
			}
		}
		
		return totalBytes;
	}
	
	/**
	 * Gets the overall download data across all IDs.
	 * 
	 * @return overall download data.
	 */
	private long getOverallDownloadData() {
		long total = 0;
		
		for(AtomicLong value : statTotalDownloadData.values()) {
			total += value.get();
		}
		
		return total;
	}
	
	/**
	 * Gets the current container count in an active cache directory.
	 * 
	 * @param dir the cache directory. 
	 * @return the current container count for that directory.
	 */
	private long getCurrentContainerCount(String dir) {
		// Get count from contCacheMap
		long count = 0;
		
		for(ContainerCacheObject cco : contCacheMap.values()) {
			if(dir.equals(cco.cacheDir)) {
				count++;
			}
		}
		
		return count;
	}
	
	/**
	 * Gets the download data in an active cache directory.
	 * 
	 * @param dir the cache directory. 
	 * @return the current cached data, in bytes, for that directory.
	 */
	private long getCurrentContainerData(String dir) {
		// Get data from contCacheMap
		long data = 0;
		
		for(ContainerCacheObject cco : contCacheMap.values()) {
			if(dir.equals(cco.cacheDir)) {
				data += cco.size;
			}
		}
		
		return data;
	}
	
	/**
	 * Asynchronously downloads the given container into the cache directory.
	 * Entries are marked as in progress, and once successfully downloaded transition to being valid.
	 * The download task selects the cache directory and uses the given cloud handler.
	 * 
	 * @param id the ID of the cache.
	 * @param container the cloud directory and object name to cache 
	 * @param ch the cloud handler to download with
	 * @return only return Success or InternalError (fire and forget)
	 */
	private ReturnCode cacheContainer(int id, String container, CloudHandler ch) {
		final String METHOD = "cacheContainer";
		ReturnCode rc = ReturnCode.InternalError;

		Log.entry(this, METHOD, " id=%d, container='%s'", id, container);

		ArrayList<String> dirs = cacheDirs.getOrDefault(id, null);
		
		if(idValid.getOrDefault(id, false) && !idTerminating.getOrDefault(id, false) && dirs != null
				&& dirs.size() > 0) {
			// The container is split at the last '/', so "a/b/c" gives cloudPath "a/b" and key
			// "c". A name with no path part is rejected.
			int pos = container.lastIndexOf("/");
			if(pos > 0) {
				String cloudPath = container.substring(0, pos);
				String key = container.substring(pos+1);
				
				Log.trace(this, METHOD, "Caching object '%s' at cloudPath '%s'", key, cloudPath);
				
				// Check if not currently pending, cached, or in quarantine first
				if(!contCacheMap.containsKey(container)) {				
					if(!contFailed.containsKey(container)) {
						ThreadPoolExecutor downloaders = downloadersByID.getOrDefault(id, null);
						
						if(downloaders != null) {
							// Submit the download task
							DownloadTask dlt = new DownloadTask(this, ch, id, cloudPath, key);
							downloaders.execute(dlt);
							
							// Assume success until otherwise
							rc = ReturnCode.Success;
						}
						else {
							Log.trace(this, METHOD, "Error getting downloader thread pool");
						}
					}
				}
			}
			else {
				Log.trace(this, METHOD, "Error parsing container name '%s'", container);
			}
		}
		else {
			Log.trace(this, METHOD, "Cache is no longer valid, is terminating, or " +
				"has an empty directory list. Container was not cached.");
		}
		
		Log.exit(this, METHOD, rc);
		return rc;
	}
	
	/**
	 * Return the least-used active cache directory. Used as a selection algorithm for load-balancing
	 * downloads across read cache directory resources.
	 * 
	 * @param id the ID of the cache.
	 * @return the path to the least utilized drive, or null if there are no ready, non-quarantined cache 
	 * 		directory candidates.
	 */
	private String getLeastUsedCacheDir(int id) {
		final String METHOD = "getLeastUsedCacheDir";
		
		Log.entry(this, METHOD, " id=%d", id);
		
		String min = null;
		long minUsed = 0L;
		ArrayList<String> dirs = cacheDirs.get(id);
		
		if(dirs != null) {
			for(String cacheDir : dirs) {
				Log.trace(this, METHOD, "Checking cache dir '%s'.", cacheDir);
				
				// Check if ready
				if(cacheDirReady.getOrDefault(cacheDir, false)) {
					// Check if failed out
					if(cacheDirFailed.getOrDefault(cacheDir, 0L) == 0L) {					
						// Disk space checks are performed in the DownloadTask.
						if(!cacheDirDeleted.getOrDefault(cacheDir, false)) {
							File d = new File(cacheDir);
							long total = d.getTotalSpace();
							long used = total - d.getUsableSpace();
							
							// Reservation prior to files written to disk
							used += getCacheDirReserved(cacheDir);
							
							// The first candidate is always taken. A later directory replaces it
							// only with a nonzero, smaller device usage. Usage is the whole device
							// plus reservations, so with A at 300 GB and B at 200 GB, B is chosen.
							if(min == null || (used > 0 && used < minUsed)) {
								min = cacheDir;
								minUsed = used;
							}
						}
						else {
							Log.trace(this, METHOD, "Cache dir '%s' being deleted.", cacheDir);
						}
					}
					else {
						Log.trace(this, METHOD, "Cache dir '%s' quarantined.", cacheDir);
					}
				}
				else {
					Log.trace(this, METHOD, "Cache dir '%s' not ready.", cacheDir);
				}
			}
		}
		
		if(min != null) {
			Log.trace(this, METHOD, "Returning least-used cache dir '%s' (Used: %d).", min, minUsed);
		}
		else {
			Log.trace(this, METHOD, "Could not find least-used cache dir.");
		}
		
		Log.entry(this, METHOD);
		return min;
	}
	
	/**
	 * Stops the downloaders thread pool for the specific id.
	 * 
	 * @param id the ID whose downloaders are stopped
	 * @return success/error on termination process
	 */
	private ReturnCode stopDownloaders(int id) {
		final String METHOD = "stopDownloaders";
		ReturnCode rc = ReturnCode.Success;
		
		Log.entry(this, METHOD, " id=%d", id);
		
		ThreadPoolExecutor downloaders = downloadersByID.getOrDefault(id, null);
		
		if(downloaders != null) {
			downloaders.shutdown();
			int count = 0;
			// After 300 seconds an ffdc is written on every further second. The wait itself never
			// gives up.
			int max = 300;	// Message at 5 minutes. Otherwise continues on.
			try {
				while(!downloaders.awaitTermination(1, TimeUnit.SECONDS)) {
					if(++count > max) {
						Log.ffdc(this, METHOD, String.format("Waited over %d seconds for cloud container " +
								"read cache downloader thread pool to stop.", max));
					}
					else if(count%10 == 0) {
						Log.trace(this, METHOD, "Waiting for downloaders thread pool to terminate. Waited %d seconds.", count);
					}
				}
			}
			catch(InterruptedException ie) {
				Log.trace(this, METHOD, "Warning, interrupted while waiting for downloader thread pool to terminate.");
				rc = ReturnCode.InternalError;
			}
		}
		else {
			Log.trace(this, METHOD, "Warning, null encountered for downloaders thread pool.");
			rc = ReturnCode.InternalError;
		}
		
		Log.exit(this, METHOD, rc);
		return rc;
	}
	
	/**
	 * Cleans up the cache, evicting by LRU when above the utilization limit and evicting entries idle
	 * longer than the time limit. Then closes file handles above the open file limit.
	 * 
	 * @param cacheDir the cache directory to cleanup. Use "" to cleanup all.
	 * @param id the id whose cache directory(s) are to be cleaned up, or null for all ids.
	 * @param allData true if cleanup is all of the data (deletes the directory downloads are being done to).
	 * @param customPercent custom percentage to trim off cache dir. 0 to use defined limits. 
	 * 		Otherwise trimmed off down to this value.
	 */
	private void cleanupCache(String cacheDir, Integer id, boolean allData, int customPercent) {
		final String METHOD = "cleanupCache";
		
		if(id != null) {
			Log.entry(this, METHOD, "Directory='%s', id=%d, Removing everything?: %b, Custom Percent: %d", 
					cacheDir, id, allData, customPercent);
		}
		else {
			Log.entry(this, METHOD, "Directory='%s', id=ALL, Removing everything?: %b, Custom Percent: %d", 
					cacheDir, allData, customPercent);
		}
			
		// Loop through cache dirs
		for(Integer currentID : cacheDirs.keySet()) {
			if(id == null || id.equals(currentID)) {
			
				for(String currentCacheDir : cacheDirs.get(currentID)) {
					if(cacheDir.equals("") || cacheDir.equals(currentCacheDir)) {
						if(allData) {
							// Get write lock to prevent race conditions with reading cache and removed/deleted status
							ReentrantReadWriteLock dirLock = cacheDirLocks.get(currentCacheDir);
							if(dirLock != null) {
								dirLock.writeLock().lock();
							}
							
							// The flag is set under the directory write lock. It waits for every
							// cacheRead and download holding the read lock, and both check the
							// flag after taking that lock.
							cacheDirDeleted.put(currentCacheDir, true);
							
							if(dirLock != null) {
								dirLock.writeLock().unlock();
							}
						}

						ArrayList<ContainerCacheObject> ccos = getCacheDirLRUEntries(currentCacheDir, allData, customPercent);
						
						for(ContainerCacheObject cco : ccos) {

							Log.trace(this, METHOD, "Evicting cached container '%s'.", cco.container);
							
							// This waits for current readers of the entry and, when deleting all,
							// for a running download of it to finish.
							cco.rwl.writeLock().lock();
							
							// Close file handle if non-null
							if(cco.raf != null) {
								// Lock to prevent race condition with others who intend to delete this
								// The read lock allows true concurrent access, but the write lock must be
								// exclusive.
								cco.rafl.writeLock().lock();
								
								try {
									Log.trace(this, METHOD, "Closing file handle for '%s'", cco.filename);
									cco.raf.close();
								} catch (IOException ioe) {
									Log.trace(this, METHOD, "IOException encountered closing file resources for file '%s':\n%s", 
										cco.filename, ioe.toString());
								}
								
								cco.raf = null;
								openFileHandles.decrementAndGet();
								
								cco.rafl.writeLock().unlock();
							}
							
							// Delete the cached file
							File f = new File(cco.filename);
							if(!f.delete()) {
								Log.ffdc(this, METHOD, String.format("Warning: Deletion of file '%s' failed.", cco.filename));
							}
							
							// evicted is set before the map removal. A reader that fetched the
							// entry earlier and then gets the read lock sees the flag and skips
							// the closed file.
							cco.evicted = true;
							contCacheMap.remove(cco.container);
							
							// Release the write lock on the entry
							cco.rwl.writeLock().unlock();
						}
						
						if(allData) {
							// The directory itself is removed only in the allData case, and only
							// if it holds no sub-directories.
							deleteDir(currentCacheDir, METHOD);
						}
					}
				}
			}
		}		
		
		// Close file handles to get descriptor count down
		ArrayList<ContainerCacheObject> ccos = getFileHandleLRUEntries();
		// Handles are closed beyond maxOpenFileHandles, oldest access first. The entries stay
		// cached and cacheRead reopens the file lazily. Only rafl is taken here, not rwl.
		for(ContainerCacheObject cco : ccos) {
				
			if(cco.raf != null) {
				// Lock to prevent race condition with others who intend to delete this
				// The read lock allows true concurrent access, but the write lock must be
				// exclusive.
				cco.rafl.writeLock().lock();
				
				try {
					Log.trace(this, METHOD, "Closing file handle for '%s'", cco.filename);
					cco.raf.close();
				} catch (IOException ioe) {
					Log.trace(this, METHOD, "IOException encountered closing file resources for file '%s':\n%s", 
						cco.filename, ioe.toString());
				}
				
				cco.raf = null;
				openFileHandles.decrementAndGet();
				
				cco.rafl.writeLock().unlock();
			}
		}
		
		Log.exit(this, METHOD);
	}
	
	/**
	 * Gets the least used entries for a cache directory, based on the threshold levels. This consists of 
	 * handling especially old data getting deleted (customizable, default of 10 minutes), and keeping the 
	 * cache directory under the hard limit. For those directories above the hard limit, this removes the 
	 * 'coldest' containers until the total directory cache utilization is below the limit.
	 *  
	 * @param cacheDir the cache directory to get the ordered list of evictions to perform.
	 * @param canDeleteAll if true, all entries in the directory are returned.
	 * @param customPercent if greater than 0, trims the directory by this percent of its total space instead of
	 * 		down to the hardDirUtil limit.
	 * @return the entries needing to be evicted in order to bring utilization below the limit for the directory, or 
	 * 		all, plus individual ones past the evict time limit (default of 10 minutes)
	 */
	private ArrayList<ContainerCacheObject> getCacheDirLRUEntries(String cacheDir, boolean canDeleteAll, int customPercent) {
		final String METHOD = "getCacheDirLRUEntries";
		
		Log.entry(this, METHOD, "cacheDir: %s, hardDirUtil: %d, allData: %b, customPercent: %d, timeLimit: %d seconds", 
			cacheDir, hardDirUtil, canDeleteAll, customPercent, evictTimeLimit);
		
		ArrayList<ContainerCacheObject> delccos = new ArrayList<ContainerCacheObject>();
		boolean aboveHighThresh = false;
		
		// Only check the high threshold if delete all isn't being called
		if(!canDeleteAll) {
			Double utilization = getCacheDirUtilization(cacheDir, 0);
			if(utilization != null) {
				// The trim check is "greater than" while DownloadTask requires "less than". At
				// exactly hardDirUtil, new downloads are refused but no LRU trimming starts.
				aboveHighThresh = utilization > hardDirUtil;
			}
		}
		
		// Get the cache object list for the given cache directory
		ArrayList<ContainerCacheObject> ccos = new ArrayList<ContainerCacheObject>();
		for(String container : contCacheMap.keySet()) {
			ContainerCacheObject cco = contCacheMap.get(container);
			if(cco.cacheDir.equals(cacheDir)) {
				// Entries still downloading are left out unless everything is being deleted. An
				// ordinary pass never blocks on a running download's write lock.
				if(canDeleteAll || cco.ready) {
					ccos.add(cco);
				}
			}
		}
		
		if(canDeleteAll) {
			delccos = ccos;
		}
		else {
			Collections.sort(ccos, new CCOComparator());

			// Trimming should take place by analyzing the directory and trimming above the threshold.
			// Use delta, stop there.
			double totalDel = 0;

			if(aboveHighThresh || customPercent > 0) {
			
				// Determine the device space data
				File d = new File(cacheDir);
				long total = d.getTotalSpace();
				if(total > 0L) {
					try {
						// Get the current data utilization
						long totalUsed = getCurrentContainerData(cacheDir);
						
						// Get the reserved space
						long reserved = getCacheDirReserved(cacheDir);
						totalUsed += reserved;
						
						// Calculate the amount to delete based on existing parameters
						int targetUtil = hardDirUtil;
						if(customPercent > 0) {
							targetUtil = 100 - customPercent;
						}
						
						// Example: total 1000 GB, cached plus reserved 970 GB, hardDirUtil 95
						// gives 970 - 950 = 20 GB to delete. A customPercent of 100 sets the
						// target to 0%, so every ready entry in the directory is selected.
						totalDel = totalUsed - (targetUtil/100.0)*total;
						
						Log.trace(this, METHOD, "Total: %d, Used: %d, Amount to Delete: %f", total, totalUsed, totalDel);			
					}
					catch(Exception e) {
						Log.trace(this, METHOD, "Exception encountered getting utilization for cacheDir '%s':\n%s", cacheDir, e.toString());
					}
				}
				else {
					Log.trace(this, METHOD, "Warning: Found total space of %d for cacheDir '%s'", total, cacheDir);
				}
			}
			
			long now = System.currentTimeMillis();
			for(ContainerCacheObject cco : ccos) {
				// If above limits perform delete based on LRU, else just remove really old files
				if(totalDel > 0 || now - cco.lastAccessed > evictTimeLimit * 1000) {
					delccos.add(cco);
					totalDel-=cco.size;
				}
			}
		}
		
		Log.exit(this, METHOD);
		return delccos;
	}

	/**
	 * Generic method for getting a list of cache directory entries to close open file handles.
	 * 
	 * @return the ccos to still close open descriptors
	 */
	private ArrayList<ContainerCacheObject> getFileHandleLRUEntries() {
		final String METHOD = "getFileHandleLRUEntries";
		
		Log.entry(this, METHOD, "maxOpenFileHandles: %d", maxOpenFileHandles);
		
		ArrayList<ContainerCacheObject> closeccos = new ArrayList<ContainerCacheObject>();
		// Example: 1005 open handles with a maximum of 1000 closes the 5 least recently accessed.
		// A negative or zero result closes none.
		int removalsNeeded = openFileHandles.get()-maxOpenFileHandles;
		
		if(removalsNeeded > 0) {
			Log.trace(this, METHOD, "Need %d file handles closed", removalsNeeded);
			
			// Get the cache object list across all directories
			ArrayList<ContainerCacheObject> ccos = new ArrayList<ContainerCacheObject>();
			for(String container : contCacheMap.keySet()) {
				ContainerCacheObject cco = contCacheMap.get(container);
				if(cco.raf != null) {
					ccos.add(cco);
				}
			}
			
			Collections.sort(ccos, new CCOComparator());
			for(int i=0; i<removalsNeeded && i<ccos.size(); i++) {
				closeccos.add(ccos.get(i));
			}
		}
		
		Log.exit(this, METHOD);
		return closeccos;
	}
	
	/**
	 * Inner class to compare ContainerCacheObjects by LRU order based on last accessed stamp.
	 * If tied use access count
	 */
	private class CCOComparator implements Comparator<ContainerCacheObject> {
		@Override
        public int compare(ContainerCacheObject cco1, ContainerCacheObject cco2) {
            // Ascending order puts the oldest access first, and among equal times the fewest
            // accesses first. This is the eviction and handle-closing order.
            if (cco1.lastAccessed == cco2.lastAccessed) {
            	if(cco1.accessCount == cco2.accessCount) {
            		return 0;
            	}
            	
                return cco1.accessCount < cco2.accessCount ? -1 : 1;
            }
            return cco1.lastAccessed < cco2.lastAccessed ? -1 : 1;
        }
    } 
	
	/**
	 * Flags a cache to be terminated if applicable. 
	 * First checks if the id has an active cache. The monitor task then stops the
	 * downloaders and removes the cache data for the id.
	 * 
	 * @param id the cache ID to terminate.
	 */
	public void terminateCache(int id) {
		final String METHOD = "terminateCache";
		
		Log.entry(this, METHOD, " id=%d", id);
		
		if(hasCache(id)) {
			// The hasCache check keeps a repeated call for the same id from decrementing
			// cacheCount twice.
			cacheCount.decrementAndGet();
			idValid.put(id, false);
			idTerminating.put(id, true);
			
			// Queue for background thread to remove cache files and directories.
			terminatingQueue.add(id);
		}
		
		Log.exit(this, METHOD, "remaining cache count=%d", cacheCount.get());
	}
	
	/**
	 * Returns the number of active caches.
	 * 
	 * @return a count of all active caches
	 */
	public int getCacheCount() {
		return cacheCount.get();
	}
	
	/**
	 * Ascertains whether an active cache exists in the read caching framework.
	 * 
	 * @param id the ID to check
	 * @return true if the id has an active cache
	 */
	public boolean hasCache(int id) {
		return idValid.getOrDefault(id, false);
	}
	
	/**
	 * Ascertains whether termination has been initiated for the process(es) and any
	 * background thread(s) have fully terminated.
	 * 
	 * @return true if fully terminated
	 */
	public boolean isTerminated() {
		return isTerminated;
	}
	
	/**
	 * @return the map of ids to their validity
	 */
	public ConcurrentHashMap<Integer, Boolean> getIdValid() {
		return idValid;
	}

	/**
	 * This handles the gathering of read cache stats for sending to the server instance.
	 * 
	 * @param id to gather stats for
	 * @return the long array of the stats
	 */
	public long[] getCloudReadCacheStats(int id) {
    	final String METHOD = "getCloudReadCacheStats";
        
        Log.entry(this, METHOD, "id: %d", id);
        
        // 14 total stats, in order
        // 	 0 - number of cache directories
        // 	 1 - number of quarantined cache directories
		// 	 2 - totalCacheReadsForID
		// 	 3 - successfulCacheReadsForID,
		// 	 4 - totalAttemptedCacheReadDataForID
		// 	 5 - successfulCacheReadDataForID,
        // 	 6 - statTotalDownloads
        // 	 7 - statSuccessfulDownloads
        // 	 8 - getTotalFailedDownloads
        // 	 9 - totalDirDownloads (current)
        // 	 10 - statTotalDownloadData
        // 	 11 - totalDirData (current)
        // 	 12 - statMaximumDownloadDataForID
        // 	 13 - statTodaysDownloadDataForID
        long[] stats = new long[14];
        AtomicLong value = null;
        // Initialize counters to zero
        for(int i=0; i<stats.length; i++) {
        	stats[i] = 0;
        }
        
        ArrayList<String> dirs = cacheDirs.get(id);
        long totalDirDownloads = 0;
        long totalDirData = 0;
        long qDirs = 0;
        
        // These need to be totaled across all active cache dirs
		if(dirs != null) {
			for(String dir : dirs) {
				totalDirDownloads += getCurrentContainerCount(dir);
				totalDirData += getCurrentContainerData(dir);
				
				if(cacheDirFailed.getOrDefault(dir, 0L) != 0) {
					qDirs++;
				}
			}
			
			stats[0] = dirs.size();
			stats[1] = qDirs;
					
			stats[9] = totalDirDownloads;
			stats[11] = totalDirData;
		}

		value = statTotalDownloads.get(id);
		if(null != value) {
			stats[6] = value.get();
		}
		
		value = statSuccessfulDownloads.get(id);
		if(null != value) {
			stats[7] = value.get();
		}
		
		// Failed downloads are derived as attempts minus successes, both 0 when the id has no
		// stats.
		stats[8] = stats[6] - stats[7];

		value = statTotalDownloadData.get(id);
		if(null != value) {
			stats[10] = value.get();
		}
		
		value = statTotalCacheReadsForID.get(id);
		if(null != value) {
			stats[2] = value.get();
		}
		
		value = statSuccessfulCacheReadsForID.get(id);
		if(null != value) {
			stats[3] = value.get();
		}
		
		value = statTotalAttemptedCacheReadDataForID.get(id);
		if(null != value) {
			stats[4] = value.get();
		}
		
		value = statSuccessfulCacheReadDataForID.get(id);
		if(null != value) {
			stats[5] = value.get();
		}
		
		value = statMaximumDownloadDataForID.get(id);
		if(null != value) {
			stats[12] = value.get();
		}
		
		value = statTodaysDownloadDataForID.get(id);
		if(null != value) {
			stats[13] = value.get();
		}
	
		Log.exit(this, METHOD);
		
		return stats;
	}
	
	/**
	 * Logs a read and bytes for a particular container.
	 * 
	 * @param container the container 
	 */
	private ReturnCode logRead(String container, long length, int id, long time) {
		final String METHOD = "logRead";
		ReturnCode rc = ReturnCode.Success;
		
		Log.entry(this, METHOD, " container: '%s' length: %d, id: %d", 
			container, length, id);
		
		// Add to stats before any shortcuts
		statTotalCacheReads.incrementAndGet();
		statTotalAttemptedCacheReadData.addAndGet(length);
		
		AtomicLong value = null;
		value = statTotalCacheReadsForID.get(id);
		if(value != null) {
			value.incrementAndGet();
		}
		value = statTotalAttemptedCacheReadDataForID.get(id);
		if(null != value) {
			value.addAndGet(length);
		}
		
		// Only track containers which are not already cached
		if(!contCacheMap.containsKey(container)) {
			
			// Check if already being tracked for stats
			if(contReads.containsKey(container) && contData.containsKey(container)) {
				Long reads = contReads.get(container);
				Long data = contData.get(container);

				if(reads != null && data != null) {
					// Increment overall if value exists
					contReads.put(container, reads + 1L);
					contData.put(container, data + length);
				}
			}
			else {
				// Normal condition, structs aren't in place yet
				contReads.put(container, 1L);
				contData.put(container, length);
			}
			contLastRead.put(container, time);
		}

		Log.exit(this, METHOD, rc);
		return rc;
	}
	
	/**
	 * Deletes a directory and the contents.
	 * 
	 * @param dir the directory to delete.
	 * @return the return code which is non-zero on error.
	 */
	private ReturnCode deleteDir(String dir, String METHOD) {
		ReturnCode rc = ReturnCode.Success;
		
		Log.trace(this, METHOD, "Deleting directory '%s' and its contents.", dir);

		File d = new File(dir);
		boolean delDir = true;
		
		// Only files are deleted. Any sub-directory leaves the directory in place and returns
		// InternalError.
		if(d.isDirectory()) {
			// Remove all the files in the directory
			File[] files = d.listFiles();
			if(files != null) {
				for(File f : d.listFiles()) {
					// Skip deleting sub-directories
					if(f.isDirectory()) {
						delDir = false;
					}
					else {
						// Delete the file
						boolean delGood = f.delete();
						if(!delGood) {
							Log.trace(this, METHOD, "Deleting file '%s' failed.", f.getAbsolutePath());
							rc = ReturnCode.InternalError;
						}
					}
				}
			}
		}
		else {
			Log.trace(this, METHOD, "Warning: Specified directory '%s' is not a directory or "
				+ "does not exist. Skipping.", dir);
			rc = ReturnCode.InternalError;
		}
		
		if(delDir) {
			Log.trace(this, METHOD, "Directory '%s' contained only files, deleting the directory as well.", dir);
			// Remove the base directory
			boolean delGood = d.delete();
			if(!delGood) {
				Log.trace(this, METHOD, "Deleting directory '%s' failed.", d.getAbsolutePath());
				rc = ReturnCode.InternalError;
			}
		}
		else {
			Log.trace(this, METHOD, "Warning: Directory '%s' contained at least one sub-directory. Skipping "
				+ "directory delete.", dir);
			rc = ReturnCode.InternalError;
		}
		
		return rc;
	}
}
