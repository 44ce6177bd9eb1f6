package com.melretor.extstream;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * The ext4 superblock, 1024 bytes, little-endian.
 */
public class SuperBlock {
	public long numOfBlocks;
	public int blockSize, blocksPerGroup, inodesPerGroup, sizeOfInodeStruct, blockGroupZeroStart;
	/**
	 * Size of a group descriptor: 32 bytes, or s_desc_size when the 64-bit feature is on.
	 */
	public int descriptorSize = 32;

	public SuperBlock(byte[] data) {
		ByteBuffer buf = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
		numOfBlocks = Integer.toUnsignedLong(buf.getInt(0x04));
		blockGroupZeroStart = buf.getInt(0x14);
		blockSize = 1024 << buf.getInt(0x18);
		blocksPerGroup = buf.getInt(0x20);
		inodesPerGroup = buf.getInt(0x28);
		sizeOfInodeStruct = Short.toUnsignedInt(buf.getShort(0x58));
		if ((buf.getInt(0x60) & 0x80) != 0)
			descriptorSize = Short.toUnsignedInt(buf.getShort(0xFE));
	}
}
