/*
 * Runs CloudHandler with cloud type "google" against the GoogleStorageStandIn server, which the
 * class starts once, and unit-tests GoogleComposer. The server is reached through
 * STORAGE_EMULATOR_HOST, which GoogleClientManager also reads, so the handler and the admin client
 * built from the same service-account key both talk to it. Each test gets its own bucket, named
 * from a static counter, and an admin client to create that bucket and inspect the objects the
 * handler left.
 */
package com.syrerio.dsm.cloud.api;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.cloud.storage.BlobId;
import com.google.cloud.storage.BucketInfo;
import com.google.cloud.storage.Storage;
import com.google.cloud.storage.StorageClass;
import com.syrerio.dsm.cloud.parse.GoogleCloudPath;

import gcs.GoogleStorageStandIn;

import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The jobs of cloud type "google" through CloudHandler, against the Google Cloud Storage stand-in
 * (stubs/java/gcs) at STORAGE_EMULATOR_HOST, with a service-account key made for the test.
 */
class GoogleCloudTest {

	private static GoogleStorageStandIn gcs;
	private static String key;
	/**
	 * Grows by one for each test, so buckets never clash even though the server and its contents
	 * live for the whole class.
	 */
	private static int bucketCount = 0;

	@TempDir
	Path folder;

	private final CloudHandler handler = new CloudHandler();
	private Storage admin;
	private String bucket;
	private String cloudPath;

	@BeforeAll
	static void startTheStandIn() throws Exception {
		// The server listens on the port of STORAGE_EMULATOR_HOST, the host every client built
		// here is sent to.
		gcs = new GoogleStorageStandIn(URI.create(System.getenv("STORAGE_EMULATOR_HOST")).getPort());
		gcs.start();
		key = gcs.serviceAccountKey();
	}

	@AfterAll
	static void stopTheStandIn() {
		gcs.stop();
	}

	@BeforeEach
	void connect() throws Exception {
		bucket = "bucket" + (++bucketCount);
		// A cloud path is the bucket, a slash and a folder, such as "bucket1/c-guid1-L"; object
		// keys are the folder, a slash and the name.
		cloudPath = bucket + "/c-guid" + bucketCount + "-L";
		// The google type takes no URL, and the service-account key JSON is passed as the
		// password.
		assertEquals(0, handler.connect("google", null, "id", key));
		admin = new GoogleClientManager().getClient(key).client;
		admin.create(BucketInfo.of(bucket));
	}

	@AfterEach
	void close() {
		handler.close();
	}

	private static ByteBuffer bytes(String text) {
		return ByteBuffer.wrap(text.getBytes(StandardCharsets.UTF_8));
	}

	private String read(String name, long offset, int length) {
		ByteBuffer buffer = ByteBuffer.allocate(length);
		assertEquals(0, handler.readObject(cloudPath, name, buffer, offset, length, null));
		return StandardCharsets.UTF_8.decode(buffer).toString();
	}

	private BlobId blob(String name) {
		// For "bucket1/c-guid1-L" and "obj", this is the key "c-guid1-L/obj" in bucket1.
		return BlobId.of(bucket, cloudPath.substring(bucket.length() + 1) + "/" + name);
	}

	@Test
	void validatesTestOnlyAndCreatingTheBucket() {
		CloudHandler validator = new CloudHandler();
		// With the last argument 0, a missing bucket is only reported as available; with 1 it is
		// created, as admin.get then shows.
		assertEquals(ReturnCode.BucketNameAvailable, validator.verifyCredentials("google", null, "id", key, "newbucket", 0).getReturnCode());
		assertEquals(ReturnCode.Success, validator.verifyCredentials("google", null, "id", key, "newbucket", 1).getReturnCode());
		assertNotNull(admin.get("newbucket"));
	}

	@Test
	void connectsAndCloses() {
		assertTrue(handler.isConnected());
		assertEquals(0, handler.close());
		assertFalse(handler.isConnected());
	}

	@Test
	void checksAndDeletesAContainer() {
		assertEquals(0, handler.createContainer(cloudPath, false));
		// A container whose bucket does not exist answers BucketNameAvailable.
		assertEquals(ReturnCode.BucketNameAvailable.getValue(), handler.createContainer("nobucket/c-guid-L", false));
		assertEquals(0, handler.deleteContainer(cloudPath));
		assertNull(admin.get(bucket));
	}

	@Test
	void writesObjectsAndBuffers() {
		assertEquals(0, handler.writeObject(cloudPath, "obj", bytes("head:"), bytes("0123456789"), 0, 0));
		assertEquals("head:0123", read("obj", 0, 9));
		// GOOGLENEARLINE maps to Google's NEARLINE, and the returned ETag is the blob's CRC32C.
		UploadResult result = handler.writeBuffer(cloudPath, "buf", bytes("buffer data"), CloudStorageClass.GOOGLENEARLINE.ordinal(), 0);
		assertEquals(ReturnCode.Success, result.getReturnCodeEnum());
		assertEquals(admin.get(blob("buf")).getCrc32c(), result.getETag());
		assertEquals(StorageClass.NEARLINE, admin.get(blob("buf")).getStorageClass());
		// Reading 4 bytes of "buffer data" from offset 7 gives "data".
		assertEquals("data", read("buf", 7, 4));
	}

	@Test
	void uploadsAndDownloadsAFile() throws Exception {
		byte[] data = new byte[3 * 1024 * 1024 + 17];
		new java.util.Random(3).nextBytes(data);
		Path file = folder.resolve("data");
		Files.write(file, data);
		// Only the first length bytes of the file are uploaded, so the 17 bytes past 3 MiB never
		// reach the object, and the download matches the 3 MiB prefix.
		UploadResult result = handler.uploadFile(cloudPath, "file", file.toString(), data.length - 17, 0, 0, 0);
		assertEquals(ReturnCode.Success, result.getReturnCodeEnum());
		assertEquals(data.length - 17, admin.get(blob("file")).getSize());
		Path target = folder.resolve("download");
		assertEquals(0, handler.downloadFile(cloudPath, "file", target.toString()));
		assertArrayEquals(Arrays.copyOf(data, data.length - 17), Files.readAllBytes(target));
	}

	@Test
	void composesMoreThan32PartsIntoAnObjectOfAnotherStorageClass() {
		// The 40 parts exceed the 32 sources of one compose. Completion therefore composes 32
		// parts into the head, then the head and the last 8 parts into the object, and copies the
		// object to COLDLINE.
		UploadResult started = handler.initiatePartUpload(cloudPath, "multi", 0, 0);
		assertEquals(ReturnCode.Success, started.getReturnCodeEnum());
		ArrayList<String> parts = new ArrayList<String>();
		StringBuilder expected = new StringBuilder();
		for (int i = 1; i <= 40; i++) {
			UploadResult part = handler.uploadPart(cloudPath, "multi", bytes("part" + i + ";"), started.getUploadId(), i);
			assertEquals(ReturnCode.Success, part.getReturnCodeEnum());
			parts.add(part.getObjectKey());
			expected.append("part" + i + ";");
		}
		UploadResult done = handler.completePartUpload(cloudPath, "multi", started.getUploadId(), parts, CloudStorageClass.GOOGLECOLDLINE.ordinal(), 0);
		assertEquals(ReturnCode.Success, done.getReturnCodeEnum());
		assertEquals(expected.toString(), read("multi", 0, expected.length()));
		assertEquals(StorageClass.COLDLINE, admin.get(blob("multi")).getStorageClass());
		// Only the final object may remain in the bucket: the parts and the head are gone after
		// completion.
		assertEquals(Arrays.asList(blob("multi").getName()), listNames(""));
	}

	private java.util.List<String> listNames(String prefix) {
		java.util.List<String> names = new ArrayList<String>();
		admin.list(bucket, Storage.BlobListOption.prefix(prefix)).iterateAll().forEach(b -> names.add(b.getName()));
		return names;
	}

	@Test
	void abortsAMultipartUpload() {
		UploadResult started = handler.initiatePartUpload(cloudPath, "aborted", 0, 0);
		handler.uploadPart(cloudPath, "aborted", bytes("part"), started.getUploadId(), 1);
		assertEquals(0, handler.abortPartUpload(cloudPath, "aborted", started.getUploadId()));
		// Abort leaves nothing in the bucket, not even the uploaded part.
		assertEquals(Arrays.asList(), listNames(""));
	}

	@Test
	void auditsAnObject() {
		handler.writeObject(cloudPath, "obj", bytes(""), bytes("data"), 0, 0);
		AuditResult audit = handler.auditObject(cloudPath, "obj", null, null);
		assertEquals(ReturnCode.Success, audit.getReturnCode());
		assertEquals(4, audit.getObjectSize());
		assertEquals(ReturnCode.ObjectDamaged, handler.auditObject(cloudPath, "obj", "wrong", null).getReturnCode());
		assertEquals(ReturnCode.ObjectMissing, handler.auditObject(cloudPath, "none", null, null).getReturnCode());
	}

	@Test
	void deletesObjects() {
		for (String name : new String[] { "a", "b", "c" }) {
			handler.writeObject(cloudPath, name, bytes(""), bytes(name), 0, 0);
		}
		assertEquals(0, handler.deleteObject(cloudPath, "a", null, 0));
		assertEquals(0, handler.deleteObject(cloudPath, new String[] { "b", "c" }, null));
		assertEquals(Arrays.asList(), listNames(""));
	}

	@Test
	void listsAcrossPages() {
		for (String name : new String[] { "a1", "a2", "a3", "b1" }) {
			handler.writeObject(cloudPath, name, bytes(""), bytes(name), 0, 0);
		}
		String prefix = cloudPath.substring(bucket.length() + 1) + "/";
		// With a page size of 2, the three keys under the prefix ending in "a" come as a1 and a2,
		// then a3 after the next marker; b1 is outside the prefix.
		ListingResult page = handler.listObjects(bucket, prefix + "a", null, null, null, 2);
		assertEquals(Arrays.asList(prefix + "a1", prefix + "a2"), page.getKeyList());
		assertNotNull(page.getNextMarker());
		page = handler.listObjects(bucket, prefix + "a", null, null, page.getNextMarker(), 2);
		assertEquals(Arrays.asList(prefix + "a3"), page.getKeyList());
		// sortedListOfObjects gives names relative to the cloud path, followed by the return code,
		// "0".
		assertEquals(Arrays.asList("a1", "a2", "a3", "b1", "0"), Arrays.asList(handler.sortedListOfObjects(cloudPath, null)));
	}

	@Test
	void reportsMetadata() {
		handler.writeBuffer(cloudPath, "obj", bytes("data"), CloudStorageClass.GOOGLECOLDLINE.ordinal(), 0);
		MetadataResult metadata = handler.getObjectMetadata(cloudPath, "obj");
		assertEquals(ReturnCode.Success, metadata.getReturnCode());
		assertEquals(4, metadata.getObjectSize());
		// The storage class is reported by its CloudStorageClass name, not by Google's name.
		assertEquals("GOOGLECOLDLINE", metadata.getStorageClassString());
	}

	@Test
	void aKeyThatIsNotJsonDoesNotConnect() {
		// A key that is not JSON leaves the handler NotConnected.
		assertEquals(ReturnCode.NotConnected.getValue(), new CloudHandler().connect("google", null, "id", "not json"));
	}

	@Test
	void composesThirtyTwoPartsAtATimeThroughAHead() throws Exception {
		ArrayList<String> parts = new ArrayList<String>();
		for (int i = 1; i <= 70; i++) {
			parts.add("p" + i);
		}
		GoogleComposer composer = new GoogleComposer(new GoogleCloudPath("bucket/c-guid-L", "obj"), parts, StorageClass.STANDARD);
		// The head key is the part prefix of "obj" under folder "c-guid-L", followed by "head".
		String head = "guid/parts/obj_part_head";
		// Trace with 70 parts: the first request has no head yet, so end = min(70, 0+32-0) = 32,
		// and p1 to p32 go into the head.
		assertEquals(Arrays.asList(parts.subList(0, 32), head), sourcesAndTarget(composer.getNext()));
		assertTrue(composer.isThereAHeadPart());
		ArrayList<Object> second = new ArrayList<Object>();
		second.add(head);
		second.addAll(parts.subList(32, 63));
		// The head now takes one source slot, so end = min(70, 32+32-1) = 63: the head plus 31
		// parts, still composed into the head.
		assertEquals(Arrays.asList(second, head), sourcesAndTarget(composer.getNext()));
		ArrayList<Object> last = new ArrayList<Object>();
		last.add(head);
		last.addAll(parts.subList(63, 70));
		// end = min(70, 63+31) = 70 and nothing remains, so the head plus the last 7 parts go to
		// the final key "c-guid-L/obj".
		assertEquals(Arrays.asList(last, "c-guid-L/obj"), sourcesAndTarget(composer.getNext()));
		assertFalse(composer.hasNext());

		GoogleComposer few = new GoogleComposer(new GoogleCloudPath("bucket/c-guid-L", "obj"), new ArrayList<String>(parts.subList(0, 32)), StorageClass.STANDARD);
		// Exactly 32 parts fit in one request, so they go straight to the final object and no head
		// is written.
		assertEquals(Arrays.asList(parts.subList(0, 32), "c-guid-L/obj"), sourcesAndTarget(few.getNext()));
		assertFalse(few.hasNext() || few.isThereAHeadPart());
	}

	private static java.util.List<Object> sourcesAndTarget(Storage.ComposeRequest request) {
		ArrayList<String> sources = new ArrayList<String>();
		// Compares source and target names only, not bucket or generation.
		request.getSourceBlobs().forEach(s -> sources.add(s.getName()));
		return Arrays.asList(sources, request.getTarget().getName());
	}
}
