/*
 * Small helpers for reading payload data: an unsigned int widened to long, a buffer filled from a
 * stream, and bytes shown as hex.
 */
package com.belnerel.payloadextract;

import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.io.IOUtils;

public class Utility {

	public static long uintToLong(int value) {
		return Integer.toUnsignedLong(value);
	}

	/**
	 * Fills buffer; false when the stream ends first.
	 */
	public static boolean readExactly(InputStream istream, byte[] buffer) throws IOException {
		return IOUtils.read(istream, buffer) == buffer.length;
	}

	public static String bytesToHex(byte[] bytes) {
		StringBuilder out = new StringBuilder();
		for (byte b : bytes) {
			// A negative byte still gives two digits, since X formats a Byte by its unsigned
			// value; e.g. (byte) -1 gives FF.
			out.append(String.format("%02X", b));
		}
		return out.toString();
	}
}
