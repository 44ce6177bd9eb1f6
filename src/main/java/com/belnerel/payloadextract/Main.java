/*
 * Extracts the default partitions of a fixed payload file into a fixed output directory, with
 * force set and IO errors not ignored.
 */
package com.belnerel.payloadextract;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class Main {

	public static void main(String[] args) throws IOException {
		String path = "F:\\Download\\payload.bin";
		FileInputStream istream = new FileInputStream(new File(path));
		new PayloadExtractor(istream).setDestParams("F:\\Download\\payload_output", true, false).extract();
		istream.close();
	}
}
