package com.belnerel;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.belnerel.payloadextract.proto.UpdateMetadata.DeltaArchiveManifest;
import com.belnerel.payloadextract.proto.UpdateMetadata.Extent;
import com.belnerel.payloadextract.proto.UpdateMetadata.InstallOperation;
import com.belnerel.payloadextract.proto.UpdateMetadata.InstallOperation.Type;
import com.belnerel.payloadextract.proto.UpdateMetadata.PartitionUpdate;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.compress.compressors.bzip2.BZip2CompressorOutputStream;
import org.apache.commons.compress.compressors.xz.XZCompressorOutputStream;

/**
 * Inputs for the tests: a folder tree, ext4 images made from it with mkfs.ext4, and payload.bin
 * files.
 */
public class TestFiles {
	public static final int BLOCK = 4096;

	/**
	 * Nested folders, an empty file, a file with zero blocks inside, a folder of 150 files and a
	 * 70 KB binary.
	 */
	public static Path makeTree(Path dir) throws IOException {
		Random random = new Random(7);
		Files.createDirectories(dir.resolve("a/b/c"));
		Files.createDirectories(dir.resolve("many"));
		Files.writeString(dir.resolve("a/b/c/deep.txt"), "deep\n");
		Files.createFile(dir.resolve("empty"));
		byte[] holed = new byte[5000 + 3 * BLOCK + 3000];
		random.nextBytes(holed);
		Arrays.fill(holed, 5000, 5000 + 3 * BLOCK, (byte) 0);
		Files.write(dir.resolve("a/zeros.bin"), holed);
		for (int i = 1; i <= 150; i++)
			Files.writeString(dir.resolve("many/file" + i + ".txt"), "file " + i + "\n");
		byte[] binary = new byte[70000];
		random.nextBytes(binary);
		Files.write(dir.resolve("binary"), binary);
		return dir;
	}

	public static byte[] makeImage(Path tree, int blockSize, Path image) throws IOException, InterruptedException {
		run("mkfs.ext4", "-q", "-F", "-b", String.valueOf(blockSize), "-d", tree.toString(), image.toString(), "16M");
		return Files.readAllBytes(image);
	}

	public static void run(String... command) throws IOException, InterruptedException {
		Process p = new ProcessBuilder(command).inheritIO().start();
		assertEquals(0, p.waitFor(), String.join(" ", command));
	}

	/**
	 * The same paths, lost+found aside, and the same bytes in each file.
	 */
	public static void assertSameTree(Path expected, Path actual) throws IOException {
		List<Path> paths = list(expected);
		assertEquals(paths, list(actual));
		for (Path rel : paths) {
			if (Files.isRegularFile(expected.resolve(rel)))
				assertArrayEquals(Files.readAllBytes(expected.resolve(rel)), Files.readAllBytes(actual.resolve(rel)), rel.toString());
		}
	}

	private static List<Path> list(Path root) throws IOException {
		try (Stream<Path> walk = Files.walk(root)) {
			return walk.map(root::relativize).filter(p -> !p.startsWith("lost+found")).sorted()
					.collect(Collectors.toList());
		}
	}

	/**
	 * A version-2 payload.bin: boot as raw bytes and a ZERO operation for its second half, system
	 * over REPLACE_XZ, REPLACE_BZ and REPLACE, vendor over REPLACE and REPLACE_XZ; data offsets count
	 * from the data blob.
	 */
	public static byte[] makePayload(byte[] boot, byte[] system, byte[] vendor) throws IOException {
		ByteArrayOutputStream blob = new ByteArrayOutputStream();
		DeltaArchiveManifest manifest = DeltaArchiveManifest.newBuilder()
				.addPartitions(partition("boot", boot, blob, Type.REPLACE, Type.ZERO))
				.addPartitions(partition("system", system, blob, Type.REPLACE_XZ, Type.REPLACE_BZ, Type.REPLACE))
				.addPartitions(partition("vendor", vendor, blob, Type.REPLACE, Type.REPLACE_XZ)).build();
		byte[] manifestData = manifest.toByteArray(), signature = "metadata signature".getBytes();
		ByteBuffer header = ByteBuffer.allocate(24).put("CrAU".getBytes()).putLong(2).putLong(manifestData.length)
				.putInt(signature.length);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(header.array());
		out.write(manifestData);
		out.write(signature);
		blob.writeTo(out);
		return out.toByteArray();
	}

	/**
	 * One operation of each type, over equal runs of blocks; the last one takes the rest. A ZERO
	 * operation has no data.
	 */
	private static PartitionUpdate partition(String name, byte[] image, ByteArrayOutputStream blob, Type... types)
			throws IOException {
		PartitionUpdate.Builder update = PartitionUpdate.newBuilder().setPartitionName(name);
		int block = 0, blocks = image.length / BLOCK;
		for (int i = 0; i < types.length; i++) {
			Type type = types[i];
			int count = i + 1 < types.length ? blocks / types.length : blocks - block;
			InstallOperation.Builder op = InstallOperation.newBuilder().setType(type)
					.addDstExtents(Extent.newBuilder().setStartBlock(block).setNumBlocks(count));
			if (type != Type.ZERO) {
				ByteArrayOutputStream data = new ByteArrayOutputStream();
				OutputStream compressor = type == Type.REPLACE_XZ ? new XZCompressorOutputStream(data)
						: type == Type.REPLACE_BZ ? new BZip2CompressorOutputStream(data) : data;
				compressor.write(image, block * BLOCK, count * BLOCK);
				compressor.close();
				op.setDataOffset(blob.size()).setDataLength(data.size());
				data.writeTo(blob);
			}
			update.addOperations(op);
			block += count;
		}
		return update.build();
	}
}
