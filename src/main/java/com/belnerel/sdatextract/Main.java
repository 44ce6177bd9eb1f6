/*
 * Command line entry point. It parses options with Commons CLI, requires exactly one input file,
 * sets the log level, force and IO error flags, and works out the output directory. It then hands
 * the file and requested partitions to ZipVolume and prints a closing message. The output
 * directory and flags are public static fields read elsewhere, so they must be set before start
 * runs. Usage errors print help and exit with status 1.
 */
package com.belnerel.sdatextract;

import java.io.File;
import java.io.IOException;
import java.nio.file.Paths;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.commons.io.FilenameUtils;

public class Main {
	public static final String thisName = "RomExtractor";
	/**
	 * Holds the suffix appended to the input's base name until main replaces it with the real
	 * directory; e.g. /roms/a.zip gives /roms/a_extracted.
	 */
	public static String outputDir = "_extracted";
	public static boolean force = false, ignoreio = false;
	static Options opts = new Options();

	public static void main(String[] args) {
		System.out.println("Zip rom extractor by Jordan Example");
		opts.addOption("o", "output", true,
				"Output directory of extracted volumes\n(default: FILEDIR" + File.separator + "FILENAME" + outputDir);
		opts.addOption("p", "partitions", true,
				"Comma separated list of dat partitions to extract\n(default: system,vendor)");
		opts.addOption("f", "force", false, "Delete destination directories before extraction if they already exist");
		opts.addOption("d", "debug", true,
				"Debug level (0-5): 0=None 1=Errors only 2=Also warnings 3=Also info 4=Also debug 5=Every kind of junk (not recommended)");
		opts.addOption("iioe", "ignore-ioerrors", false, "Continue extraction on files IO errors");
		CommandLineParser parser = new DefaultParser();
		CommandLine line = null;
		try {
			line = parser.parse(opts, args);
		} catch (ParseException exp) {
			Log.error("Wrong usage: " + exp.getMessage());
			usage();
		}
		String[] remaining = line.getArgs();
		if (remaining.length == 0) {
			Log.error("Wrong usage: Missing input file");
			usage();
		} else if (remaining.length > 1) {
			Log.error("Wrong usage: Too many input files");
			for (int i = 0; i < remaining.length; i++) {
				Log.info("Input file #" + i + ": " + remaining[i]);
			}
			usage();
		}
		String filename = remaining[0];
		force = line.hasOption("f");
		ignoreio = line.hasOption("iioe");
		// A non-numeric level prints help and exits, while numbers outside 0 to 5 are accepted as
		// given.
		if (line.hasOption("d")) {
			try {
				Log.setLevel(Integer.parseInt(line.getOptionValue("d")));
			} catch (NumberFormatException e) {
				Log.error("Wrong usage: Invalid debug level " + line.getOptionValue("d"));
				usage();
			}
		}
		if (line.hasOption("o")) {
			outputDir = line.getOptionValue("o");
		} else {
			outputDir = Paths.get(FilenameUtils.getFullPath(filename))
					.resolve(FilenameUtils.getBaseName(filename) + outputDir).toString();
		}
		if (line.hasOption("p"))
			start(filename, line.getOptionValue("p").split(","));
		else
			start(filename);
		showMessage();
	}

	public static void usage() {
		HelpFormatter h = new HelpFormatter();
		h.printHelp(thisName + " [-options] FILE", opts);
		System.exit(1);
	}

	public static void showMessage() {
		DonationMessage.print();
	}

	public static void start(String fileName) {
		start(fileName, null);
	}

	/**
	 * A null or empty volume list falls back to the ZipVolume defaults, and a first entry of "all"
	 * becomes null, which is passed on to findVolumes.
	 */
	public static void start(String fileName, String[] volumes) {
		if (volumes == null) {
			volumes = ZipVolume.DEFAULT_VOLUMES;
		}
		if (volumes.length == 0) {
			volumes = ZipVolume.DEFAULT_VOLUMES;
		}
		if ("all".equals(volumes[0])) {
			volumes = null;
		}
		Log.info("Input file: " + fileName);
		// This is only a warning: a file with another extension is still opened as a zip.
		if (!FilenameUtils.getExtension(fileName).toLowerCase().equals("zip")) {
			Log.warn("Input file extension is not zip, make sure to input the right file");
		}
		try {
			File f = new File(outputDir);
			// getCanonicalPath is called only so that an unresolvable path throws here, before any
			// extraction.
			f.getCanonicalPath();
			Log.info("Output directory: " + f.getAbsolutePath());
		} catch (IOException e) {
			Log.error(
					"Invalid output directory: " + outputDir + "\nPlease specify a valid directory using -o option");
			System.exit(1);
		}
		if (volumes != null) {
			for (int i = 0; i < volumes.length; i++) {
				// Strips transfer-list and dat suffixes in place in the caller's array, e.g.
				// system.new.dat.br becomes system. The .new.dat.br pattern runs before .new.dat
				// so that no .br is left behind.
				volumes[i] = volumes[i].replaceAll("\\.transfer\\.list", "").replaceAll("\\.new\\.dat\\.br", "")
						.replaceAll("\\.new\\.dat", "");
				Log.info("Requested partition: " + volumes[i]);
			}
		}
		ZipVolume zipVolume = null;
		try {
			zipVolume = new ZipVolume(fileName);
		} catch (IOException e) {
			Log.error("Failed to open zip file: " + e.getMessage());
			System.exit(1);
		}
		try {
			zipVolume.findVolumes(volumes);
		} catch (IOException e) {
			Log.error("Exception while reading zip entries: " + e.getMessage());
			System.exit(1);
		}
		// Exits with status 1 when no requested partition was found.
		if (zipVolume.getVolumesSize() == 0) {
			Log.error("Zero dat files found in zip file " + fileName);
			System.exit(1);
		}
		Log.debug("Partitions to extract: " + zipVolume.getVolumesSize());
		zipVolume.extractImgs();
		Log.info("Total extracted partitions: " + zipVolume.getExtracted());
	}

}
