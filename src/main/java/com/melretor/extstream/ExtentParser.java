/*
 * Decodes one extent tree node from a byte buffer. The node has a 12-byte header whose magic must
 * equal 0xF30A, followed by 12-byte entries. parse checks the header through setHeader, then reads
 * each entry as an index Node when depth is nonzero, or as a Leaf otherwise. Entries are appended
 * to lists kept across calls. getLeaves returns the leaves sorted by logical block, and
 * getFirstBlock needs at least one leaf.
 */
package com.melretor.extstream;

import java.nio.ByteBuffer;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;

public class ExtentParser {
	
	short h_magic, h_entries, h_max, h_depth; int h_gen; 
	
	LinkedList<Node> nodes = new LinkedList<Node>();
	LinkedList<Leaf> leaves = new LinkedList<Leaf>();
	
	public short getNum() {
		return h_entries;
	}
	
	public boolean isIndex() {
		return h_depth != 0;
	}
	
	public boolean setHeader(short mag, short entries, short max, short depth, int gen) { 
		// The fields are assigned before the magic check, so they hold the buffer's values even
		// when false is returned.
		h_magic = mag; h_entries = entries; h_max = max; h_depth = depth; h_gen = gen;
		if(h_magic != (short) 0xF30A) 
			return false;
		
		return true;
	}
	
	/**
	 * Reads the header at the start of buf and, when it is valid, its entries; false otherwise.
	 */
	public boolean parse(ByteBuffer buf) {
		// parse node header block and first layer of extents
		boolean valid = setHeader(buf.getShort(0), buf.getShort(2), buf.getShort(4), buf.getShort(6), buf.getInt(8));
		if (valid) {
			for (int i = 0; i < getNum(); i++) {
				// Entry i starts just past the header, e.g. i = 2 gives 12 + 24 = 36. Reads use
				// absolute offsets, so the buffer's position is ignored.
				int inn = 12 + (i * 12);
				if (isIndex())
					add(buf.getInt(inn), buf.getInt(inn + 4), buf.getShort(inn + 8));
				else
					add(buf.getInt(inn), buf.getShort(inn + 4), buf.getShort(inn + 6), buf.getInt(inn + 8));
			}
		}
		return valid;
	}

	private void printHeader() {
		Utility.printDivider();
		System.out.println("EXTENT HEADER\n");
		System.out.println("Magic:\t\t"+ h_magic);
		System.out.println("Entries:\t"+ h_entries);
		System.out.println("Max:\t\t"+ h_max);
		System.out.println("Depth:\t\t"+ h_depth);
		System.out.println("Gen:\t\t"+ h_gen);
		Utility.printDivider();
	}
	
	private void printLeaf(Leaf l) {
		Utility.printDivider();
		System.out.println("LEAF\n");
		System.out.println("Block:\t\t"+ l.block);
		System.out.println("Length:\t\t"+ l.len);
		System.out.println("Height:\t\t"+ l.ptrhigh);
		System.out.println("Low:\t\t"+ l.ptrlow);
		Utility.printDivider();
	}
	
	private void printNode(Node l) {
		Utility.printDivider();
		System.out.println("NODE\n");
		System.out.println("Block:\t\t"+ l.block);
		System.out.println("Low:\t\t"+ l.leaflow);
		System.out.println("Height:\t\t"+ l.leafhigh);
		Utility.printDivider();
	}
	
	public void add(int b, int low, short high) {
		nodes.add(new Node(b, low, high));
	}
	
	public void add(int b, short len, short h, int l) {
		leaves.add(new Leaf(b, len, h, l));
	}
	
	public class Node {
		public int block, leaflow;
		public short leafhigh;

		public Node(int b, int l, short h) {
			this.block = b; this.leaflow = l; this.leafhigh = h;
		}
		public long getFirstBlock() {
			// Joins the 16-bit high part above the unsigned 32-bit low part, e.g. high 1 and low 5
			// give 4294967301.
			return Integer.toUnsignedLong(this.leaflow) + this.leafhigh * 0x100000000L;
		}

	}
	
	public class Leaf {
		public int block, ptrlow;
		public short ptrhigh;
		public int len;
		public Leaf(int b, short len, short h, int l) {
			// The length is unsigned: up to 32768 blocks, and above that an uninitialized extent of len - 32768
			int raw = Short.toUnsignedInt(len);
			// For example, raw 32769 stores len 1, while raw 32768 stays 32768.
			this.block = b; this.len = raw > 32768 ? raw - 32768 : raw; this.ptrhigh = h; this.ptrlow = l;
		}
		public long getFirstBlock() {
			return Integer.toUnsignedLong(this.ptrlow) + this.ptrhigh * 0x100000000L;
		}
	}
	
	// returns: first block of the first leaf
	public long getFirstBlock() {
		// Throws IndexOutOfBoundsException when no leaf has been added.
		return leaves.get(0).getFirstBlock();
	}
	
	// sort leaves
	private void sortLeaves() {
		leaves.sort(new CompareLeaves());
	}
	
	private class CompareLeaves implements Comparator<Leaf> {
		@Override
		public int compare(Leaf o1, Leaf o2) {
			// Orders leaves by ascending logical block number.
			return o1.block - o2.block;
		}
	}

	public List<Leaf> getLeaves() {
		// Sorts the stored list in place and returns that same list, not a copy.
		sortLeaves();
		return leaves;
	}
	
	public List<Node> getNodes() {
		return nodes;
	}
}
