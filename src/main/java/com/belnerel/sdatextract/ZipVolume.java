/*
 * Finds and extracts the disk images inside a ROM zip. findVolumes must run first: it scans the
 * zip entries and pairs each transfer list with a .new.dat.br or .new.dat entry. For each
 * payload.bin, it parses the header and queues one PayloadVolume per wanted partition, all reading
 * the same forward-only stream. extractImgs then streams each dat volume into an ExtOutputStream,
 * which rebuilds its file tree, and extracts the payload partitions in list order. It counts only
 * the volumes that finish without an IOException.
 */
package com.belnerel.sdatextract;

import com.belnerel.payloadextract.PartitionManager;
import com.belnerel.payloadextract.PayloadParser;
import com.belnerel.payloadextract.proto.UpdateMetadata.PartitionUpdate;
import com.melretor.extstream.ExtOutputStream;
import com.melretor.extstream.Utility;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.commons.compress.compressors.brotli.BrotliCompressorInputStream;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.io.input.CountingInputStream;

/**
 * The volumes of a ROM zip: sparse-dat volumes (NAME.transfer.list with NAME.new.dat.br or
 * NAME.new.dat) and the partitions of a payload.bin.
 */
public class ZipVolume {

	public static final String[] DEFAULT_VOLUMES = new String[] { "system", "vendor" };
	/**
	 * Transfer-list ranges count in blocks of this size, so block n starts at byte n * 4096.
	 */
	private static final int BLOCK_SIZE = 4096;
	private ZipFile zipFile;
	private List<DatVolume> datVolumes = new ArrayList<DatVolume>();
	private List<PayloadVolume> payloadVolumes = new ArrayList<PayloadVolume>();
	/**
	 * Counts the volumes whose extraction returned normally, so it can end up lower than
	 * getVolumesSize.
	 */
	private int extracted = 0;

	public ZipVolume(String fileName) throws IOException {
		zipFile = new ZipFile(fileName);
	}

	/**
	 * Collects the volumes named, or every volume when names is null.
	 */
	public void findVolumes(String[] names) throws IOException {
		// When names is null, wanted is null and every volume passes the filter below.
		List<String> wanted = names == null ? null : Arrays.asList(names);
		Enumeration<? extends ZipEntry> entries = zipFile.entries();
		while (entries.hasMoreElements()) {
			ZipEntry entry = entries.nextElement();
			String name = entry.getName();
			if (name.endsWith(".transfer.list")) {
				// For a/b/system.transfer.list, base is a/b/system and the volume is system; its
				// data must sit beside it under the same base.
				String base = name.substring(0, name.length() - ".transfer.list".length());
				String volume = FilenameUtils.getName(base);
				// The Brotli entry wins; .new.dat is tried only when no .br entry exists, and a
				// transfer list with neither is skipped.
				ZipEntry data = zipFile.getEntry(base + ".new.dat.br");
				if (data == null)
					data = zipFile.getEntry(base + ".new.dat");
				if (data != null && (wanted == null || wanted.contains(volume))) {
					Log.info("Found volume " + volume + " in " + data.getName());
					datVolumes.add(new DatVolume(volume, entry, data));
				}
			} else if (FilenameUtils.getName(name).equals("payload.bin")) {
				// Counting makes it possible to set the byte position to zero once the header has
				// been read.
				CountingInputStream stream = new CountingInputStream(zipFile.getInputStream(entry));
				PayloadParser parser = new PayloadParser();
				if (!parser.parseAll(stream))
					throw new IOException("Wrong magic in " + name);
				// Data offsets count from the data blob that follows the header
				stream.resetByteCount();
				PartitionManager pman = new PartitionManager(parser.getDeltaArchiveManifest());
				Log.info("Found volumes in " + name + ": " + pman.readPartitionsNames());
				// Manifest order, since the stream only goes forward
				for (PartitionUpdate update : pman.getPartitionList()) {
					// Every wanted partition reads this one stream, so they must be extracted in
					// the order they are added here.
					if (wanted == null || wanted.contains(update.getPartitionName()))
						payloadVolumes.add(new PayloadVolume(update, stream));
				}
			}
		}
	}

	public int getVolumesSize() {
		return datVolumes.size() + payloadVolumes.size();
	}

	/**
	 * Dat volumes go first, then payload partitions; a failure is logged and the loop moves on to
	 * the next volume.
	 */
	public void extractImgs() {
		for (DatVolume volume : datVolumes) {
			try {
				volume.extract();
				extracted++;
			} catch (IOException e) {
				Log.error("Extraction of " + volume.name + " failed: " + e.getMessage());
			}
		}
		for (int i = 0; i < payloadVolumes.size(); i++) {
			PayloadVolume volume = payloadVolumes.get(i);
			try {
				// True only for the last entry of payloadVolumes, across every payload.bin found.
				volume.extract(i == payloadVolumes.size() - 1);
				extracted++;
			} catch (IOException e) {
				Log.error("Extraction of " + volume.volume + " failed: " + e.getMessage());
			}
		}
	}

	public int getExtracted() {
		return extracted;
	}

	private class DatVolume {
		String name;
		private ZipEntry transferList, data;
		/** Block ranges of the new commands, start included and end excluded, in command order */
		private List<long[]> ranges = new ArrayList<long[]>();
		/**
		 * totalBlocks is the image size from the header; newBlocks sums the new ranges and is the
		 * base for the progress percentage.
		 */
		private long totalBlocks, newBlocks;

		DatVolume(String name, ZipEntry transferList, ZipEntry data) {
			this.name = name;
			this.transferList = transferList;
			this.data = data;
		}

		/**
		 * A version line, a total-blocks line, two more header lines from version 2 on, then
		 * commands; a range set is a count and then start,end pairs.
		 */
		private void readTransferList() throws IOException {
			List<String> lines = IOUtils.readLines(zipFile.getInputStream(transferList), StandardCharsets.US_ASCII);
			int version = Integer.parseInt(lines.get(0).trim());
			totalBlocks = Long.parseLong(lines.get(1).trim());
			// Version 1 commands start on the third line; from version 2 on, two more header lines
			// are skipped.
			for (String line : lines.subList(version >= 2 ? 4 : 2, lines.size())) {
				String[] command = line.trim().split(" ");
				// Only new commands take bytes from the data; other commands such as erase are
				// skipped.
				if (!command[0].equals("new"))
					continue;
				String[] set = command[1].split(",");
				// set[0] is the count of numbers, so pairs start at index 1; e.g. 4,0,3,10,12
				// gives [0,3) and [10,12), adding 5 blocks.
				for (int i = 1; i + 1 < set.length; i += 2) {
					long[] range = new long[] { Long.parseLong(set[i]), Long.parseLong(set[i + 1]) };
					ranges.add(range);
					newBlocks += range[1] - range[0];
				}
			}
		}

		/**
		 * Streams the image block by block: new ranges from the data, zeros between them, and a
		 * range behind what was written through seek.
		 */
		void extract() throws IOException {
			Log.info("Preparing output environment for " + name);
			readTransferList();
			ExtOutputStream outputStream = new ExtOutputStream(Main.outputDir, name, Main.force, Main.ignoreio);
			// Each placed path is shown and counted by Log.add, which feeds the total reported at
			// the end.
			outputStream.setTreeBuildCallback(path -> {
				Log.slide(path.toString());
				Log.add();
			});
			outputStream.setInfoCallback(Log::info);
			outputStream.setWarnCallback(Log::warn);
			if (Log.getLevel() > 4)
				outputStream.setDebugCallback(Log::debug);
			Log.info("Starting extraction of " + name);
			Log.init();
			// The data holds the new ranges back to back, in command order, Brotli-decoded when
			// the entry ends in .br.
			InputStream input = new BufferedInputStream(zipFile.getInputStream(data));
			if (data.getName().endsWith(".br"))
				input = new BrotliCompressorInputStream(input);
			// written is the block where in-order output ends; done counts copied new blocks for
			// progress, e.g. 250 of 1000 gives 25.
			long written = 0, done = 0;
			for (long[] range : ranges) {
				Log.progress((int) (100 * done / newBlocks));
				// With written at 10, a range [2,4) seeks to byte 8192, copies two blocks and
				// seeks back to byte 40960; a range [12,15) first writes zeros for blocks 10 and
				// 11.
				boolean behind = range[0] < written;
				if (behind)
					outputStream.seek(range[0] * BLOCK_SIZE);
				else
					Utility.writeEmpty(outputStream, (range[0] - written) * BLOCK_SIZE);
				long length = (range[1] - range[0]) * BLOCK_SIZE;
				// copyLarge returns fewer bytes only when the data ends, which fails this volume.
				if (IOUtils.copyLarge(input, outputStream, 0, length) != length)
					throw new IOException(data.getName() + " ends before its ranges");
				if (behind)
					outputStream.seek(written * BLOCK_SIZE);
				else
					written = range[1];
				done += range[1] - range[0];
			}
			// Zeros pad the output up to totalBlocks; nothing is written when written already
			// reaches it.
			Utility.writeEmpty(outputStream, (totalBlocks - written) * BLOCK_SIZE);
			input.close();
			Log.progress(100);
			Log.info("Building file tree structure of " + name);
			// Closing builds the file tree, so it must follow all data and the padding.
			outputStream.close();
			Log.info("Total extracted files: " + Log.getCount());
			Log.info("Extraction of " + name + " completed");
		}
	}
}
