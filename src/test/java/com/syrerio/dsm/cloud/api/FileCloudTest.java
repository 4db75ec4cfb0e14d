/*
 * Runs CloudHandler with cloud type "file" over a fresh temporary folder for each test. Connect
 * turns the folder's file URI into the base directory, containers become subfolders, and objects
 * are read back through the same handler.
 */
package com.syrerio.dsm.cloud.api;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The jobs of cloud type "file" through CloudHandler, on a folder the test makes.
 */
class FileCloudTest {

	@TempDir
	Path base;

	private String url;
	/**
	 * JUnit makes a new instance for each test, so every test gets its own handler, connected in
	 * connect and closed in close.
	 */
	private final CloudHandler handler = new CloudHandler();

	@BeforeEach
	void connect() {
		url = base.toUri().toString();
		assertEquals(0, handler.connect("file", url, "id", "password"));
		assertTrue(handler.isConnected());
	}

	@AfterEach
	void close() {
		handler.close();
	}

	private static ByteBuffer bytes(String text) {
		return ByteBuffer.wrap(text.getBytes(StandardCharsets.UTF_8));
	}

	@Test
	void validatesTheFolder() {
		// For the file type, the test-only check (last argument 0) succeeds on the folder.
		assertEquals(ReturnCode.Success, new CloudHandler().verifyCredentials("file", url, "id", "password", "bucket", 0).getReturnCode());
	}

	@Test
	void closeEndsTheSession() {
		assertEquals(ReturnCode.Success.getValue(), handler.close());
		assertFalse(handler.isConnected());
		// After close, jobs answer NotConnected and the vendor falls back to Unknown.
		assertEquals(ReturnCode.NotConnected.getValue(), handler.createContainer("c1", false));
		assertEquals(CloudVendor.Unknown.getDisplayName(), handler.getVendorType());
	}

	@Test
	void createsAndDeletesAContainer() {
		assertEquals(0, handler.createContainer("c1", false));
		assertTrue(Files.isDirectory(base.resolve("c1")));
		assertEquals(0, handler.deleteContainer("c1"));
		assertFalse(Files.exists(base.resolve("c1")));
	}

	@Test
	void writesAndReadsARange() {
		handler.createContainer("c1", false);
		// The object is the header followed by the data: "head:0123456789". Reading 4 bytes from
		// offset 7 skips the 5 header bytes and "01", which gives "2345".
		assertEquals(0, handler.writeObject("c1", "obj", bytes("head:"), bytes("0123456789"), 0, 0));
		ByteBuffer read = ByteBuffer.allocate(4);
		assertEquals(0, handler.readObject("c1", "obj", read, 7, 4, null));
		assertEquals("2345", StandardCharsets.UTF_8.decode(read).toString());
		// Element 0 of the statistics counts get requests, so the read above makes it positive.
		assertTrue(handler.getCloudStats()[0] > 0, "get requests counted");
	}

	@Test
	void auditsAnObject() {
		handler.createContainer("c1", false);
		handler.writeObject("c1", "obj", null, bytes("data"), 0, 0);
		AuditResult audit = handler.auditObject("c1", "obj", null, null);
		assertEquals(ReturnCode.Success, audit.getReturnCode());
		assertEquals(4, audit.getObjectSize());
		// A null ETag skips the comparison. The audit's own ETag matches, any other ETag gives
		// ObjectDamaged, and a missing object gives ObjectMissing.
		assertEquals(ReturnCode.Success, handler.auditObject("c1", "obj", audit.getETag(), null).getReturnCode());
		assertEquals(ReturnCode.ObjectDamaged, handler.auditObject("c1", "obj", "wrong", null).getReturnCode());
		assertEquals(ReturnCode.ObjectMissing, handler.auditObject("c1", "none", null, null).getReturnCode());
	}

	@Test
	void deletesAndListsObjects() {
		handler.createContainer("c1", false);
		for (String key : new String[] { "b", "a", "c" }) {
			handler.writeObject("c1", key, null, bytes(key), 0, 0);
		}
		assertEquals(0, handler.deleteObject("c1", "b", null, 0));
		String[] listing = handler.sortedListOfObjects("c1", null);
		// The listing is sorted, so writing b, a and c and then deleting b lists a then c; the
		// listing ends with the return code as text.
		assertArrayEquals(new String[] { "a", "c", String.valueOf(ReturnCode.Success.getValue()) }, listing);
	}

	@Test
	void aMissingObjectIsNotRead() {
		handler.createContainer("c1", false);
		assertEquals(ReturnCode.HTTP_NotFound.getValue(), handler.readObject("c1", "none", ByteBuffer.allocate(4), 0, 4, null));
	}

	@Test
	void anUnknownCloudTypeGivesAReturnCode() {
		CloudHandler other = new CloudHandler();
		// CloudTypeParser rejects "nocloud", and both calls report it as InternalError instead of
		// throwing.
		assertEquals(ReturnCode.InternalError.getValue(), other.connect("nocloud", url, "id", "password"));
		assertEquals(ReturnCode.InternalError, other.verifyCredentials("nocloud", url, "id", "password", "bucket", 0).getReturnCode());
	}
}
