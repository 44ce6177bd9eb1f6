/*
 * Reads a payload header from the start of a stream and decodes the manifest with protobuf. The
 * header holds a 4-byte magic, a big-endian 8-byte format version, an 8-byte manifest size and,
 * from version 2, a 4-byte metadata signature size, followed by the manifest bytes and the
 * signature bytes. parseAll calls the readers in the only order that works, since each read
 * consumes the stream and later reads depend on sizes stored by earlier ones. offset totals the
 * bytes consumed, which is where the data blob begins.
 */
package com.belnerel.payloadextract;

import com.belnerel.payloadextract.proto.UpdateMetadata.DeltaArchiveManifest;
import com.belnerel.sdatextract.Log;
import com.google.protobuf.InvalidProtocolBufferException;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

public class PayloadParser {
	private String magic;
	private long fileformatversion;
	private long manifestsize;
	private int metadatasignaturesize;
	private byte[] manifestData;
	private byte[] signatureData;
	private DeltaArchiveManifest deltaArchiveManifest;
	/**
	 * e.g. version 2 with a 1000-byte manifest and a 256-byte signature ends at 4+8+8+4+1000+256 =
	 * 1280.
	 */
	private long offset = 0;

	public String readMagic(InputStream istream) throws IOException {
		byte[] buffer = new byte[4];
		if (!Utility.readExactly(istream, buffer))
			throw new IOException("Not enough data read to buffer");
		// Decoded with the platform default charset.
		magic = new String(buffer);
		offset += 4;
		return magic;
	}

	public boolean readAndValidateMagic(InputStream istream) throws IOException {
		return readMagic(istream).equals("CrAU");
	}

	public long readFileFormatVersion(InputStream istream) throws IOException {
		byte[] buffer = new byte[8];
		offset += 8;
		if (!Utility.readExactly(istream, buffer))
			throw new IOException("Not enough data read to buffer");
		fileformatversion = ByteBuffer.wrap(buffer).getLong();
		return fileformatversion;
	}

	public long readManifestSize(InputStream istream) throws IOException {
		byte[] buffer = new byte[8];
		offset += 8;
		if (!Utility.readExactly(istream, buffer))
			throw new IOException("Not enough data read to buffer");
		manifestsize = ByteBuffer.wrap(buffer).getLong();
		return manifestsize;
	}

	public int readMetadataSignatureSize(InputStream istream) throws IOException {
		// Versions below 2 have no signature size field, so nothing is read and the signature is
		// treated as empty.
		if (fileformatversion < 2) {
			metadatasignaturesize = 0;
			return 0;
		}
		offset += 4;
		byte[] buffer = new byte[4];
		if (!Utility.readExactly(istream, buffer))
			throw new IOException("Not enough data read to buffer");
		metadatasignaturesize = ByteBuffer.wrap(buffer).getInt();
		return metadatasignaturesize;
	}

	public byte[] readManifestData(InputStream istream) throws IOException {
		// toIntExact throws ArithmeticException for a size beyond int range instead of wrapping,
		// and a negative size fails when the array is allocated.
		byte[] buffer = new byte[Math.toIntExact(manifestsize)];
		if (!Utility.readExactly(istream, buffer))
			throw new IOException("Not enough data read to buffer");
		offset += manifestsize;
		manifestData = buffer;
		return manifestData;
	}

	public byte[] readMetadataSignature(InputStream istream) throws IOException {
		// signatureData stays null in this case; only the returned array is empty.
		if (metadatasignaturesize == 0)
			return new byte[0];
		offset += metadatasignaturesize;
		byte[] buffer = new byte[metadatasignaturesize];
		if (!Utility.readExactly(istream, buffer))
			throw new IOException("Not enough data read to buffer");
		signatureData = buffer;
		return signatureData;
	}

	public void parseManifest() throws InvalidProtocolBufferException {
		deltaArchiveManifest = DeltaArchiveManifest.parseFrom(manifestData);
	}

	public boolean parseAll(InputStream istream) throws IOException {
		// A wrong magic returns false after consuming 4 bytes, leaving the other fields unset.
		if (!readAndValidateMagic(istream)) {
			return false;
		}
		readFileFormatVersion(istream);
		readManifestSize(istream);
		readMetadataSignatureSize(istream);
		readManifestData(istream);
		readMetadataSignature(istream);
		parseManifest();
		Log.debug("Payload initial data offset: " + offset);
		return true;
	}

	public byte[] getManifestData() {
		return manifestData;
	}

	public byte[] getSignatureData() {
		return signatureData;
	}

	public long getFileformatversion() {
		return fileformatversion;
	}

	public String getMagic() {
		return magic;
	}

	public DeltaArchiveManifest getDeltaArchiveManifest() {
		return deltaArchiveManifest;
	}

	@Override
	public String toString() {
		return "Magic: " + magic + "\n" + "FileFormatVersion: " + fileformatversion + "\n" + "Manifest size: "
				+ manifestsize + "\n" + "Signature size: " + metadatasignaturesize + "\n";
	}
}
