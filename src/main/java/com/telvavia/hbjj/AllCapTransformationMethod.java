/*
 * Makes a text view draw each lower-case ASCII letter as its upper-case counterpart, while the
 * stored text stays as typed.
 */
package com.telvavia.hbjj;

import android.text.method.ReplacementTransformationMethod;

/**
 * Shows typed letters in upper case; the text itself stays as typed.
 */
public class AllCapTransformationMethod extends ReplacementTransformationMethod {

	/**
	 * The two arrays pair by index, so LOWER[i] is drawn as UPPER[i]; they must keep the same
	 * length and order.
	 */
	private static final char[] LOWER = "abcdefghijklmnopqrstuvwxyz".toCharArray();
	private static final char[] UPPER = "ABCDEFGHIJKLMNOPQRSTUVWXYZ".toCharArray();

	public AllCapTransformationMethod() {
	}

	@Override
	protected char[] getOriginal() {
		return LOWER;
	}

	@Override
	protected char[] getReplacement() {
		return UPPER;
	}
}
