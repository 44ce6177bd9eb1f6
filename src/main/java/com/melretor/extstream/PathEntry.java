package com.melretor.extstream;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * An inode that the tree is rebuilt from: a regular file whose bytes wait in the tmp folder, a
 * broken file, or a directory with the names and inodes of its entries.
 */
public class PathEntry {
	int inode;
	boolean isDirectory, isBroken;
	Map<String, Integer> children = new LinkedHashMap<String, Integer>();
	private PropsContainer props;

	public PathEntry(int inode, PropsContainer props) {
		this(inode, props, false);
	}

	public PathEntry(int inode, PropsContainer props, boolean broken) {
		this.inode = inode;
		this.props = props;
		this.isBroken = broken;
	}

	/**
	 * A directory; each piece holds ext4 directory entries: inode, rec_len, name_len, file_type,
	 * name. Entries with inode 0 (free space, checksum tails, htree nodes) name nothing.
	 */
	public PathEntry(int inode, byte[][] dataPieces, int totalBlocks, PropsContainer props) {
		this(inode, props);
		isDirectory = true;
		for (byte[] piece : dataPieces) {
			ByteBuffer buf = ByteBuffer.wrap(piece).order(ByteOrder.LITTLE_ENDIAN);
			int off = 0;
			while (off + 8 <= piece.length) {
				int child = buf.getInt(off), recLen = Short.toUnsignedInt(buf.getShort(off + 4));
				// A zero rec_len is a block that was never written
				if (recLen < 8)
					break;
				if (child != 0)
					children.put(new String(piece, off + 8, buf.get(off + 6) & 0xFF, StandardCharsets.UTF_8), child);
				off += recLen;
			}
		}
	}

	public File getTmpFile() {
		return new File(props.getTmp(), props.prefix + inode);
	}
}
