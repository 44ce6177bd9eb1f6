/*
 * Tests ExtOutputStream, which takes an ext4 image as written bytes and rebuilds its file tree on
 * close. The cases cover trees at two block sizes with an uninitialized extent, images fed partly
 * through skip, and an inode whose extent header is wiped. A last case checks that an existing
 * output folder is refused. Images come from mkfs.ext4 and are altered with debugfs, so both tools
 * must be installed.
 */
package com.melretor.extstream;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.belnerel.TestFiles;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

class ExtOutputStreamTest {
	@TempDir
	Path dir;

	/** Copies the image into the stream as ExtMain does. */
	private void extract(Path image, RunnableWithArg warn) throws IOException {
		try (InputStream read = Files.newInputStream(image)) {
			ExtOutputStream out = new ExtOutputStream(dir.resolve("out").toString(), "root", true, false);
			out.setWarnCallback(warn);
			// The whole image goes in by copy, in order; close then builds out/root.
			IOUtils.copy(read, out);
			out.close();
		}
	}

	@ParameterizedTest
	@ValueSource(ints = { 4096, 1024 })
	void extractsImageTree(int blockSize) throws Exception {
		Path tree = TestFiles.makeTree(dir.resolve("tree"));
		TestFiles.makeImage(tree, blockSize, dir.resolve("image"));
		// An uninitialized extent in the hole of zeros.bin, bytes 8192 to 16383
		String blocks = 8192 / blockSize + " " + (16384 / blockSize - 1);
		TestFiles.run("debugfs", "-w", "-R", "fallocate /a/zeros.bin " + blocks, dir.resolve("image").toString());
		extract(dir.resolve("image"), null);
		TestFiles.assertSameTree(tree, dir.resolve("out/root"));
		// The tmp folder is removed once the tree is built.
		assertFalse(Files.exists(dir.resolve("out/tmp")));
	}

	@Test
	void skipsZeroBlocks() throws Exception {
		Path tree = TestFiles.makeTree(dir.resolve("tree"));
		TestFiles.makeImage(tree, 4096, dir.resolve("image"));
		// A zero block inside the data of binary, in the image and in the tree
		TestFiles.run("debugfs", "-w", "-R", "zap_block -f /binary 5", dir.resolve("image").toString());
		byte[] binary = Files.readAllBytes(tree.resolve("binary")), zero = new byte[TestFiles.BLOCK];
		// Block 5 is bytes 20480 to 24575 of the 70000-byte file, zeroed in the expected copy too.
		System.arraycopy(zero, 0, binary, 5 * zero.length, zero.length);
		Files.write(tree.resolve("binary"), binary);
		byte[] image = Files.readAllBytes(dir.resolve("image"));
		ExtOutputStream out = new ExtOutputStream(dir.resolve("out").toString(), "root", true, false);
		// Steps one 4096-byte block at a time; the 16M image is a whole number of blocks.
		for (int i = 0; i < image.length; i += zero.length) {
			// Inside a file or the inode table, skip writes the zeros itself
			if (Arrays.equals(image, i, i + zero.length, zero, 0, zero.length))
				out.skip(zero.length);
			else
				out.write(image, i, zero.length);
		}
		out.close();
		TestFiles.assertSameTree(tree, dir.resolve("out/root"));
	}

	@Test
	void reportsBrokenFileAndPlacesTheRest() throws Exception {
		Path tree = TestFiles.makeTree(dir.resolve("tree"));
		TestFiles.makeImage(tree, 4096, dir.resolve("image"));
		// Wipes the extent header of one file
		TestFiles.run("debugfs", "-w", "-R", "sif /binary block[0] 0", dir.resolve("image").toString());
		List<Object> warnings = new ArrayList<Object>();
		extract(dir.resolve("image"), warnings::add);
		// The broken file gets exactly one warning and is left out, while the other files still
		// come out.
		assertEquals(List.of("Broken file: " + dir.resolve("out/root/binary")), warnings);
		assertFalse(Files.exists(dir.resolve("out/root/binary")));
		assertTrue(Files.exists(dir.resolve("out/root/a/b/c/deep.txt")));
	}

	@Test
	void refusesExistingOutputUnlessForced() throws IOException {
		Path root = Files.createDirectories(dir.resolve("root"));
		Files.createFile(root.resolve("old"));
		// force is false and root exists, so the constructor throws with the path in its message.
		IOException e = assertThrows(IOException.class, () -> new ExtOutputStream(dir.toString(), "root", false));
		assertTrue(e.getMessage().contains(root.toString()));
		// With force true the old folder is deleted, and the constructor does not create it again.
		new ExtOutputStream(dir.toString(), "root", true);
		assertFalse(Files.exists(root));
	}
}
