package com.melretor.extstream;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.List;

/**
 * One inode record: its type, the low 32 bits of its size and the extent tree held in i_block.
 */
public class Inode {
	public boolean isBroken, isFile, isDirectory, isLeaf;
	public int lowSizeInBytes;
	private ExtentParser extents = new ExtentParser();

	public Inode(byte[] data, int inodenum) {
		ByteBuffer buf = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
		int type = buf.getShort(0) & 0xF000;
		isFile = type == 0x8000;
		isDirectory = type == 0x4000;
		lowSizeInBytes = buf.getInt(0x04);
		// i_block: 60 bytes from 0x28, an extent header and up to four entries
		ByteBuffer iblock = ByteBuffer.wrap(data, 0x28, 60).slice().order(ByteOrder.LITTLE_ENDIAN);
		isBroken = !extents.parse(iblock) && (isFile || isDirectory);
		isLeaf = !extents.isIndex();
	}

	public List<ExtentParser.Leaf> getLeaves() {
		return extents.getLeaves();
	}

	public List<ExtentParser.Node> getNodes() {
		return extents.getNodes();
	}
}
