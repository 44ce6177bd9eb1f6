/*
 * Writes one payload partition as a raw image, named after the partition, inside the shared output
 * directory, which is created if needed. The counting stream is shared among volumes, so callers
 * must extract them in payload data order and pass last only for the final one, which closes the
 * stream. If the operations' extents do not cover the image contiguously from block 0, extraction
 * stops with an error log and leaves an empty image file.
 */
package com.belnerel.sdatextract;

import com.belnerel.payloadextract.OperationManager;
import com.belnerel.payloadextract.proto.UpdateMetadata.PartitionUpdate;
import com.melretor.extstream.ExtOutputStream;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.apache.commons.io.input.CountingInputStream;

public class PayloadVolume {

	private PartitionUpdate partitionUpdate;
	String volume;
	private CountingInputStream inputStream;
	private File tmpdir;

	public PayloadVolume(PartitionUpdate update, CountingInputStream inputStream) {
		this.partitionUpdate = update;
		this.volume = update.getPartitionName();
		this.inputStream = inputStream;
	}

	public void extract(boolean last) throws IOException {
		Log.info("Preparing output environment for " + volume);
		if (!Files.exists(Paths.get(Main.outputDir))) {
			Files.createDirectories(Paths.get(Main.outputDir));
		}
		File outFile = new File(Main.outputDir, volume + ".img");
		// Canonical paths are compared so that a partition name whose image path resolves outside
		// the output directory, e.g. one containing .., is rejected.
		if (!isInsideDir(new File(Main.outputDir), outFile)) {
			throw new IOException("Invalid partition name: " + volume);
		}
		OutputStream outputStream = new FileOutputStream(outFile);
		Log.info("Starting extraction of " + volume);
		OperationManager oman = new OperationManager(this.partitionUpdate);
		if (!oman.verifyExtents()) {
			Log.error("Operations do not span full image");
			outputStream.close();
			if (last)
				this.inputStream.close();
			return;
		}
		// Resets the counter read back by Log.getCount after the dump.
		Log.init();
		oman.dumpPartition(this.inputStream, outputStream);
		if (last)
			this.inputStream.close();
		if (outputStream instanceof ExtOutputStream) {
			Log.info("Building file tree structure of " + volume);
			outputStream.close();
			Log.info("Total extracted files: " + Log.getCount());
		} else {
			outputStream.close();
			Log.info("Total extracted images: 1");
		}
		Log.info("Extraction of " + volume + " completed");
	}

	public File getTmp() {
		return tmpdir;
	}

	private static boolean isInsideDir(File dir, File file) throws IOException {
		return file.getCanonicalFile().toPath().startsWith(dir.getCanonicalFile().toPath());
	}
}
