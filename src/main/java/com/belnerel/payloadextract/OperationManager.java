/*
 * Rebuilds one partition image from a payload's install operations. It reads each operation's data
 * from a shared forward-only stream, decompresses XZ or BZip2 data, and writes the result in
 * operation order. verifyExtents sets the block total that progress is measured against; if it is
 * not called first, that total stays 0. dumpPartition then walks the operations, and readData
 * skips ahead to each data offset and advances currentBlock by the operation's destination blocks.
 */
package com.belnerel.payloadextract;

import com.belnerel.payloadextract.proto.UpdateMetadata.Extent;
import com.belnerel.payloadextract.proto.UpdateMetadata.InstallOperation;
import com.belnerel.payloadextract.proto.UpdateMetadata.InstallOperation.Type;
import com.belnerel.payloadextract.proto.UpdateMetadata.PartitionUpdate;
import com.belnerel.sdatextract.Log;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.compress.compressors.bzip2.BZip2CompressorInputStream;
import org.apache.commons.compress.compressors.xz.XZCompressorInputStream;
import org.apache.commons.io.IOUtils;
import org.apache.commons.io.input.CountingInputStream;

public class OperationManager {
	/**
	 * Block size in bytes, used to size the zero-filled output of ZERO and DISCARD operations.
	 */
	private static final int BLOCK_SIZE = 4096;
	private PartitionUpdate partition;
	private CountingInputStream skippableStream;
	/**
	 * currentBlock counts the destination blocks of operations read so far and is never reset, so
	 * one instance serves a single dump.
	 */
	private long totalBlocks = 0, currentBlock = 0;

	public OperationManager(PartitionUpdate partition) {
		this.partition = partition;
	}

	public List<InstallOperation> getOperationList() {
		return partition.getOperationsList();
	}

	/**
	 * Succeeds only if every destination extent begins where the previous one ended, starting at
	 * block 0; e.g. extents (0,10),(10,5) give a total of 15, while (0,10),(12,5) fail.
	 * totalBlocks is set only on success.
	 */
	public boolean verifyExtents() {
		long block = 0;
		for (InstallOperation op : getOperationList()) {
			List<Extent> exts = op.getDstExtentsList();
			for (Extent ext : exts) {
				if (ext.getStartBlock() != block) {
					return false;
				}
				block += ext.getNumBlocks();
			}
		}
		totalBlocks = block;
		return true;
	}

	/**
	 * The stream is kept so readData can skip within it, and its byte count must be relative to
	 * the start of the data blob.
	 */
	public void dumpPartition(CountingInputStream inputStream, OutputStream outputStream) throws IOException {
		skippableStream = inputStream;
		for (InstallOperation op : getOperationList()) {
			long firstBlock = currentBlock;
			byte[] data = readData(op);
			outputStream.write(data);
			// ZERO and DISCARD operations carry no data: their blocks are written as zeros
			if (op.getType() == Type.ZERO || op.getType() == Type.DISCARD)
				com.melretor.extstream.Utility.writeEmpty(outputStream, (currentBlock - firstBlock) * BLOCK_SIZE);
		}
		Log.progress(100);
		Log.debug("Total written blocks: " + totalBlocks);
	}

	private byte[] readData(InstallOperation op) throws IOException {
		long dataOff = Utility.uintToLong(op.getDataOffset());
		// The distance is measured against the bytes this stream has consumed since the data blob
		// began, so operations must come in increasing data offset order. Operations without data
		// have no offset and skip nothing.
		long toSkip = op.hasDataOffset() ? dataOff - skippableStream.getByteCount() : 0;
		Log.debug("Current offset: " + skippableStream.getByteCount());
		Log.debug("Initial data offset: " + dataOff);
		Log.debug("To skip bytes: " + toSkip);

		skippableStream.skip(toSkip);
		// For an operation without data the protobuf length defaults to 0, so the buffer is empty.
		byte[] buffer = new byte[op.getDataLength()];
		if (!Utility.readExactly(skippableStream, buffer)) {
			throw new IOException("Cannot read enough data from payload");
		}
		Log.debug(Utility.bytesToHex(Arrays.copyOfRange(buffer, 0, 10)));
		// totalBlocks stays 0 when verifyExtents was not called
		int prog = totalBlocks == 0 ? 0 : (int) (100 * currentBlock / totalBlocks);
		Log.debug("Current block: " + currentBlock + "/" + totalBlocks);
		Log.progress(prog);
		// Blocks are advanced after the progress report, so the percentage reflects operations
		// finished before this one; e.g. with 200 total blocks and 50 done, 25 is reported.
		for (Extent e : op.getDstExtentsList()) {
			currentBlock += e.getNumBlocks();
		}
		return dataDecompress(buffer, op.getType());
	}

	/**
	 * Only REPLACE_XZ and REPLACE_BZ are decompressed; every other type returns the raw bytes
	 * unchanged.
	 */
	private byte[] dataDecompress(byte[] data, Type ctype) throws IOException {
		ByteArrayInputStream inputStream = new ByteArrayInputStream(data);
		if (ctype.equals(Type.REPLACE_XZ)) {
			return readAllStream(new XZCompressorInputStream(inputStream));
		} else if (ctype.equals(Type.REPLACE_BZ)) {
			return readAllStream(new BZip2CompressorInputStream(inputStream));
		} else {
			return data;
		}
	}

	private byte[] readAllStream(InputStream stream) throws IOException {
		return IOUtils.toByteArray(stream);
	}
}
