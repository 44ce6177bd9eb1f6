/*
 * Splits a byte stream into numbered blocks and hands each full block to a BlockManager. The first
 * 2048 bytes go to superblock parsing instead, and the block size it returns replaces 2048 for the
 * rest of the stream. skip and seek move the position without sending blocks, but only while the
 * manager allows skipping; inside a zone they write zeros. Once the manager reports no zones left,
 * write(int) drops further bytes.
 */
package com.melretor.extstream;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;

public class ExtOutputStream extends OutputStream {
	
	private long blocknum = 0;
	private int blocksize = 2048, localoffset = 0, skipBytes = 0;
	private byte[] buffer = new byte[blocksize];
	private boolean isVoid = false, isFinalized = false;
	PropsContainer props;
	private BlockManager manager = new BlockManager();
	
	
	
	
	// Entry point with a lot of options
	public ExtOutputStream(String outputdir, String defaultvolname, String tmpdir, boolean force, boolean ignoreio) throws IOException {
		props = new PropsContainer(outputdir, tmpdir, defaultvolname, force, ignoreio);
		props.debug("ExtStreamVersion: 30.04.18.14.54");
		manager.setProps(props);
	}
	
	public ExtOutputStream(String outputdir, String defaultvolname, boolean force, boolean ignoreio) throws IOException {
		this(outputdir, defaultvolname, "tmp", force, ignoreio);
	}
	
	public ExtOutputStream(String outputdir, String defaultvolname, boolean force) throws IOException {
		this(outputdir, defaultvolname, force, false);
	}
	
	public ExtOutputStream(String outputdir, String defaultvolname) throws IOException {
		this(outputdir, defaultvolname, "tmp", false, false);
	}
	
	public ExtOutputStream(String outputdir) throws IOException {
		this(outputdir, "root");
	}
	
	public File getTmp() {
		return props.getTmp();
	}
	
	/**
	 * Any open zone is first filled with zeros; then position 5000 with 1024-byte blocks gives
	 * block 4 at offset 904.
	 */
	public void seek(long position) throws IOException {
		clearSkip();
		blocknum = position / blocksize;
		localoffset = Math.toIntExact(position % blocksize);
	}
	
	@Override
	public void write(int b) throws IOException {
		if(isVoid)
			return;
		writeToBuffer((byte) b);
	}
	
	public void skip() throws IOException {
		if(manager.canSkip) {
			blocknum += addOffset();
		} else {
			write(0);
		}
	}
	
	public void skip(int bytes) throws IOException {
        if (bytes < 0) {
            throw new IllegalArgumentException("Negative skip not allowed: " + bytes);
        }
        
        while(bytes > 0 && !manager.canSkip) {
			write(0);
			bytes--;
		}
        
        // addOffset(bytes) returns the whole blocks crossed: at offset 1000 with 1024-byte blocks,
        // skipping 3000 gives 3 blocks and offset 928.
        blocknum += addOffset(bytes);
	}
	private void clearSkip() throws IOException {
		while(!manager.canSkip) {
			write(0);
		}
	}
	public void setTreeBuildCallback(RunnableWithArg function) {
		props.setTreeBuildCallback(function);
	}
	public void setInfoCallback(RunnableWithArg function) {
		props.setInfoCallback(function);
	}
	public void setDebugCallback(RunnableWithArg fun) {
		props.setDebugCallback(fun);
	}
	public void setWarnCallback(RunnableWithArg fun) {
		props.setWarnCallback(fun);
	}
	
	public void writeToBuffer(byte b) throws IOException {
		// Bytes counted in skipBytes only advance the position and never reach the buffer.
		if(skipBytes > 0) {
			skipBytes--;
			blocknum += addOffset();
			return;
		}
		buffer[localoffset] = b;
		int block = addOffset();
		// sendBlock runs before the increment because, for block 0, it resets blocknum, blocksize
		// and the buffer.
		if(block > 0) {
			sendBlock();
			blocknum += block;
		}
	}
	
	private int addOffset(int size) {
		localoffset += size;
		int added = localoffset / blocksize;
		localoffset = localoffset % blocksize;
		return added;
	}
	private int addOffset() {
		localoffset++;
		localoffset = localoffset % blocksize;
		return (localoffset == 0 ? 1 : 0);
	}
	
	private void sendBlock() throws IOException {
		if(blocknum == 0) {
			blocksize = manager.parseSuperBlock(buffer);
			int skipbytes = (blocksize > 2048 ? blocksize - 2048 : 0);
			
			// With 1024-byte blocks nothing is skipped, localoffset becomes 0 and blocknum 1, and
			// the increment in writeToBuffer turns that into 2, the block starting at byte 2048.
			localoffset = 2048 % blocksize;
			// The next block sent is the one after the first 2048 bytes
			blocknum = 2048 / blocksize - 1;
			
			buffer = new byte[blocksize];
			skipBytes(skipbytes);
		} else {
			long res = manager.sendBlock(buffer, blocknum);
			// -2 means the manager has no zones left, so later bytes are ignored.
			if(res == -2) {
				isVoid = true;
			}
		}
	}
	
	@Override
	public void write(byte[] data, int offset, int len) throws IOException {
		// The fast path needs a whole block starting at a block boundary; anything else goes byte
		// by byte.
		if(len == blocksize && offset == 0 && localoffset == 0) {
			// data may be longer than one block and be reused by the caller
			System.arraycopy(data, 0, buffer, 0, len);
			sendBlock();
			blocknum++;
		} else {
			for(int i = 0; i< len; i++)
				write(data[offset + i]);
		}
	}
	
	@Override
    public void close() throws IOException {
		// References are dropped after the rebuild, so no write may follow close.
		if(!isFinalized) {
			finalize();
		}
		props = null;
		manager = null;
		buffer = null;
		
		System.gc();
	}
	
	@Override
	public void finalize() throws IOException {
		if(isFinalized)
			return;
		
		isFinalized = true;
		props.rebuild();
	}
	
	private void skipBytes(int len) {
		props.debug("Skipping " + len + " bytes");
		skipBytes = len;
	}
}
