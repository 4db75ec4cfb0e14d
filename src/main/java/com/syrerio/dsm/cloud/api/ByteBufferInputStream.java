package com.syrerio.dsm.cloud.api;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;

/**
 * An input stream over the remaining bytes of byte buffers, read one after the other.
 * Mark and reset are supported so that a request can be sent again.
 */
public class ByteBufferInputStream extends InputStream {

	protected final ByteBuffer[] buffers;
	private int[] markedPositions;

	public ByteBufferInputStream(ByteBuffer buffer) {
		this(new ByteBuffer[] { buffer });
	}

	protected ByteBufferInputStream(ByteBuffer[] buffers) {
		this.buffers = new ByteBuffer[buffers.length];
		for (int i = 0; i < buffers.length; i++) {
			this.buffers[i] = buffers[i] == null ? ByteBuffer.allocate(0) : buffers[i].duplicate();
		}
		mark(0);
	}

	private ByteBuffer current() {
		for (ByteBuffer b : buffers) {
			if (b.hasRemaining()) {
				return b;
			}
		}
		return null;
	}

	@Override
	public int read() {
		ByteBuffer b = current();
		return b == null ? -1 : b.get() & 0xFF;
	}

	@Override
	public int read(byte[] dest, int off, int len) {
		if (len == 0) {
			return 0;
		}
		ByteBuffer b = current();
		if (b == null) {
			return -1;
		}
		int n = Math.min(len, b.remaining());
		b.get(dest, off, n);
		return n;
	}

	@Override
	public int available() {
		int total = 0;
		for (ByteBuffer b : buffers) {
			total += b.remaining();
		}
		return total;
	}

	@Override
	public boolean markSupported() {
		return true;
	}

	@Override
	public synchronized void mark(int readLimit) {
		markedPositions = new int[buffers.length];
		for (int i = 0; i < buffers.length; i++) {
			markedPositions[i] = buffers[i].position();
		}
	}

	@Override
	public synchronized void reset() {
		for (int i = 0; i < buffers.length; i++) {
			buffers[i].position(markedPositions[i]);
		}
	}

	/**
	 * The Base64 MD5 of the rest of the stream; the stream stands where it was again afterwards.
	 */
	public static String preCalcMD5Base64(InputStream stream) throws IOException, NoSuchAlgorithmException {
		MessageDigest md5 = MessageDigest.getInstance("MD5");
		stream.mark(Integer.MAX_VALUE);
		byte[] chunk = new byte[64 * 1024];
		int n;
		while ((n = stream.read(chunk)) != -1) {
			md5.update(chunk, 0, n);
		}
		stream.reset();
		return Base64.getEncoder().encodeToString(md5.digest());
	}
}
