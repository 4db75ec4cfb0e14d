/*
 * Reads from a FileInputStream and stops after limit bytes counted from construction, reporting
 * end of stream beyond that. mark and reset work through the stream's FileChannel, whose position
 * moves with the stream. This lets a caller rewind, and reset rolls the byte count back to match.
 */
package com.syrerio.dsm.cloud.api;

import java.io.FileInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;

/**
 * This class is used to limit how much is read from a file stream.
 * This extension adds reset() and mark(int) to input stream
 */
public class LimitedResetableFileInputStream extends FilterInputStream{

	private final long limit;
	/**
	 * Bytes consumed through this wrapper. It is compared with limit, not with the file offset.
	 */
	private long currentLocation=0;
	private FileChannel channel;
	/**
	 * Absolute channel position saved by mark; -1 means none is set.
	 */
	private long mark=-1;
	/**
	 * Only changes what markSupported reports; mark and reset still work when it is false.
	 */
	private boolean allowMark=true;


	public LimitedResetableFileInputStream(FileInputStream in, long limit) {
		this(in,limit,true);
	}
	
	public LimitedResetableFileInputStream(FileInputStream in, long limit, boolean allowMark) {
		super(in);
		this.allowMark=allowMark;
		if(limit < 0){
			throw new IllegalArgumentException("A limit is less than 0 is not allowed.");
		}
		this.limit = limit;
		channel = in.getChannel();
	}



	@Override
	public int read() throws IOException {
		if(currentLocation==limit){
			return -1;
		}
		int value=in.read();
		if(value!=-1){
			currentLocation++;
		}
		return value;
	}

	@Override
	public int read(byte[] buffer) throws IOException{
		return read(buffer,0,buffer.length);
	}
	

	public int read(byte[] b, int off, int len) throws IOException{
		if(currentLocation==limit){
			return -1;
		}
		long readUpTo;
		if(len >= 0){
			// Example: limit 100, currentLocation 95, len 20 gives readUpTo 5. A negative len is
			// passed through unchanged for the wrapped stream to reject.
			readUpTo = Math.min(len, limit - currentLocation);
		}else{
			readUpTo = len;
		}
		   
        int bytesRead = in.read(b,off,(int)readUpTo);
		
		// Only positive counts advance the counter, so -1 at end of file leaves it unchanged.
		if(bytesRead>0){
			currentLocation=currentLocation+bytesRead;
		}
		
		return bytesRead;
	}
	
	public long skip(long n) throws IOException{
		// Clamps to the remaining allowance; e.g. limit 100, currentLocation 90, n 50 skips at
		// most 10.
		long bytesToSkip= Math.min(n, limit - currentLocation);
		long skippedBytes = in.skip(bytesToSkip);
		currentLocation+=skippedBytes;
		return skippedBytes;
	}
	
	public int available() throws IOException{
		if(currentLocation >= limit){
			return 0;
		}
		// Reports the remaining allowance, not what the file actually holds.
		return (int)Math.min(Integer.MAX_VALUE, limit-currentLocation);
	}
	
	public void close() throws IOException{
		in.close();
	}
	
	public synchronized void reset() throws IOException {
		if(mark==-1){
			throw new IOException("Mark Not Set");
		}
		   // Example: mark 40, channel at 70, currentLocation 30 gives 0, then the channel returns
		   // to 40.
		   currentLocation-=this.channel.position()-mark;
		   this.channel.position(mark);
	}
	
	/**
	 * readlimit is ignored; a failure reading the position clears the mark.
	 */
	public synchronized void mark(int readlimit) {
		try {
			mark = channel.position();
		} catch (IOException ioe) {
			mark = -1;
		}
	}

	public boolean markSupported(){
		return allowMark;
	}
	
}
