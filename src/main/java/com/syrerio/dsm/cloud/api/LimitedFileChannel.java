/*
 * Caps reads from a wrapped FileChannel at the absolute offset maxSize, so callers see a file that
 * ends there. The read methods shrink the destination buffer's limit before delegating.
 * Positioning, force, lock and map go straight to the wrapped channel. size reports the cap, and
 * closing closes the wrapped channel. The remaining write, transfer, truncate, tryLock and
 * scattering-read methods throw UnsupportedOperationException.
 */
package com.syrerio.dsm.cloud.api;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.WritableByteChannel;

/**
 * This class is used to limit how much is read from a file channel.
 */
public class LimitedFileChannel extends FileChannel{

	private final FileChannel chan;
	/**
	 * Absolute position in the wrapped channel at which reads start reporting end of stream.
	 */
	private final long maxSize;
	
	public LimitedFileChannel(FileChannel realChannel, long maxSize) {
		this.chan = realChannel;
		this.maxSize = maxSize;
	}

	@Override 
	public void force(boolean metaData) throws IOException{
		chan.force(metaData);
	}
	
	@Override
	public FileLock lock(long position, long size, boolean shared) throws IOException{
		return chan.lock(position, size, shared);
	}
	
	@Override
	public MappedByteBuffer map(FileChannel.MapMode mode, long position, long size) throws IOException{
		return chan.map(mode, position, size);
	}
	
	@Override
	public long position() throws IOException{
		return chan.position();
	}
	
	@Override
	public FileChannel position(long newPosition) throws IOException{
		return chan.position(newPosition);
	}
	
	@Override
	public int read(ByteBuffer dst) throws IOException{
		// At or past the cap, end of stream is reported without touching the wrapped channel.
		if(chan.position() >= maxSize){
			return -1;
		}
		int originalLimit = dst.limit();
		// Example: maxSize 100, position 90, 32 bytes remaining gives a limit of position+10, so
		// at most 10 bytes arrive; the cast fits because the gap is smaller than an int remaining.
		if(maxSize - chan.position() < dst.remaining()){
			dst.limit(dst.position() + (int)(maxSize - chan.position()));
		}
		int read = chan.read(dst);
		// Restores the caller's limit; only the buffer position reflects the bytes read.
		dst.limit(originalLimit);
		return read;
	}

	@Override
	public int read(ByteBuffer dst, long position) throws IOException{
		// Moves the shared channel position to the requested offset so the cap applies from there,
		// then puts it back.
		long current = chan.position();
		chan.position(position);
		int read = read(dst);
		chan.position(current);
		return read;
	}
	
	@Override
	public long read(ByteBuffer[] dsts, int offset, int length) throws IOException{
		throw new UnsupportedOperationException("read(ByteBuffer[], int, int) not implemented");
	}
	
	@Override
	public long size() throws IOException{
		// Returns the cap regardless of the wrapped file's real length.
		return maxSize;
	}
	
	@Override
	public long transferFrom(ReadableByteChannel src, long position, long count) throws IOException{
		throw new UnsupportedOperationException("transferFrom not implemented");
	}
	
	@Override
	public long transferTo(long position, long count, WritableByteChannel target) throws IOException{
		throw new UnsupportedOperationException("transferTo not implemented");
	}

	@Override
	public FileChannel truncate(long size) throws IOException{
		throw new UnsupportedOperationException("truncate not implemented");
	}
	
	@Override
	public FileLock tryLock(long position, long size, boolean shared) throws IOException{
		throw new UnsupportedOperationException("tryLock not implemented");
	}
	
	@Override
	public int write(ByteBuffer src) throws IOException{
		throw new UnsupportedOperationException("write not implemented");
	}
	
	@Override
	public int write(ByteBuffer src, long position) throws IOException{
		throw new UnsupportedOperationException("write not implemented");
	}
	
	@Override
	public long write(ByteBuffer[] srcs, int offset, int length) throws IOException{
		throw new UnsupportedOperationException("write not implemented");
	}
	
	@Override
	protected void implCloseChannel() throws IOException{
		// Closing this channel also closes the wrapped one.
		chan.close();
	}
}
