/*
 * Routes incoming blocks either into zones of interest or into a cache, so a zone learned about
 * later can still be filled from the cache. The superblock is read from the last 1024 bytes of the
 * first chunk and yields a one-block zone just after the start of block group zero. That zone's
 * callback parses the group descriptor table and adds one inode zone per descriptor. Zones wait in
 * zoneList ordered by start block, length counts blocks still owed to the open zone, and canSkip
 * is false while a zone is open.
 */
package com.melretor.extstream;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Comparator;
import java.util.TreeSet;

public class BlockManager {
	private boolean isVoid = false;
	private long length = 0, nextImportantBlock = -1;
	private Zone nextImportantZone;
	private Zone currentZone;
	public boolean canSkip = true;
	public TreeSet<Zone> zoneList = new TreeSet<Zone>(new ZoneCompare());
	
	private static class Block {
		private byte[] data;
		public Block(byte[] data) {
			this.data = data;
		}
		public byte[] getData() {
			return data;
		}
	}
	
	// Container for essential data
	protected PropsContainer props;
	public void setProps(PropsContainer props) {
		this.props = props;
	}
	public int parseSuperBlock(byte[] data) throws IOException {
		data = Arrays.copyOfRange(data, data.length - 1024, data.length);
		if(data != null && data.length == 1024) {
			SuperBlock su = new SuperBlock(data);
			props.setSuperBlock(su);
			addTableZone();
			return su.blockSize;
		} else 
			throw new IOException("Failed to get superblock data");
	}
	
	
	private GroupDescriptorTable gdtmain;
	
	private BlockCache blockCache = new BlockCache();
	private long cleanMemoryDistance = 150000, currentBlock = 0, nextCleanMemoryBlock = cleanMemoryDistance;
	
	/**
	 * Returns -2 when the last zone has just closed, nextImportantBlock when the block was only
	 * cached, and -1 otherwise, including every call once the manager is void.
	 */
	public long sendBlock(byte[] data, long blocknum) throws IOException {
		if(isVoid) 
			return -1;
		
		
		currentBlock = blocknum;
		if(blocknum > nextCleanMemoryBlock) {
			System.gc();
			nextCleanMemoryBlock += cleanMemoryDistance;
		}
		
		
		if(length > 0) {
			// A zone that refuses a block is closed at once: forcing length to 1 makes the
			// decrement below reach 0.
			if(!currentZone.writeBlock(data)) {
				length = 1;
			}
			
			length--;
			
			return checkLength();
		}
		
		if(blocknum == nextImportantBlock) {
			props.debug("Entering zone: " + nextImportantBlock);
			canSkip = false;
			nextImportantBlock = -1;
			// The first block is written right here, so a 3-block zone starts with length 2, and
			// the next two blocks bring it to 0 and close it.
			length = nextImportantZone.getLength() - 1;
			
			currentZone = nextImportantZone;
			currentZone.init();
			currentZone.writeBlock(data);
			
			return checkLength();
		}
		else if(blocknum > nextImportantBlock && nextImportantBlock > 0) {
			// The stream has passed the next zone's start without entering it, so that zone is
			// dropped and the same block is tried against the following one; with none left the
			// manager goes void.
			zoneList.remove(nextImportantZone);
			if(zoneList.size() == 0) {
				isVoid = true;
				return -1;
			}
			
			nextImportantZone = zoneList.first();
			nextImportantBlock = nextImportantZone.getStart();
			length = 0;
			return sendBlock(data, blocknum);
		}
		
		// While no zone is known, nextImportantBlock is -1, so every block lands here; inode zones
		// only appear after the group table is parsed.
		saveInCache(blocknum, data);
		return nextImportantBlock;
	}
	
	public long checkLength() throws IOException {
		// Closing removes the zone and moves on to the next by start block.
		if(length == 0) {
			canSkip = true;
			props.debug("Closing zone: " + currentZone.getStart());
			currentZone.close();
			zoneList.remove(currentZone);
			if(zoneList.size() == 0) {
				return -2;
			}
			
			nextImportantZone = zoneList.first();
			nextImportantBlock = nextImportantZone.getStart();
		}
		return -1;
	}
	
	public void addZone(Zone z) throws IOException {
		long firstBlock = z.getStart();
		// The zone starts behind the current block, so its blocks come out of the cache (which
		// removes them) and are written at once; a block no longer cached becomes a zero-filled
		// block.
		if(currentBlock > firstBlock) {
			z.init();
			props.debug("Obtaining cached " + z.getLength() + " blocks of data from block " + firstBlock);
			for(int i = 0; i < z.getLength(); i++) {
				byte[] data = getCacheBlock(firstBlock + i);
				if(data == null) {
					props.warn("Missing cached data in previous block: " + firstBlock);
					data = new byte[props.superBlock.blockSize];
				}
				z.writeBlock(data);
			}
			z.close();
		} else {
			props.debug("Adding zone: " + z.getStart() + "-" + z.getLength());
			zoneList.add(z);
			nextImportantZone = zoneList.first();
			nextImportantBlock = nextImportantZone.getStart();
			props.debug("Next block interesting: " + nextImportantBlock);
		}
	}
	
	private void saveInCache(long blocknum, byte[] data) {
		blockCache.saveInCache(data, blocknum);
	}
	protected byte[] getCacheBlock(long blocknum) {
		return blockCache.getFromCache(blocknum);
	}
	
	private void addTableZone() throws IOException {
		props.debug("SuperBlock parsed");
		Zone tableGroupZone = new ZoneGeneric(props.superBlock.blockGroupZeroStart + 1, 1, null, new RunnableWithArg() {
			@Override
			public void run(Object arg) {
				ByteBuffer buf = (ByteBuffer) arg;
				// The group count is rounded up: 100000 blocks at 32768 per group gives 3.05, so 4
				// groups.
				double groups = (double) props.superBlock.numOfBlocks / props.superBlock.blocksPerGroup;
				int numberOfBlockGroups = (int) Math.ceil(groups);
				
				gdtmain = new GroupDescriptorTable(props.superBlock, buf.array(), numberOfBlockGroups);
				
				props.debug("GroupTable parsed");
				try {
					addInodeZone();
				} catch (IOException e) {
					throw new RuntimeException("Failed to add TableGroup zone");
				}
				
			}
		}, props.superBlock.blockSize);
		addZone(tableGroupZone);
	}
	
	public void addInodeZone() throws IOException {
		for(GroupDescriptorEntry entry : gdtmain.entries) {
			// 8192 inodes of 256 bytes in 4096-byte blocks give 512 blocks; any remainder of the
			// integer division is dropped.
			int inodeZoneSize = (props.superBlock.inodesPerGroup * props.superBlock.sizeOfInodeStruct) / props.superBlock.blockSize;
			ZoneInode zone = new ZoneInode(entry.startingBlockAddressInodeTable, inodeZoneSize, null, null, entry.numUnallocatedInodesInGroup, this);
			props.debug("Adding Inode zone: (" + entry.startingBlockAddressInodeTable + "-" + inodeZoneSize + ")");
			addZone(zone);
		}
	}
	
	static class ZoneCompare implements Comparator<Zone> {
		
		@Override
		public int compare(Zone o1, Zone o2) {
			// Ordering is by start block only, so the TreeSet treats two zones with the same start
			// as one and keeps the first added.
			long diff = o1.getStart() - o2.getStart();
			return (diff > 0 ? 1 : (diff == 0 ? 0 : -1));
		}
	}
}
