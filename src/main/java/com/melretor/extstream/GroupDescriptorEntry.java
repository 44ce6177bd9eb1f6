package com.melretor.extstream;

import java.nio.ByteBuffer;

/**
 * One group descriptor; a 64-byte one adds the high halves of its fields.
 */
public class GroupDescriptorEntry {
	public long startingBlockAddressInodeTable;
	public int numUnallocatedInodesInGroup;

	public GroupDescriptorEntry(ByteBuffer buf, int offset, boolean is64bit) {
		startingBlockAddressInodeTable = Integer.toUnsignedLong(buf.getInt(offset + 0x08));
		numUnallocatedInodesInGroup = Short.toUnsignedInt(buf.getShort(offset + 0x0E));
		if (is64bit) {
			startingBlockAddressInodeTable += Integer.toUnsignedLong(buf.getInt(offset + 0x28)) << 32;
			numUnallocatedInodesInGroup += Short.toUnsignedInt(buf.getShort(offset + 0x2E)) << 16;
		}
	}
}
