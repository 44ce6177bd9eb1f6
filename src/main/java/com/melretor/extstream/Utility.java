package com.melretor.extstream;

import java.io.IOException;
import java.io.OutputStream;

public class Utility {

	public static void printDivider() {
		System.out.println("----------------------------------------");
	}

	/**
	 * Writes len zero bytes, none when len is 0 or less.
	 */
	public static void writeEmpty(OutputStream o, long len) throws IOException {
		byte[] zeros = new byte[4096];
		while (len > 0) {
			int n = (int) Math.min(len, zeros.length);
			o.write(zeros, 0, n);
			len -= n;
		}
	}

	/**
	 * Bytes of the file left after totalWritten. Only the low 32 bits of its size are known, so the
	 * difference is taken modulo 2^32, which holds for files over 4 GiB as well.
	 */
	public static int calculateToWrite(long totalWritten, int lowSize) {
		return (int) ((Integer.toUnsignedLong(lowSize) - totalWritten) & 0xFFFFFFFFL);
	}
}
