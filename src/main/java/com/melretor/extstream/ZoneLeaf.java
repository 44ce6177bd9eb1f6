package com.melretor.extstream;

import java.io.IOException;

/**
 * Class that handles data zones
 */

public class ZoneLeaf implements Zone
{
	long start;
	int size;
	int fileBlock;
	FileCache cache;
	/**
	 * This is the index of the next block within this leaf and is passed to the cache.
	 */
	int off = 0;
	Byte[] buffer;
	
	/**
	 * Constructor
	 * @param start			First block (self-explaining)
	 * @param size			Size in blocks (self-explaining)
	 * @param fileBlock		First block of this leaf within the file
	 * @param cache			Instance of the Cache Manager
	 */
	public ZoneLeaf(long start, int size, int fileBlock, FileCache cache) {
		this.start = start;
		this.size = size;
		this.fileBlock = fileBlock;
		this.cache = cache;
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
		return size;
	}
	
	/**
	 * Initializes this zone (before reading)
	 */
	public void init() {
		// Reserves room for size blocks under this leaf's first file block. It must run before any writeBlock.
		cache.allocatePiece(fileBlock, size);
	}

	/**
	 * Writes the block of data into this zone
	 * @param b 			Block to be written
	 * @return 				True if successfully written, false otherwise
	 */
	public boolean writeBlock(byte[] b) {
		cache.writeLeaf(b, fileBlock, off);
		off++;
		return true;
	}
	
	/**
	 * Closes this zone
	 * @throws IOException 	In case IO goes wrong while writting
	 */
	public void close() throws IOException {
		// The cache is shared by every leaf of one inode, so complete is called once per leaf
		// zone.
		cache.complete();
	}
	
	public String info() {
		return "LeafZone ("+start+"-"+size+") => indode "+cache.getInodeNum();
	}
}
