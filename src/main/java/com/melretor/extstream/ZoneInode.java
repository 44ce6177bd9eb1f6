package com.melretor.extstream;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

/**
 * Class that handles inode zones
 */

public class ZoneInode implements Zone
{
	
	long start;
	int len;
	Runnable init;
	RunnableWithArg end;
	byte[] buffer;
	int inodesize;
	int inodenum;
	short off = 0;
	int totalInodes;
	BlockManager manager;
	
	PropsContainer props;
	
	/**
	 * Constructor (self explaining)
	 * @param start			Start (in blocks)
	 * @param len			Size (in blocks)
	 * @param init			Runnable stored for this zone
	 * @param end			RunnableWithArg stored for this zone
	 * @param totalInodes	Total number of inodes in this FS
	 * @param manager		Instance of the Block Manager
	 */
	public ZoneInode(long start, int len, Runnable init, RunnableWithArg end, int totalInodes, BlockManager manager) {
		this.start = start;
		this.len = len;
		this.init = init;
		this.end = end;
		this.totalInodes = totalInodes;
		this.manager = manager;
		props = manager.props;
		if(props == null) {
			System.err.println("PROPS NULL");
			System.exit(0);
		}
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
		return len;
	}

	/**
	 * Initializes this zone (before reading)
	 */
	public void init() {
		// These values are read at init rather than in the constructor, so props must already hold
		// the superblock and the current inode number by then.
		inodesize = props.superBlock.sizeOfInodeStruct;
		inodenum = props.inodenum;
	}
	
	/**
	 * Writes the block of data into this zone
	 * @param b 			Block to be written
	 * @return 				True if successfully written, false otherwise
	 */
	public boolean writeBlock(byte[] b) throws IOException {
		// A size of zero would stop the loop below from ever advancing.
		if(inodesize <= 0) {
			throw new IOException("Invalid inode size: "+inodesize);
		}
		// This splits the block into inode-sized records, so a 4096-byte block with 256-byte
		// inodes gives 16 inodes. If the block length is not a multiple of the size, copyOfRange
		// pads the last record with zeros.
		for(int i = 0; i < b.length; i += inodesize) {
			buffer = Arrays.copyOfRange(b, i, i+inodesize);
			writeInode();
		}
		return true;
	}
	
	/**
	 * Creates and handles inodes
	 * @throws IOException 	In case IO goes wrong while writting
	 */
	private void writeInode() throws IOException {
		props.debug("New inode #"+inodenum);
		Inode i = new Inode(buffer, inodenum);
		if(i.isBroken) {
			// A broken file inode still gets a path entry. A broken directory inode is dropped.
			if(i.isFile) props.add(new PathEntry(inodenum, props, true));
		} else {
			if(i.isDirectory || i.isFile) {
				props.debug((i.isDirectory ? "Directory" : "File")+" inode: ");
				if(i.isLeaf) { // Case of data leaves (normal)
					List<ExtentParser.Leaf> leaves = i.getLeaves();
					int leafnum = leaves.size();
					
					// Here the cache expects leafnum pieces and no nodes. The node branch below
					// expects the reverse.
					FileCache cache = new FileCache(0, leafnum, inodenum, i.isDirectory, i.lowSizeInBytes, props);
					
					for(int j = 0; j < leafnum; j++) {
						ExtentParser.Leaf n = leaves.get(j);
						manager.addZone(new ZoneLeaf(n.getFirstBlock(), n.len, n.block, cache));
					}
				} else { // Case of indirect tree-like nodes
					List<ExtentParser.Node> nodes = i.getNodes();
					int nodenum = nodes.size();
					FileCache cache = new FileCache(nodenum, 0, inodenum, i.isDirectory, i.lowSizeInBytes, props);
					
					for(int j = 0; j < nodenum; j++) {
						ExtentParser.Node n = nodes.get(j);
						manager.addZone(new ZoneNode(n.getFirstBlock(), n.block, cache, manager, props));
					}
				}
			}
		}
		// Both counters advance for every record, even skipped or broken ones, so inode numbers
		// stay tied to their position in the table.
		props.inodenum++;
		inodenum++;
	}
	
	/**
	 * Closes this zone
	 */
	public void close() {
		
	}
	
	public String info() {
		return "Inodezone ("+start+"-"+len+")";
	}
}
