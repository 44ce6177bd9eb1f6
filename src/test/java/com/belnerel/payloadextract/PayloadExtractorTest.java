/*
 * Runs PayloadExtractor end to end on a payload.bin that holds an all-zero boot image and ext4
 * system and vendor images. It checks that both file trees come out intact and that boot yields no
 * folder.
 */
package com.belnerel.payloadextract;

import static org.junit.jupiter.api.Assertions.assertFalse;

import com.belnerel.TestFiles;

import java.io.FileInputStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PayloadExtractorTest {
	@TempDir
	Path dir;

	@Test
	void extractsSystemAndVendorTrees() throws Exception {
		Path tree = TestFiles.makeTree(dir.resolve("tree"));
		byte[] system = TestFiles.makeImage(tree, 4096, dir.resolve("system.img"));
		// Vendor is built from the a subfolder alone, so the two expected trees differ.
		byte[] vendor = TestFiles.makeImage(tree.resolve("a"), 4096, dir.resolve("vendor.img"));
		Path payload = Files.write(dir.resolve("payload.bin"), TestFiles.makePayload(new byte[3 * TestFiles.BLOCK], system, vendor));
		// A file stream, as Main opens, skips backwards when asked to
		try (FileInputStream istream = new FileInputStream(payload.toFile())) {
			new PayloadExtractor(istream).setDestParams(dir.resolve("out").toString(), true, false).extract();
		}
		TestFiles.assertSameTree(tree, dir.resolve("out/system"));
		TestFiles.assertSameTree(tree.resolve("a"), dir.resolve("out/vendor"));
		// The boot image holds no file system, so no boot folder appears.
		assertFalse(Files.exists(dir.resolve("out/boot")));
	}
}
