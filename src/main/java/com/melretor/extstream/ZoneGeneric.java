package com.melretor.extstream;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Class that handles generic Zones.
 */

public class ZoneGeneric implements Zone
{
	
	long start;
	int length;
	Runnable init;
	RunnableWithArg end;
	ByteBuffer buffer;
	int blockSize;
	
	/**
	 * Constructor
	 * @param start			Start (in blocks)
	 * @param len			Size (in blocks)
	 * @param init			Runnable that is executed when the zone is initialized
	 * @param end			RunnableWithArg that receives the buffer and is executed when all the data has been read
	 * @param blocksize		Size of each block
	 */
	public ZoneGeneric(long start, int len, Runnable init, RunnableWithArg end, int blocksize) {
		this.start = start;
		length = len;
		this.init = init;
		this.end = end;
		blockSize = blocksize;
	}
	
	/**
	 * Gets the start of this Zone
	 * @return Start of the zone
	 */
	public long getStart() {
		return start;
	}
	
	/**
	 * Gets the length of this Zone
	 * @return Length of this zone
	 */
	public int getLength() {
		return length;
	}

	/**
	 * Initializes this zone (before reading)
	 */
	public void init() {
		// The buffer holds exactly length*blockSize bytes, so 4 blocks of 1024 bytes give 4096.
		// Writing past that throws BufferOverflowException. The buffer is only created here, so
		// init must run before writeBlock.
		buffer = ByteBuffer.allocate(length*blockSize);
		if(init != null) init.run();
	}
	
	/**
	 * Writes the block of data into this zone
	 * @param b 			Block to be written
	 * @return 				True if successfully written, false otherwise
	 */
	public boolean writeBlock(byte[] b) {
		 buffer.put(b);
		 return true;
	}
	
	/**
	 * Method executed when all the data has been read
	 * @throws IOException 	In case IO goes wrong while writting
	 */
	public void close() throws IOException {
		// end gets the buffer as it stands after the last put, with its position at the end of the
		// written data and not flipped.
		if(end != null) end.run(buffer);
	}
	
	public String info() {
		return "GenericZone ("+start+"-"+length+")";
	}
}
