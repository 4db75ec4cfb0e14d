/*
 * Unit checks, without a server, of the input streams over byte buffers and files that writes use,
 * and of the CloudStorageClass mappings between the server's numbers and S3 or Google names.
 */
package com.syrerio.dsm.cloud.api;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.FileInputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The rules the writes rest on: the buffer streams and the storage-class mappings.
 */
class StreamsAndStorageClassTest {

	private static ByteBuffer bytes(String text) {
		return ByteBuffer.wrap(text.getBytes(StandardCharsets.US_ASCII));
	}

	@Test
	void dualStreamMarksAndResetsAcrossTheBoundary() throws Exception {
		// Three bytes in the first buffer, four in the second; after two reads and a mark, a
		// 4-byte read returns only the 1 byte left in the first, and the next read of 3 crosses
		// into the second.
		DualByteBufferInputStream stream = new DualByteBufferInputStream(bytes("abc"), bytes("defg"));
		stream.rewind();
		assertEquals(7, stream.length());
		assertEquals('a', stream.read());
		assertEquals('b', stream.read());
		stream.mark(100);
		byte[] chunk = new byte[4];
		assertEquals(1, stream.read(chunk, 0, 4));
		assertEquals(3, stream.read(chunk, 1, 3));
		assertArrayEquals("cdef".getBytes(StandardCharsets.US_ASCII), chunk);
		// Back at 'c'; after reading it, d, e, f and g remain, hence 4 available.
		stream.reset();
		assertEquals('c', stream.read());
		assertEquals(4, stream.available());
		stream.rewind();
		assertEquals(7, stream.available());
	}

	@Test
	void limitedFileStreamCountsItsLimitFromWhereTheFileStood(@TempDir Path folder) throws Exception {
		Path file = Files.write(folder.resolve("f"), "0123456789".getBytes(StandardCharsets.US_ASCII));
		FileInputStream in = new FileInputStream(file.toFile());
		// The file stands 5 bytes in before wrapping, so the limit of 4 covers "5678" and the next
		// read returns -1.
		assertEquals(5, in.skip(5));
		try (LimitedResetableFileInputStream stream = new LimitedResetableFileInputStream(in, 4)) {
			stream.mark(4);
			assertEquals('5', stream.read());
			stream.reset();
			byte[] chunk = new byte[10];
			assertEquals(4, stream.read(chunk));
			assertEquals("5678", new String(chunk, 0, 4, StandardCharsets.US_ASCII));
			assertEquals(-1, stream.read());
		}
	}

	@Test
	void md5IsOfTheWholeStreamWhichStandsAtItsStartAgain() throws Exception {
		ByteBufferInputStream stream = new ByteBufferInputStream(bytes("The quick brown fox jumps over the lazy dog"));
		// The same digest comes from one buffer and from two split differently, and afterwards the
		// stream is back at its start: 'T' first, and all 43 bytes available in the dual stream.
		assertEquals("nhB9nTcrtoJr2B01QqQZ1g==", ByteBufferInputStream.preCalcMD5Base64(stream));
		assertEquals('T', stream.read());
		DualByteBufferInputStream dual = new DualByteBufferInputStream(bytes("The quick brown "), bytes("fox jumps over the lazy dog"));
		assertEquals("nhB9nTcrtoJr2B01QqQZ1g==", ByteBufferInputStream.preCalcMD5Base64(dual));
		assertEquals(43, dual.available());
	}

	@Test
	void storageClassesMapByTheServersNumbers() {
		// DEFAULT maps to null for S3, an unknown 99 maps to Google STANDARD, and both null and
		// "STANDARD" map back to DEFAULT.
		assertNull(CloudStorageClass.getS3CloudStorageClassBySPValue(CloudStorageClass.DEFAULT.ordinal()));
		assertEquals("GLACIER", CloudStorageClass.getS3CloudStorageClassBySPValue(CloudStorageClass.S3GLACIER.ordinal()));
		assertEquals("DEEP_ARCHIVE", CloudStorageClass.getS3CloudStorageClassBySPValue(CloudStorageClass.S3DEEPGLACIER.ordinal()));
		assertEquals(com.google.cloud.storage.StorageClass.COLDLINE,
				CloudStorageClass.getGoogleStorageClassBySPValue(CloudStorageClass.GOOGLECOLDLINE.ordinal()));
		assertEquals(com.google.cloud.storage.StorageClass.STANDARD, CloudStorageClass.getGoogleStorageClassBySPValue(99));
		assertTrue(CloudStorageClass.isArchiveTypeStorageClass(CloudStorageClass.ARCHIVE.ordinal()));
		assertFalse(CloudStorageClass.isArchiveTypeStorageClass(CloudStorageClass.GOOGLENEARLINE.ordinal()));
		assertEquals(CloudStorageClass.DEFAULT, CloudStorageClass.getCloudStorageClass(null));
		assertEquals(CloudStorageClass.DEFAULT, CloudStorageClass.getCloudStorageClass("STANDARD"));
		assertEquals(CloudStorageClass.S3DEEPGLACIER, CloudStorageClass.getCloudStorageClass("DEEP_ARCHIVE"));
	}
}
