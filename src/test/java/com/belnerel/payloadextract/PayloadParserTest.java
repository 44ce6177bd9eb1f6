/*
 * Tests the payload header parser on a version-1 header, which has no metadata signature size
 * field, and on two failures: a wrong magic and a header cut short.
 */
package com.belnerel.payloadextract;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.belnerel.payloadextract.proto.UpdateMetadata.DeltaArchiveManifest;
import com.belnerel.payloadextract.proto.UpdateMetadata.PartitionUpdate;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.List;

import org.junit.jupiter.api.Test;

class PayloadParserTest {

	@Test
	void readsVersionOneHeaderWithoutSignatureSize() throws IOException {
		byte[] manifest = DeltaArchiveManifest.newBuilder()
				.addPartitions(PartitionUpdate.newBuilder().setPartitionName("system")).build().toByteArray();
		// 20 header bytes, made of 4 for the magic, 8 for the version and 8 for the manifest size,
		// then the manifest, then one byte D as the first byte of the data blob.
		ByteBuffer payload = ByteBuffer.allocate(20 + manifest.length + 1).put("CrAU".getBytes()).putLong(1)
				.putLong(manifest.length).put(manifest).put((byte) 'D');
		InputStream in = new ByteArrayInputStream(payload.array());
		PayloadParser parser = new PayloadParser();
		// The manifest read back lists the single partition, so the size field was taken from the
		// right place.
		assertTrue(parser.parseAll(in));
		assertEquals(List.of("system"), new PartitionManager(parser.getDeltaArchiveManifest()).readPartitionsNames());
		// The data blob follows the manifest at once
		assertEquals('D', in.read());
	}

	@Test
	void rejectsWrongMagicAndShortHeader() throws IOException {
		PayloadParser parser = new PayloadParser();
		// CrAX fails the magic check, so parseAll returns false and keeps no manifest.
		assertFalse(parser.parseAll(new ByteArrayInputStream("CrAX0000000200000000".getBytes())));
		assertNull(parser.getDeltaArchiveManifest());
		// The stream ends inside the 8-byte version field, so parsing throws rather than returning
		// false.
		assertThrows(IOException.class, () -> new PayloadParser().parseAll(new ByteArrayInputStream("CrAU0000".getBytes())));
	}
}
