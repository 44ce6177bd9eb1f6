/*
 * Copies the file named by the first argument into an ExtOutputStream with force on and ignoreio
 * off, then closes the output so its rebuild runs; with no argument it exits quietly.
 */
package com.melretor.extstream;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.io.IOUtils;

public class ExtMain {

	public static void main(String[] args) {
		if(args.length < 1)
			return;
		
		try {
			InputStream read = new FileInputStream(new File(args[0]));
			ExtOutputStream out = new ExtOutputStream("F:\\Download\\test", "root", true, false);
			IOUtils.copy(read, out);
			out.close();
			
			read.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}		
	}

}
