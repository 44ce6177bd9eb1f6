/*
 * Static console logger with numeric levels, where each line is prefixed with a time stamp. Errors
 * print above level 0, warnings above 1, info above 2 and debug above 3. A progress bar redraws
 * the same line through carriage returns and is shown only at level 3, and any ordinary log line
 * first ends an active bar with a newline. A separate counter is reset by init and raised by add.
 */
package com.belnerel.sdatextract;

import java.text.SimpleDateFormat;
import java.util.Date;

public class Log {
	private final static String info_prefix = "INFO";
	private final static String error_prefix = "ERROR";
	private final static String warn_prefix = "WARN";
	private final static String debug_prefix = "DEBUG";
	private static int level = 3;
	private static int lastPercent = -1;
	private static boolean isProgressActive = false;
	private static int count = 0;

	public static void info(Object arg) {
		if (level > 2)
			log("[" + info_prefix + " ] " + arg.toString());
	}

	public static void warn(Object arg) {
		if (level > 1)
			log("[" + warn_prefix + " ] " + arg.toString());
	}

	public static void debug(Object arg) {
		if (level > 3)
			log("[" + debug_prefix + "] " + arg.toString());
	}

	public static void error(Object arg) {
		if (level > 0)
			log("[" + error_prefix + "] " + arg.toString());
	}

	private static void log(String data) {
		if (isProgressActive) {
			closeProgress();
		}
		System.out.println(getTimeStamp() + data);
	}

	public static void setLevel(int l) {
		level = l;
	}
	
	public static int getLevel(){
		return level;
	}

	/**
	 * Repeats of the last percent are ignored. 0 opens the bar and 100 closes it, which resets
	 * lastPercent so a new bar can start.
	 */
	public static void progress(int percent) {
		if (level != 3)
			return;
		if (percent == lastPercent)
			return;
		lastPercent = percent;
		if (percent == 0)
			startProgress();
		setProgress(percent);
		if (percent == 100)
			closeProgress();
	}

	private static void startProgress() {
		isProgressActive = true;
	}

	private static void setProgress(int percent) {
		String line = "";
		// One mark per 5 percent, so 45 gives 9 of the 20 columns.
		for (int i = 0; i < percent / 5; i++) {
			line += "=";
		}
		System.out.printf("\r" + getTimeStamp() + "[" + info_prefix + " ] [%-20s] (%3d)%% ", line, percent);
	}

	private static void closeProgress() {
		isProgressActive = false;
		System.out.println();
		lastPercent = -1;
	}

	private static String getTimeStamp() {
		return new SimpleDateFormat("[HH:mm:ss]").format(new Date());
	}

	public static void slide(String data, int len) {
		if (!isProgressActive) {
			startProgress();
		}
		// Long text keeps only its last len characters, so the end of the text stays visible.
		if (data.length() > len)
			data = data.substring(data.length() - len);
		System.out.printf("\r" + getTimeStamp() + "[" + info_prefix + " ] %-" + len + "s\t", data);
	}

	public static void slide(String data) {
		slide(data, 60);
	}

	public static void init() {
		count = 0;
	}

	public static void add() {
		count++;
	}

	public static int getCount() {
		return count;
	}
}
