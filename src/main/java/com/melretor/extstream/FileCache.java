/*
 * Gathers one inode's data blocks into pieces keyed by block index and turns them into a path
 * entry once all expected nodes and leaves are accounted for. addNodes and addLeaves raise the
 * counters, removeNode and complete lower them, and a piece must be allocated before blocks are
 * written into it. When both counters reach zero or below, a directory's pieces go to a PathEntry
 * in key order. A regular file above inode 11 is written to the temp directory.
 */
package com.melretor.extstream;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

public class FileCache {
	
	private HashMap<Integer, BlockArray> cacheMap = new HashMap<Integer, BlockArray>();
	private int inodeNum, nodesToWait, leavesToWait, lowSize;
	private boolean isDir;
	private long totalBlocks = 0;
	private PropsContainer props;
	
	public FileCache(int nodesToWait, int leavesToWait, int inodeNum, boolean isDir, int lowSize, PropsContainer props) throws IOException {
		props.debug("New fileCache for inode " + inodeNum + " with initial " + nodesToWait + " nodes and " + leavesToWait + " leaves");
		this.nodesToWait = nodesToWait;
		this.leavesToWait = leavesToWait;
		this.inodeNum = inodeNum;
		this.isDir = isDir;
		this.lowSize = lowSize;
		this.props = props;
		// With nothing to wait for, complete runs at once, so an empty file is created immediately
		// and leavesToWait ends at -1.
		if(leavesToWait == 0 && nodesToWait == 0) {
			try {
				complete();
			} catch (IOException e) {
				props.debug("Empty file creation exception");
				throw e;
			}
		}
	}
	
	public void addNodes(int nodes) {
		props.debug("Adding " + nodes + " nodes to inode " + inodeNum);
		nodesToWait += nodes;
	}
	
	public void removeNode() {
		nodesToWait -= 1;
	}
	
	public void allocatePiece(int piece, int size) {
		cacheMap.put(piece, new BlockArray(size));
	}
	
	public int getInodeNum() {
		return inodeNum;
	}
	
	public void writeLeaf(byte[] data, int piece, int offset) {
		BlockArray arr = cacheMap.get(piece);
		// A piece of size 4 with 1024-byte blocks takes offsets 0 to 3; offset 4 would need 5120
		// bytes, so it is dropped with a warning and not counted.
		if(arr == null || !arr.fits(offset)) {
			props.warn("Block outside of allocated piece " + piece + " for inode " + inodeNum + ": " + offset);
			return;
		}
		arr.write(data, offset);
		totalBlocks += 1;
	}
	
	public void addLeaves(int howmany) {
		props.debug("Adding " + howmany + " leaves to inode " + inodeNum);
		leavesToWait += howmany;
	}
	
	private class BlockArray {
		private byte[] data;
		public BlockArray(int size) {
			data = new byte[size * props.superBlock.blockSize];
		}
		public boolean fits(int offset) {
			long bs = props.superBlock.blockSize;
			return offset >= 0 && ((long) offset + 1) * bs <= data.length;
		}
		public void write(byte[] block, int offset) {
			// Exactly one block size is copied, so block must hold at least that many bytes.
			System.arraycopy(block, 0, data, offset * props.superBlock.blockSize, props.superBlock.blockSize);
		}
		public byte[] read() {
			return data;
		}
	}
	
	public void complete() throws IOException {
		leavesToWait--;
		props.debug("Data leaf written for inode " + inodeNum + ", remaining: LN->" + leavesToWait + ", NN->" + nodesToWait + ", TOTAL BLOCKS WRITTEN: " + totalBlocks);
		if(leavesToWait <= 0 && nodesToWait <= 0) {
			props.debug("File blocks complete: " + inodeNum);
			if(isDir) {
				// A directory with no pieces stops here without adding a path entry.
				if(cacheMap.size() == 0) {
					return;
				}
				byte[][] dataPieces = new byte[cacheMap.size()][];
				int i = 0;
				// The HashMap has no order; copying into a TreeMap walks the pieces in ascending
				// key order.
				TreeMap<Integer, BlockArray> map = new TreeMap<Integer, BlockArray>(cacheMap);
		        for (Map.Entry<Integer, BlockArray> entry : map.entrySet()) {
					dataPieces[i] = entry.getValue().read();
					i++;
				}
		        map = null;
				PathEntry p = new PathEntry(inodeNum, dataPieces, Math.toIntExact(totalBlocks), props);
				props.add(p);
			} else if(inodeNum > 11){
				File output = new File(props.getTmp(), props.prefix + inodeNum);
				if(cacheMap.size() != 0) {
					TreeMap<Integer, BlockArray> map = new TreeMap<Integer, BlockArray>(cacheMap);
					int lastIndex = map.lastKey();
					// Complete
					try (OutputStream o = new BufferedOutputStream(new FileOutputStream(output))) {
						long totalWritten = 0;
						for (Map.Entry<Integer, BlockArray> entry : map.entrySet()) {
							byte[] dptr = entry.getValue().read();
							// Key 3 with 1024-byte blocks starts at byte 3072, and any gap since
							// the previous piece is first filled with zeros.
							long startPosition = ((long) entry.getKey()) * props.superBlock.blockSize;
							if(startPosition >= totalWritten) {
								Utility.writeEmpty(o, startPosition - totalWritten);
								totalWritten = startPosition;
							}
							
							// Only the last piece is sized against lowSize; when toW is smaller
							// than the piece, only toW bytes of it are written.
							if(entry.getKey() != lastIndex) 
								o.write(dptr);
							else {
								int toW = Utility.calculateToWrite(totalWritten, lowSize);
								int finalPad = toW - dptr.length;
								props.debug("Inode " + inodeNum + ", totalW: " + totalWritten + ", lowBytes: " + lowSize + ", datalen: " + dptr.length + ", suggested: " + toW);
								o.write(dptr, 0, finalPad < 0 ? toW : dptr.length);
								Utility.writeEmpty(o, finalPad);
							}
							totalWritten += dptr.length;
						}
					} catch (IOException e) {
						// With ignoreio set, the error becomes a warning and the path entry below
						// is still added.
						if(!props.ignoreio)
							throw e;
						else
							props.warn("File " + props.prefix + inodeNum + " IOException: " + e.getMessage());
					}
				} else {
					try {
						Files.createFile(output.toPath());
					} catch (IOException e) {
						if(!props.ignoreio)
							throw e;
						else
							props.warn("File " + props.prefix + inodeNum + " IOException: " + e.getMessage());
					}
				}
				// The piece data is released here, so no block may be written after the file is
				// complete.
				cacheMap = null;
				props.add(new PathEntry(inodeNum, props));
			}
		}
	}

}
