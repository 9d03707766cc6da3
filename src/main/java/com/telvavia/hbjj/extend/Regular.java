/*
 * Static checks that each match a whole input string against one rule; a null input throws.
 */
package com.telvavia.hbjj.extend;

/**
 * Format checks for what members type in.
 */
public class Regular {

	// 11 digits starting with 1
	public static boolean checkPhone(String phone) {
		return phone.matches("1[0-9]{10}");
	}

	public static boolean checkEmail(String email) {
		return email.matches("[\\w.+-]+@[\\w-]+(\\.[\\w-]+)+");
	}

	// 6-20 characters; '&' and '=' would break the "passwd=...&user=..." data
	public static boolean checkPasswd(String passwd) {
		return passwd.matches("[^&=]{6,20}");
	}

	// 2-30 letters, digits, underscores or Chinese characters
	public static boolean checkUsername(String username) {
		return username.matches("[A-Za-z0-9_\\u4e00-\\u9fa5]{2,30}");
	}

	public static boolean checkNickname(String nickname) {
		// Counts UTF-16 chars, with no check of which characters they are.
		return nickname.length() >= 2 && nickname.length() <= 20;
	}

	// digits only, and small enough for Integer.valueOf
	public static boolean checkInteger(String str) {
		if (!str.matches("[0-9]+")) {
			return false;
		}
		try {
			// The regex lets any number of digits through, so "2147483648" fails here and returns
			// false.
			Integer.valueOf(str);
			return true;
		} catch (NumberFormatException e) {
			return false;
		}
	}
}
