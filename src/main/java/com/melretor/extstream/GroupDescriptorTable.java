/*
 * Parses the raw group descriptor table into one entry per block group, read little-endian at a
 * stride of superBlock.descriptorSize.
 */
package com.melretor.extstream;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

/**
 * The group descriptors that follow the superblock, one per block group.
 */
public class GroupDescriptorTable {
	public List<GroupDescriptorEntry> entries = new ArrayList<GroupDescriptorEntry>();

	public GroupDescriptorTable(SuperBlock superBlock, byte[] data, int groups) {
		ByteBuffer buf = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
		// Descriptors of 64 bytes or more carry high halves; e.g. with 64-byte descriptors, entry
		// 3 starts at byte 192.
		for (int i = 0; i < groups; i++)
			entries.add(new GroupDescriptorEntry(buf, i * superBlock.descriptorSize, superBlock.descriptorSize >= 64));
	}
}
