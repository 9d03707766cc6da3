/*
 * Builds strings by drawing each character uniformly from 62 digits and ASCII letters.
 */
package com.telvavia.hbjj.base;

import java.security.SecureRandom;
import java.util.Random;

/**
 * Random strings of letters and digits.
 */
public class StringWidthWeightRandom {

	private static final String CHARS = "0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ";

	private Random random;

	public StringWidthWeightRandom() {
		this(null);
	}

	/**
	 * @param random source of randomness; null uses a SecureRandom
	 */
	public StringWidthWeightRandom(Random random) {
		// An injected Random makes the output repeatable in tests.
		this.random = random == null ? new SecureRandom() : random;
	}

	public String getNextString(int len) {
		StringBuilder sb = new StringBuilder(len);
		for (int i = 0; i < len; i++) {
			sb.append(CHARS.charAt(random.nextInt(CHARS.length())));
		}
		return sb.toString();
	}

	/**
	 * Creates a new SecureRandom on every call. A len of 0 gives an empty string, and a negative
	 * len throws from StringBuilder.
	 */
	public static String getRandomString(int len) {
		return new StringWidthWeightRandom().getNextString(len);
	}

}
