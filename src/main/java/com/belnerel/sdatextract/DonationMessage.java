/*
 * Prints a support message and provides a per-second countdown on standard output.
 */
package com.belnerel.sdatextract;

public class DonationMessage {

	private static final String url = "http://www.tool-donate.example/donate";

	public static void print() {
		System.out.println("This tool is free and I'm not paid to develop it.");
		System.out.println("If you want to support me as a developer you can make a donation at the end");
		System.out.println("Or by visiting " + url);
	}

	/**
	 * message is a printf format given the seconds left and is printed after each sleep, e.g. 3,
	 * 2, 1; an interrupt stops the countdown.
	 */
	public static void countdown(String message, int seconds) {
		while (seconds > 0) {
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				return;
			}
			System.out.printf(message, seconds);
			seconds--;
		}
	}

}
