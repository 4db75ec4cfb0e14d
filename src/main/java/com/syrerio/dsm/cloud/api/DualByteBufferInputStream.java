package com.syrerio.dsm.cloud.api;

import java.nio.ByteBuffer;

/**
 * One input stream over a header buffer followed by a data buffer.
 */
public class DualByteBufferInputStream extends ByteBufferInputStream {

	public DualByteBufferInputStream(ByteBuffer header, ByteBuffer data) {
		super(new ByteBuffer[] { header, data });
	}

	/** Goes back to the start of the header, and marks it. */
	public void rewind() {
		for (ByteBuffer b : buffers) {
			b.rewind();
		}
		mark(0);
	}

	/** The number of bytes of both buffers. */
	public long length() {
		long total = 0;
		for (ByteBuffer b : buffers) {
			total += b.limit();
		}
		return total;
	}
}
