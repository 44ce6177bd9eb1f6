/*
 * Keeps copies of blocks by block number in a two-level table so each can be taken back once. A
 * second-level array of 1048576 slots is made only when a block first falls in its range.
 */
package com.melretor.extstream;

public class BlockCache {
	private static int container = 1048576;
	private byte[][][] cache;
	public BlockCache(){
		cache = new byte[10000][][];
	}
	public void saveInCache(byte data[], long blocknum) {
		if(!inRange(blocknum))
			return;
		// Block 3000000 goes to slot 2, entry 902848, since 2 × 1048576 = 2097152.
		int offset = Math.toIntExact(blocknum / container),
			suboffset = Math.toIntExact(blocknum % container);
		if(cache[offset] == null) {
			cache[offset] = new byte[container][];
		}
		cache[offset][suboffset] = data.clone();
	}
	
	public byte[] getFromCache(long blocknum) {
		if(!inRange(blocknum))
			return null;
		int offset = Math.toIntExact(blocknum / container),
			suboffset = Math.toIntExact(blocknum % container);
		if(cache[offset] == null)
			return null;
		byte[] ret = cache[offset][suboffset];
		cache[offset][suboffset] = null;
		return ret;
	}
	
	private boolean inRange(long blocknum) {
		return blocknum >= 0 && blocknum / container < cache.length;
	}
}
