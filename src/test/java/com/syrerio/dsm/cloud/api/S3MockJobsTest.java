/*
 * Shared tests of the S3 API providers. Each subclass names a cloud type and a provider, and every
 * test here runs once per subclass through CloudHandler against one S3Mock server. Before each
 * test, a new bucket, bucketN, is made through a plain AmazonS3 admin client and the handler
 * connects. Objects go under bucketN/subdir, so no test sees another's data. The admin client sets
 * up what the handler isn't asked to do, such as versioning, and checks results independently.
 * main runs in a separate host process for the container-use report.
 */
package com.syrerio.dsm.cloud.api;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adobe.testing.s3mock.junit5.S3MockExtension;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.model.BucketVersioningConfiguration;
import com.amazonaws.services.s3.model.SetBucketVersioningConfigurationRequest;
import com.syrerio.dsm.cloud.HostProcess;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;
import org.junit.jupiter.api.io.TempDir;

/**
 * The jobs that the S3 API providers share, through CloudHandler with the cloud type of the
 * subclass, against S3Mock on loopback.
 */
abstract class S3MockJobsTest {

	static {
		// Loads the native host library once, when the class is initialised.
		System.loadLibrary("dsmhost");
	}

	/**
	 * No initial buckets: connect makes one per test.
	 */
	@RegisterExtension
	static final S3MockExtension S3_MOCK = S3MockExtension.builder().silent().withSecureConnection(false).build();

	/**
	 * Static and never reset, so bucket names don't repeat within the JVM on the shared S3Mock.
	 */
	private static int bucketCount = 0;

	/** The cloud type the server passes for the provider under test. */
	abstract String cloudType();

	/** The provider without its retries, at the given endpoint. */
	abstract AbstractCloudProvider provider(String endpoint);

	@TempDir
	Path folder;

	/**
	 * Goes to S3Mock directly, bypassing the code under test, to prepare buckets and check what
	 * the handler did.
	 */
	final AmazonS3 admin = S3_MOCK.createS3Client();
	final CloudHandler handler = new CloudHandler();
	/**
	 * Both set in connect, fresh for each test.
	 */
	String bucket;
	String cloudPath;

	static String url() {
		return "http://127.0.0.1:" + S3_MOCK.getHttpPort();
	}

	@BeforeEach
	void connect() {
		bucket = "bucket" + (++bucketCount);
		cloudPath = bucket + "/subdir";
		admin.createBucket(bucket);
		// The handler connects only after the bucket exists.
		assertEquals(0, handler.connect(cloudType(), url(), "id", "password"));
	}

	@AfterEach
	void close() {
		handler.close();
	}

	static ByteBuffer bytes(String text) {
		return ByteBuffer.wrap(text.getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * Reads length bytes at offset and decodes from the buffer's position to its limit, so the
	 * expected text comes back only if readObject leaves the buffer ready to read.
	 */
	String read(String key, long offset, int length, String versionId) {
		ByteBuffer buffer = ByteBuffer.allocate(length);
		assertEquals(0, handler.readObject(cloudPath, key, buffer, offset, length, versionId));
		return StandardCharsets.UTF_8.decode(buffer).toString();
	}

	/**
	 * The current version id of key under subdir, for addressing that version after it has been
	 * overwritten.
	 */
	String versionOf(String key) {
		return admin.getObjectMetadata(bucket, "subdir/" + key).getVersionId();
	}

	void enableVersioning() {
		admin.setBucketVersioningConfiguration(
				new SetBucketVersioningConfigurationRequest(bucket, new BucketVersioningConfiguration(BucketVersioningConfiguration.ENABLED)));
	}

	/**
	 * Writes size bytes to the file named data by repeating a seeded 1 MB chunk, shortening the
	 * last write; 17 MB + 5 gives 17 full chunks and 5 bytes. Every call writes to the same path.
	 */
	Path file(long size) throws IOException {
		Path file = folder.resolve("data");
		byte[] chunk = new byte[1024 * 1024];
		new Random(7).nextBytes(chunk);
		try (RandomAccessFile out = new RandomAccessFile(file.toFile(), "rw")) {
			for (long written = 0; written < size; written += chunk.length) {
				out.write(chunk, 0, (int) Math.min(chunk.length, size - written));
			}
		}
		return file;
	}

	@Test
	void validatesTestOnlyAndCreatingTheBucket() {
		CloudHandler validator = new CloudHandler();
		// Mode 0 only checks: a free name gives BucketNameAvailable and makes nothing; mode 1
		// creates the bucket, after which mode 0 finds it and gives Success.
		assertEquals(ReturnCode.BucketNameAvailable, validator.verifyCredentials(cloudType(), url(), "id", "password", "newbucket", 0).getReturnCode());
		assertFalse(admin.doesBucketExistV2("newbucket"));
		assertEquals(ReturnCode.Success, validator.verifyCredentials(cloudType(), url(), "id", "password", "newbucket", 1).getReturnCode());
		assertTrue(admin.doesBucketExistV2("newbucket"));
		assertEquals(ReturnCode.Success, validator.verifyCredentials(cloudType(), url(), "id", "password", "newbucket", 0).getReturnCode());
	}

	@Test
	void failuresToReachTheEndpointEndInAReturnCode() {
		// An endpoint with a space in its path ends in NotConnected rather than an exception.
		assertEquals(ReturnCode.NotConnected, provider("http://127.0.0.1:" + S3_MOCK.getHttpPort() + "/bad url")
				.verifyCredentials("id", "password", bucket, ValidateCloudAction.ValidateCloudTestOnly).getReturnCode(), "validated without a client");
		// Port 1 on loopback has nothing listening: connect still returns Success, and the first
		// real call, restoreObject, ends in NotConnected.
		AbstractCloudProvider nothingListening = provider("http://127.0.0.1:1");
		assertEquals(ReturnCode.Success, nothingListening.connect("id", "password"));
		assertEquals(ReturnCode.NotConnected.getValue(), nothingListening.restoreObject(cloudPath, "obj", 1, 0).getValue());
		nothingListening.close();
	}

	@Test
	void connectsReportsAndCloses() {
		assertTrue(handler.isConnected());
		assertEquals(CloudVendor.Unknown.getDisplayName(), handler.getVendorType());
		handler.writeObject(cloudPath, "obj", null, bytes("data"), 0, 0);
		long[] stats = handler.getCloudStats();
		// After one 4-byte write, the 9-entry statistics must show index 1 above 0 and index 5 at
		// least 4.
		assertEquals(9, stats.length);
		assertTrue(stats[1] > 0 && stats[5] >= 4, Arrays.toString(stats));
		assertEquals(0, handler.close());
		assertFalse(handler.isConnected());
	}

	@Test
	void createsAndDeletesAContainer() {
		// With create false, a missing bucket gives this code and nothing is made.
		assertEquals(ReturnCode.BucketDoesNotExistAndWillNotCreateIt.getValue(), handler.createContainer("nobucket/subdir", false));
		assertEquals(0, handler.createContainer("created/subdir", true));
		assertTrue(admin.doesBucketExistV2("created"));
		// The property is set only around the delete and cleared in finally, so it doesn't reach
		// later tests in the same JVM.
		System.setProperty("enable.test", "true");
		try {
			assertEquals(0, handler.deleteContainer("created/subdir"));
		} finally {
			System.clearProperty("enable.test");
		}
		assertFalse(admin.doesBucketExistV2("created"));
	}

	@Test
	void writesObjectsAndBuffersWithAStorageClassAndALock() {
		int glacier = CloudStorageClass.S3GLACIER.ordinal();
		// Head and body form one object, so 9 bytes read back give "head:" and the first 4 body
		// bytes.
		assertEquals(0, handler.writeObject(cloudPath, "obj", bytes("head:"), bytes("0123456789"), glacier, 1));
		assertEquals("head:0123", read("obj", 0, 9, null));
		UploadResult result = handler.writeBuffer(cloudPath, "buf", bytes("buffer data"), glacier, 1);
		assertEquals(ReturnCode.Success, result.getReturnCodeEnum());
		// The ETag the handler returns must equal the one S3Mock stores.
		assertEquals(admin.getObjectMetadata(bucket, "subdir/buf").getETag(), result.getETag());
		assertEquals("data", read("buf", 7, 4, null));
	}

	@Test
	void uploadsARangeOfAFileInParts() throws IOException {
		// 17 MB + 5 on disk, 17 MB uploaded; at 5 MB a part that is 5 + 5 + 5 + 2, which the
		// multipart ETag shows as the suffix -4.
		Path file = file(17 * 1024 * 1024 + 5);
		UploadResult result = handler.uploadFile(cloudPath, "big", file.toString(), 17 * 1024 * 1024, 0, 0, 0);
		assertEquals(ReturnCode.Success, result.getReturnCodeEnum(), result.toString());
		assertEquals(17 * 1024 * 1024, admin.getObjectMetadata(bucket, "subdir/big").getContentLength());
		assertTrue(result.getETag().endsWith("-4"), "uploaded in 4 parts of 5 MB: " + result.getETag());
		// 64 bytes at 12 MB, inside the third part; buffer.limit() trims the array to what was
		// read.
		byte[] expected = Arrays.copyOfRange(Files.readAllBytes(file), 12 * 1024 * 1024, 12 * 1024 * 1024 + 64);
		ByteBuffer buffer = ByteBuffer.allocate(64);
		assertEquals(0, handler.readObject(cloudPath, "big", buffer, 12 * 1024 * 1024, 64, null));
		assertArrayEquals(expected, Arrays.copyOf(buffer.array(), buffer.limit()));
	}

	@Test
	void anUploadTheHostCancelsStops() throws IOException {
		Path file = file(200 * 1024 * 1024);
		// A 200 MB upload with 4711 in the argument the other uploads leave at 0 must end in
		// ProcessCanceled and leave no object.
		UploadResult result = handler.uploadFile(cloudPath, "canceled", file.toString(), 200 * 1024 * 1024, 4711, 0, 0);
		assertEquals(ReturnCode.ProcessCanceled, result.getReturnCodeEnum());
		assertFalse(admin.doesObjectExist(bucket, "subdir/canceled"));
	}

	@Test
	void uploadsAndAbortsMultipartObjects() {
		UploadResult started = handler.initiatePartUpload(cloudPath, "multi", 0, 0);
		assertEquals(ReturnCode.Success, started.getReturnCodeEnum());
		ArrayList<String> eTags = new ArrayList<String>();
		// Every part but the last must be at least 5 MB in S3 multipart, so part 1 is exactly 5 MB
		// of 'a' and part 2 is three bytes.
		byte[] part = new byte[5 * 1024 * 1024];
		Arrays.fill(part, (byte) 'a');
		eTags.add(handler.uploadPart(cloudPath, "multi", ByteBuffer.wrap(part), started.getUploadId(), 1).getETag());
		eTags.add(handler.uploadPart(cloudPath, "multi", bytes("end"), started.getUploadId(), 2).getETag());
		assertEquals(ReturnCode.Success, handler.completePartUpload(cloudPath, "multi", started.getUploadId(), eTags, 0, 0).getReturnCodeEnum());
		// Reading from the last byte of part 1 spans the boundary: "a" then "end".
		assertEquals("aend", read("multi", part.length - 1, 4, null));

		UploadResult aborted = handler.initiatePartUpload(cloudPath, "aborted", 0, 0);
		handler.uploadPart(cloudPath, "aborted", bytes("part"), aborted.getUploadId(), 1);
		// The abort must leave neither a pending multipart upload nor an object.
		assertEquals(0, handler.abortPartUpload(cloudPath, "aborted", aborted.getUploadId()));
		assertTrue(admin.listMultipartUploads(new com.amazonaws.services.s3.model.ListMultipartUploadsRequest(bucket)).getMultipartUploads().isEmpty());
		assertFalse(admin.doesObjectExist(bucket, "subdir/aborted"));
	}

	@Test
	void readsARangeAndAVersion() {
		// Versioning comes before both writes, so the first version survives the overwrite.
		enableVersioning();
		handler.writeObject(cloudPath, "obj", null, bytes("first version"), 0, 0);
		String first = versionOf("obj");
		handler.writeObject(cloudPath, "obj", null, bytes("second version"), 0, 0);
		assertEquals("second", read("obj", 0, 6, null));
		assertEquals("first", read("obj", 0, 5, first));
	}

	@Test
	void downloadsToAFileWithOneOrSeveralThreads() throws IOException {
		Path file = file(6 * 1024 * 1024 + 5);
		// Only the first 6 MB of a 6 MB + 5 file are uploaded; each download mode writes its own
		// target, which must equal exactly those bytes.
		handler.uploadFile(cloudPath, "big", file.toString(), 6 * 1024 * 1024, 0, 0, 0);
		for (boolean multi : new boolean[] { false, true }) {
			Path target = folder.resolve("download-" + multi);
			assertEquals(0, handler.downloadFile(cloudPath, "big", target.toString(), multi));
			assertArrayEquals(Arrays.copyOf(Files.readAllBytes(file), 6 * 1024 * 1024), Files.readAllBytes(target));
		}
	}

	@Test
	void auditsAnObject() {
		handler.writeObject(cloudPath, "obj", null, bytes("data"), 0, 0);
		AuditResult audit = handler.auditObject(cloudPath, "obj", null, null);
		assertEquals(ReturnCode.Success, audit.getReturnCode());
		assertEquals(4, audit.getObjectSize());
		// Auditing against the object's own ETag passes, against a wrong one gives ObjectDamaged,
		// and a missing key gives ObjectMissing.
		assertEquals(ReturnCode.Success, handler.auditObject(cloudPath, "obj", audit.getETag(), null).getReturnCode());
		assertEquals(ReturnCode.ObjectDamaged, handler.auditObject(cloudPath, "obj", "wrong", null).getReturnCode());
		assertEquals(ReturnCode.ObjectMissing, handler.auditObject(cloudPath, "none", null, null).getReturnCode());
	}

	@Test
	void deletesOneSeveralByVersionByAgeAndLargeLists() {
		for (String key : new String[] { "a", "d", "e" }) {
			handler.writeObject(cloudPath, key, null, bytes(key), 0, 0);
		}
		assertEquals(0, handler.deleteObject(cloudPath, "a", null, 0));
		assertFalse(admin.doesObjectExist(bucket, "subdir/a"));
		// Age 1 spares a just-written object; d then goes with e through deleteLargeObjects, whose
		// keys are relative to the bucket.
		assertEquals(0, handler.deleteObject(cloudPath, "d", null, 1));
		assertTrue(admin.doesObjectExist(bucket, "subdir/d"), "a new object is not old enough to delete");
		assertEquals(0, handler.deleteLargeObjects(bucket, new String[] { "subdir/d", "subdir/e" }, null));
		enableVersioning();
		handler.writeObject(cloudPath, "b", null, bytes("b"), 0, 0);
		handler.writeObject(cloudPath, "c", null, bytes("c"), 0, 0);
		// Deleting by version ids needs the versioning enabled above.
		assertEquals(0, handler.deleteObject(cloudPath, new String[] { "b", "c" }, new String[] { versionOf("b"), versionOf("c") }));
		// With every object gone, only the "0" that sortedListOfObjects appends after the keys
		// remains.
		assertEquals(Arrays.asList("0"), Arrays.asList(handler.sortedListOfObjects(cloudPath, null)));
	}

	@Test
	void listsWithPrefixDelimiterAndMarkersAcrossPages() {
		for (String key : new String[] { "a1", "a2", "a3", "b1" }) {
			handler.writeObject(cloudPath, key, null, bytes(key), 0, 0);
		}
		handler.writeObject(bucket + "/other", "x", null, bytes("x"), 0, 0);
		// Two keys a page under prefix subdir/a: a1 and a2 with a marker, then a3 with none, since
		// a3 is the last match.
		ListingResult page = handler.listObjects(bucket, "subdir/a", null, null, null, 2);
		assertEquals(Arrays.asList("subdir/a1", "subdir/a2"), page.getKeyList());
		assertNotNull(page.getNextMarker());
		page = handler.listObjects(bucket, "subdir/a", null, null, page.getNextMarker(), 2);
		assertEquals(Arrays.asList("subdir/a3"), page.getKeyList());
		assertEquals(null, page.getNextMarker());
		// With delimiter "/" and no prefix, the listing gives the two folders as common prefixes.
		assertEquals(Arrays.asList("other/", "subdir/"), handler.listObjects(bucket, null, "/", null, null, 10).getKeyList());
		// The start-after key skips a1 and a2.
		assertEquals(Arrays.asList("subdir/a3", "subdir/b1"), handler.listObjects(bucket, "subdir/", null, "subdir/a2", null, 10).getKeyList());
		// Names are relative to cloudPath, with "0" after them.
		assertArrayEquals(new String[] { "a1", "a2", "a3", "b1", "0" }, handler.sortedListOfObjects(cloudPath, null));
		assertArrayEquals(new String[] { "a3", "b1", "0" }, handler.sortedListOfObjects(cloudPath, "subdir/a2"));
	}

	@Test
	void reportsMetadataAndUpdatesTheStorageClass() {
		handler.writeObject(cloudPath, "obj", null, bytes("data"), 0, 0);
		MetadataResult metadata = handler.getObjectMetadata(cloudPath, "obj");
		assertEquals(ReturnCode.Success, metadata.getReturnCode());
		assertEquals(4, metadata.getObjectSize());
		// The handler names S3's default class DEFAULT; after the update, S3 reports GLACIER and
		// the handler maps it back to S3GLACIER.
		assertEquals("DEFAULT", metadata.getStorageClassString());
		assertEquals(0, handler.updateStorageClass(cloudPath, "obj", com.amazonaws.services.s3.model.StorageClass.Glacier.ordinal()));
		assertEquals("GLACIER", admin.getObjectMetadata(bucket, "subdir/obj").getStorageClass());
		assertEquals("S3GLACIER", handler.getObjectMetadata(cloudPath, "obj").getStorageClassString());
		assertEquals(ReturnCode.HTTP_NotFound, handler.getObjectMetadata(cloudPath, "none").getReturnCode());
	}

	@Test
	void harmlessMistakesGiveReturnCodes() {
		// A missing object gives the numeric value of HTTP_NotFound instead of an exception.
		assertEquals(ReturnCode.HTTP_NotFound.getValue(), handler.readObject(cloudPath, "none", ByteBuffer.allocate(4), 0, 4, null));
		CloudHandler nowhere = new CloudHandler();
		assertEquals(ReturnCode.NotConnected, nowhere.verifyCredentials(cloudType(), "http://127.0.0.1:1", "id", "password", "bucket", 0).getReturnCode());
	}

	/** What the container-use report gives the host: see main. */
	@Test
	void readsReportTheirContainerToTheHost() throws Exception {
		// Runs main in a separate process through HostProcess; one output line must report
		// cloudPath/obj with a date, a time and storageClass=0.
		List<String> host = HostProcess.run(getClass(), folder, cloudType(), url(), cloudPath);
		assertTrue(host.stream().anyMatch(line -> line.matches("\\[container\\] " + cloudPath + "/obj \\d\\d/\\d\\d/\\d{4} \\d\\d:\\d\\d:\\d\\d storageClass=0")),
				host.toString());
	}

	public static void main(String[] args) throws InterruptedException {
		CloudHandler handler = new CloudHandler();
		// Arguments: cloud type, endpoint URL and cloud path.
		handler.connect(args[0], args[1], "id", "password");
		handler.writeObject(args[2], "obj", null, bytes("data"), 0, 0);
		// Unlike the other tests, this read passes true before the version id; it is the read the
		// report line must show.
		handler.readObject(args[2], "obj", ByteBuffer.allocate(4), 0, 4, true, null);
		handler.close();
		// Pauses before and after signal give the background work time; System.exit then ends the
		// process even if non-daemon threads remain.
		Thread.sleep(500);
		com.syrerio.dsm.cloud.demote.SPContainerHandler.signal();
		Thread.sleep(1000);
		System.exit(0);
	}
}
