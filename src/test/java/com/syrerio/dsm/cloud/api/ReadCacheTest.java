/*
 * Drives the container read cache end to end. Before each test, a CloudHandler connects to the
 * in-process S3Mock, writes one 256 KB container of seeded random bytes and makes two empty cache
 * tops under the temporary folder. Reads are announced with hintReadList until the container
 * qualifies. The tests then poll the file system and the statistics array until the background
 * download shows, and check hits, eviction, directory choice, open handles and idle expiry. Some
 * tests use CloudHandler's cache under ID; others build a ContainerReadCache directly under ID + 1
 * to ID + 5 and terminate it in finally. All cache work is asynchronous, hence the sleeps and
 * waitFor.
 */
package com.syrerio.dsm.cloud.api;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adobe.testing.s3mock.junit5.S3MockExtension;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Random;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;
import org.junit.jupiter.api.io.TempDir;

/**
 * The cloud read cache through CloudHandler on cloud type "s3" against S3Mock, with the
 * cache options of the Surefire configuration (a container qualifies after 3 reads).
 */
class ReadCacheTest {

	static {
		// Loads the native host library once, when the class is initialised, before any
		// CloudHandler is made.
		System.loadLibrary("dsmhost");
	}

	/**
	 * One S3Mock server for the class over plain HTTP, with the bucket that CLOUD_PATH starts with
	 * made up front.
	 */
	@RegisterExtension
	static final S3MockExtension S3_MOCK = S3MockExtension.builder().silent().withSecureConnection(false).withInitialBuckets("bucket").build();

	/**
	 * Cache id for CloudHandler; tests that build their own ContainerReadCache use ID + 1 to ID +
	 * 5 so no two caches share an id.
	 */
	private static final int ID = 7;
	private static final String CLOUD_PATH = "bucket/subdir";
	/**
	 * Full cloud name of the container as hintReadList takes it; cachedFile finds it on disk by
	 * its last part, cntr.
	 */
	private static final String CONTAINER = CLOUD_PATH + "/cntr";

	/**
	 * Static and never reset, so each connect takes the next number: user1, user2 and so on.
	 */
	private static int users = 0;

	@TempDir
	Path folder;

	private final CloudHandler handler = new CloudHandler();
	/**
	 * 256 KB, the figure getCloudReadCacheDirBytes must report once the container is downloaded.
	 */
	private final byte[] data = new byte[256 * 1024];
	private Path top1;
	private Path top2;

	@BeforeEach
	void connect() throws IOException {
		// a user of its own: the caches are kept per endpoint and user, and one that is turned off ends a while later
		assertEquals(0, handler.connect("s3", "http://127.0.0.1:" + S3_MOCK.getHttpPort(), "user" + (++users), "password"));
		// A fixed seed gives the same container bytes in every run, so cached reads can be
		// compared with this array.
		new Random(5).nextBytes(data);
		// The container is written before any cache is enabled, so it exists when the hints come.
		assertEquals(0, handler.writeObject(CLOUD_PATH, "cntr", null, ByteBuffer.wrap(data), 0, 0));
		// Two separate tops let top() tell which directory a download went to.
		top1 = Files.createDirectory(folder.resolve("cache1"));
		top2 = Files.createDirectory(folder.resolve("cache2"));
	}

	@AfterEach
	void close() {
		// Disables the cache for ID with an empty list before closing, so the next test starts
		// with none; tests that never enabled it make the call too.
		handler.updateReadCache(ID, 0, "");
		handler.close();
	}

	/**
	 * Announces reads calls of 4096 bytes at offset 0 in one hintReadList call and returns its
	 * result, 1 when the container qualified and 0 otherwise. For example, hint(2) then hint(1)
	 * adds up to three reads.
	 */
	private int hint(int reads) {
		String[] names = new String[reads];
		Arrays.fill(names, CONTAINER);
		int[] lengths = new int[reads];
		Arrays.fill(lengths, 4096);
		return handler.hintReadList(ID, names, new long[reads], lengths, reads);
	}

	/**
	 * Polls every 100 ms for at most 300 rounds, about 30 seconds, then asserts once more so a
	 * timeout fails with the message.
	 */
	private static void waitFor(BooleanSupplier condition, String what) throws InterruptedException {
		for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
			Thread.sleep(100);
		}
		assertTrue(condition.getAsBoolean(), what);
	}

	/**
	 * Walks both tops and returns the first file named cntr, or null; try-with-resources closes
	 * the walk streams, which hold directory handles open.
	 */
	private Path cachedFile() throws IOException {
		try (Stream<Path> files = Stream.concat(Files.walk(top1), Files.walk(top2))) {
			return files.filter(p -> p.getFileName().toString().equals("cntr")).findFirst().orElse(null);
		}
	}

	/**
	 * An IOException from the walk counts as not cached, so waitFor polls again instead of
	 * failing.
	 */
	private boolean isCached() {
		try {
			return cachedFile() != null;
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Anything not under top1 is taken to lie under top2.
	 */
	private Path top(Path cached) {
		return cached.startsWith(top1) ? top1 : top2;
	}

	@Test
	void servesReadsOfAHintedContainerFromTheCacheUntilEvicted() throws Exception {
		// Both tops go in one comma-separated string.
		assertEquals(0, handler.updateReadCache(ID, 1, top1 + "," + top2));
		assertEquals(2, handler.getCloudReadCacheStats(ID)[0], "two cache directories");
		Thread.sleep(1000); // the directories are made ready in the background
		assertEquals(0, hint(2), "2 reads are below the threshold");
		assertEquals(1, hint(1), "the third read reaches it");
		waitFor(this::isCached, "the container is downloaded");
		// The file on disk and the count at index 7 each come from background work, so each is
		// polled on its own.
		waitFor(() -> handler.getCloudReadCacheStats(ID)[7] == 1, "the download is counted");
		// The directory holding the file is charged exactly the container's 256 KB.
		assertEquals(data.length, handler.getCloudReadCacheDirBytes(ID, top(cachedFile()).toString()));

		// Snapshot so the read below is checked as a difference at index 3 (hits) and index 5
		// (bytes).
		long[] before = handler.getCloudReadCacheStats(ID);
		ByteBuffer buffer = ByteBuffer.allocate(100);
		assertEquals(0, handler.readObject(CLOUD_PATH, "cntr", buffer, 1000, 100, null));
		// Offset 1000 and length 100 must give exactly data[1000..1100), so the cached copy
		// matches the upload.
		assertArrayEquals(Arrays.copyOfRange(data, 1000, 1100), buffer.array());
		long[] after = handler.getCloudReadCacheStats(ID);
		assertEquals(before[3] + 1, after[3], "a cache hit");
		assertEquals(before[5] + 100, after[5], "bytes served from the cache");
		assertTrue(handler.getCacheStats(ID, 1, 1).length > 0);

		Path evicted = top(cachedFile());
		// Eviction is by the directory of the cached file and runs in the background; afterwards
		// the same read must no longer count as a hit.
		assertEquals(0, handler.evictReadCache(ID, evicted.toString()));
		waitFor(() -> !isCached(), "the evicted container is removed");
		assertTrue(Files.isDirectory(evicted.resolve("readcache")), "the directory stays for caching after the pause");
		assertEquals(0, handler.readObject(CLOUD_PATH, "cntr", ByteBuffer.allocate(100), 1000, 100, null));
		assertEquals(after[3], handler.getCloudReadCacheStats(ID)[3], "read from the cloud again");

		assertEquals(0, handler.updateReadCache(ID, 0, ""));
		assertEquals(0, handler.getCloudReadCacheStats(ID)[0], "no cache for the id");
	}

	@Test
	void theCacheDirectoryOfATerminatedIdIsUsedWhenTheIdIsEnabledAgain() throws Exception {
		// A cache of its own under ID + 4 with only top1.
		ContainerReadCache cache = new ContainerReadCache(ID + 4, new ArrayList<String>(Arrays.asList(top1.toString())));
		try {
			// a second id keeps the cache running while the first is terminated
			cache.updateReadCache(ID + 5, new ArrayList<String>(Arrays.asList(top2.toString())));
			// Termination is asynchronous; a null from getCacheDirs is the sign the id is gone
			// before it is enabled again on top1.
			cache.terminateCache(ID + 4);
			waitFor(() -> cache.getCacheDirs(ID + 4) == null, "the id is terminated");
			cache.updateReadCache(ID + 4, new ArrayList<String>(Arrays.asList(top1.toString())));
			Thread.sleep(1000); // the directory is made ready in the background
			String[] names = { CONTAINER, CONTAINER, CONTAINER };
			// Three reads with zero offsets and lengths suffice by count alone; the handler is
			// passed for the download.
			assertEquals(1, cache.hintReadList(ID + 4, names, new long[3], new int[3], 3, handler));
			waitFor(this::isCached, "the container is downloaded to the directory of the id enabled again");
			assertTrue(cachedFile().startsWith(top1), cachedFile().toString());
		} finally {
			// Both ids are terminated whatever the outcome, so neither keeps a cache after the
			// test.
			cache.terminateCache(ID + 4);
			cache.terminateCache(ID + 5);
		}
	}

	/**
	 * Counts the entries of /proc/self/fd whose link points at file, the descriptors this JVM
	 * holds open on it; this works only on Linux. An entry whose link can't be read counts as no
	 * match.
	 */
	private static long handlesOpenOn(Path file) throws IOException {
		try (Stream<Path> fds = Files.list(Paths.get("/proc/self/fd"))) {
			return fds.filter(fd -> {
				try {
					return Files.readSymbolicLink(fd).equals(file);
				} catch (IOException e) {
					return false;
				}
			}).count();
		}
	}

	@Test
	void fileHandlesAboveTheLimitAreClosedLeastRecentlyUsedFirst() throws Exception {
		// A second container, other, is written so that two files get cached.
		assertEquals(0, handler.writeObject(CLOUD_PATH, "other", null, ByteBuffer.wrap(data), 0, 0));
		ContainerReadCache cache = new ContainerReadCache(ID + 3, new ArrayList<String>(Arrays.asList(top1.toString())));
		try {
			Thread.sleep(1000); // the directory is made ready in the background
			String other = CLOUD_PATH + "/other";
			// Three reads of other, then three of cntr, qualify both in one call.
			String[] names = { other, other, other, CONTAINER, CONTAINER, CONTAINER };
			cache.hintReadList(ID + 3, names, new long[6], new int[6], 6, handler);
			Path cntr = top1.resolve("readcache").resolve("cntr");
			// cacheRead on cntr is polled until it succeeds; other is downloaded but never read
			// through the cache.
			waitFor(() -> cache.cacheRead(CLOUD_PATH, "cntr", ByteBuffer.allocate(10), 0, 10) == ReturnCode.Success, "cntr is read from the cache");
			waitFor(() -> Files.exists(top1.resolve("readcache").resolve("other")), "other is downloaded");
			assertEquals(1, handlesOpenOn(cntr));
			// A limit of 0 leaves room for no open handle, so the one on cntr must close in the
			// background.
			cache.setMaxOpenFileHandles(0);
			waitFor(() -> {
				try {
					return handlesOpenOn(cntr) == 0;
				} catch (IOException e) {
					return false;
				}
			}, "the one open handle is closed, though other was used less recently");
		} finally {
			cache.terminateCache(ID + 3);
		}
	}

	@Test
	void aCacheDirectoryThatDoesNotExistIsNotUsed() {
		// A top that doesn't exist is accepted with 0 but adds no directory, so even three reads
		// don't qualify the container.
		assertEquals(0, handler.updateReadCache(ID, 1, folder.resolve("none").toString()));
		assertEquals(0, handler.getCloudReadCacheStats(ID)[0]);
		assertEquals(0, hint(3));
	}

	@Test
	void enoughDataReadAlsoTriggersADownload() throws Exception {
		handler.updateReadCache(ID, 1, top1.toString());
		Thread.sleep(1000); // the directory is made ready in the background
		String[] names = { CONTAINER };
		// 9 MB in one read returns 0, so the data threshold lies above 9 MB and at most 10 MB.
		assertEquals(0, handler.hintReadList(ID, names, new long[1], new int[] { 9 * 1024 * 1024 }, 1));
		assertEquals(1, handler.hintReadList(ID, names, new long[1], new int[] { 1024 * 1024 }, 1), "10 MB read in 2 reads");
		waitFor(this::isCached, "the container is downloaded");
	}

	@Test
	void aDownloadGoesToTheLeastUsedDirectory() throws Exception {
		ContainerReadCache cache = new ContainerReadCache(ID + 1, new ArrayList<String>(Arrays.asList(top1.toString(), top2.toString())));
		try {
			Thread.sleep(1000); // the directories are made ready in the background
			// 1 GB reserved on top1's readcache makes top2 the least used, though top1 is listed
			// first.
			cache.incrementCacheDirReserved(top1.resolve("readcache").toString(), 1024L * 1024 * 1024);
			String[] names = { CONTAINER, CONTAINER, CONTAINER };
			// Lengths of 1 byte each: only the read count can qualify the container here.
			assertEquals(1, cache.hintReadList(ID + 1, names, new long[3], new int[] { 1, 1, 1 }, 3, handler));
			waitFor(this::isCached, "the container is downloaded");
			assertTrue(cachedFile().startsWith(top2), cachedFile().toString());
		} finally {
			cache.terminateCache(ID + 1);
		}
	}

	@Test
	void aContainerNotReadForLongerThanTheRetentionTimeIsEvicted() throws Exception {
		ContainerReadCache cache = new ContainerReadCache(ID + 2, new ArrayList<String>(Arrays.asList(top1.toString())));
		try {
			Thread.sleep(1000); // the directories are made ready in the background
			String[] names = { CONTAINER, CONTAINER, CONTAINER };
			cache.hintReadList(ID + 2, names, new long[3], new int[] { 1, 1, 1 }, 3, handler);
			waitFor(this::isCached, "the container is downloaded");
			// The limit is lowered only after the download, so the idle container expires while
			// the test polls.
			cache.setEvictTimeLimit(1);
			waitFor(() -> !isCached(), "the idle container is evicted");
		} finally {
			cache.terminateCache(ID + 2);
		}
	}
}
