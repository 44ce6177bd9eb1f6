/*
 * Tests ZipVolume on zips built for each case: sparse-dat volumes, both plain and
 * Brotli-compressed, and a payload.bin with three partitions. The ext4 images are made once per
 * class with mkfs.ext4 and shared by all tests. Each test gets a fresh output folder, set into
 * Main.outputDir. Helpers turn an image into a transfer list and new.dat whose ranges rebuild it
 * exactly.
 */
package com.belnerel.sdatextract;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.belnerel.TestFiles;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ZipVolumeTest {
	@TempDir
	static Path dir;
	static Path tree;
	static byte[] system, vendor;
	Path out;

	@BeforeAll
	static void makeImages() throws Exception {
		tree = TestFiles.makeTree(dir.resolve("tree"));
		system = TestFiles.makeImage(tree, 4096, dir.resolve("system.img"));
		vendor = TestFiles.makeImage(tree.resolve("a"), 4096, dir.resolve("vendor.img"));
	}

	@BeforeEach
	void output() throws IOException {
		// A fresh folder per test keeps one test's output from colliding with another's.
		out = Files.createTempDirectory(dir, "out");
		Main.outputDir = out.toString();
	}

	/** Extracts the volumes named, or all, as Main.start does. */
	private int extract(Path zip, String[] names, int expected) throws IOException {
		ZipVolume zipVolume = new ZipVolume(zip.toString());
		zipVolume.findVolumes(names);
		// Checks how many volumes were found before extracting; the return value counts those that
		// finished.
		assertEquals(expected, zipVolume.getVolumesSize());
		zipVolume.extractImgs();
		return zipVolume.getExtracted();
	}

	/**
	 * Entries alternate between a name and its content, given as a String or a byte array.
	 */
	private Path zip(String name, Object... entries) throws IOException {
		Path zip = dir.resolve(name);
		try (ZipOutputStream z = new ZipOutputStream(Files.newOutputStream(zip))) {
			for (int i = 0; i < entries.length; i += 2) {
				z.putNextEntry(new ZipEntry((String) entries[i]));
				z.write(entries[i + 1] instanceof String ? ((String) entries[i + 1]).getBytes() : (byte[]) entries[i + 1]);
			}
		}
		return zip;
	}

	/**
	 * Each run of blocks that are not all zeros, cut in two, so that several new commands leave
	 * zero ranges between them.
	 */
	private static List<long[]> newRanges(byte[] image) {
		List<long[]> ranges = new ArrayList<long[]>();
		int blocks = image.length / TestFiles.BLOCK, start = -1;
		byte[] zero = new byte[TestFiles.BLOCK];
		// i runs one past the last block, so a non-zero run reaching the end of the image is
		// closed as well.
		for (int i = 0; i <= blocks; i++) {
			boolean empty = i == blocks || Arrays.equals(image, i * TestFiles.BLOCK, (i + 1) * TestFiles.BLOCK, zero, 0, zero.length);
			if (!empty && start < 0)
				start = i;
			if (empty && start >= 0) {
				// Rounds up: a run of blocks 4 to 6 (i = 7) gives middle 6 and ranges [4,6) and
				// [6,7); a one-block run [4,5) gives middle 5 and no second range.
				int middle = (start + i + 1) / 2;
				ranges.add(new long[] { start, middle });
				if (middle < i)
					ranges.add(new long[] { middle, i });
				start = -1;
			}
		}
		return ranges;
	}

	private static String transferList(byte[] image, int version) {
		StringBuilder list = new StringBuilder(version + "\n" + image.length / TestFiles.BLOCK + "\n");
		// From version 2 on, two header lines (here 0 and 0) are skipped by the reader, and the
		// erase command is ignored.
		if (version >= 2)
			list.append("0\n0\nerase 2,0," + image.length / TestFiles.BLOCK + "\n");
		for (long[] range : newRanges(image))
			list.append("new 2," + range[0] + "," + range[1] + "\n");
		return list.toString();
	}

	/**
	 * Concatenates the new ranges in the same order as transferList, as DatVolume expects to read
	 * them.
	 */
	private static byte[] newData(byte[] image) {
		ByteArrayOutputStream data = new ByteArrayOutputStream();
		for (long[] range : newRanges(image))
			data.write(image, (int) range[0] * TestFiles.BLOCK, (int) (range[1] - range[0]) * TestFiles.BLOCK);
		return data.toByteArray();
	}

	/**
	 * Both volumes are in the zip, but only system is asked for: one volume found, one extracted,
	 * and no vendor folder.
	 */
	@Test
	void extractsDatVolume() throws IOException {
		Path zip = zip("dat.zip", "system.transfer.list", transferList(system, 4), "system.new.dat", newData(system),
				"vendor.transfer.list", transferList(vendor, 4), "vendor.new.dat", newData(vendor));
		assertEquals(1, extract(zip, new String[] { "system" }, 1));
		TestFiles.assertSameTree(tree, out.resolve("system"));
		assertFalse(Files.exists(out.resolve("vendor")));
	}

	/**
	 * The brotli tool writes vendor.new.dat.br next to its input, and -f lets it overwrite; a
	 * version-1 list and no name filter are used here.
	 */
	@Test
	void extractsBrotliDatVolume() throws Exception {
		Path dat = Files.write(dir.resolve("vendor.new.dat"), newData(vendor));
		TestFiles.run("brotli", "-f", dat.toString());
		Path zip = zip("br.zip", "vendor.transfer.list", transferList(vendor, 1), "vendor.new.dat.br",
				Files.readAllBytes(dir.resolve("vendor.new.dat.br")));
		assertEquals(1, extract(zip, null, 1));
		TestFiles.assertSameTree(tree.resolve("a"), out.resolve("vendor"));
	}

	@Test
	void extractsPayloadPartitionsAsImages() throws IOException {
		// 20000 bytes padded to 10 blocks, so blocks 5 to 9 are zero, and makePayload gives them
		// to the ZERO operation.
		byte[] boot = "boot image".repeat(2000).getBytes();
		// Its second half is zeros, written by a ZERO operation
		boot = Arrays.copyOf(boot, 10 * TestFiles.BLOCK);
		Path zip = zip("payload.zip", "payload.bin", TestFiles.makePayload(boot, system, vendor));
		// Payload partitions come out as raw .img files, compared byte for byte.
		assertEquals(3, extract(zip, null, 3));
		assertArrayEquals(boot, Files.readAllBytes(out.resolve("boot.img")));
		assertArrayEquals(system, Files.readAllBytes(out.resolve("system.img")));
		assertArrayEquals(vendor, Files.readAllBytes(out.resolve("vendor.img")));
	}
}
