/*
 * Checks the Regular validators for phone, email, password, nickname, integer and username at
 * their length limits, with bad characters and on empty input. Each case calls a static check
 * method and asserts only true or false.
 */
package com.telvavia.hbjj.extend;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class RegularTest {

	@Test
	public void phoneIsElevenDigitsStartingWithOne() {
		assertTrue(Regular.checkPhone("13800138000"));
		assertFalse(Regular.checkPhone("1380013800"));
		assertFalse(Regular.checkPhone("138001380001"));
		assertFalse(Regular.checkPhone("23800138000"));
		// A letter in the last place fails even though the length and the leading 1 are right.
		assertFalse(Regular.checkPhone("1380013800a"));
		assertFalse(Regular.checkPhone(""));
	}

	@Test
	public void emailNeedsNameAtAndDottedDomain() {
		assertTrue(Regular.checkEmail("li.ming+car@mail.example.cn"));
		// A domain needs at least one dot, and the name before @ must not be empty or contain
		// spaces.
		assertFalse(Regular.checkEmail("liming@example"));
		assertFalse(Regular.checkEmail("@example.cn"));
		assertFalse(Regular.checkEmail("li ming@example.cn"));
		assertFalse(Regular.checkEmail(""));
	}

	@Test
	public void passwdIsSixToTwentyWithoutAmpersandOrEquals() {
		assertTrue(Regular.checkPasswd("abc123"));
		// Symbols and Chinese characters count toward the six-to-twenty limit; only & and = are
		// refused.
		assertTrue(Regular.checkPasswd("密码!@#$%^*()_+-[]{}x"));
		assertFalse(Regular.checkPasswd("abc12"));
		assertFalse(Regular.checkPasswd("abcdefghij0123456789x"));
		assertFalse(Regular.checkPasswd("abc&123"));
		assertFalse(Regular.checkPasswd("abc=123"));
	}

	@Test
	public void nicknameIsTwoToTwentyCharacters() {
		assertTrue(Regular.checkNickname("李明"));
		assertTrue(Regular.checkNickname("abcdefghij0123456789"));
		assertFalse(Regular.checkNickname("李"));
		assertFalse(Regular.checkNickname("abcdefghij0123456789x"));
	}

	@Test
	public void integerIsDigitsThatFitAnInt() {
		assertTrue(Regular.checkInteger("0"));
		assertTrue(Regular.checkInteger("2147483647"));
		// The largest int passes and one more fails, so the check is about the value fitting an
		// int, not just the number of digits.
		assertFalse(Regular.checkInteger("2147483648"));
		assertFalse(Regular.checkInteger(""));
		assertFalse(Regular.checkInteger("-1"));
		assertFalse(Regular.checkInteger("12a"));
		// Signs and leading spaces are refused, not trimmed.
		assertFalse(Regular.checkInteger(" 12"));
	}

	@Test
	public void usernameIsTwoToThirtyWordOrChineseCharacters() {
		assertTrue(Regular.checkUsername("li_ming2024"));
		assertTrue(Regular.checkUsername("李明"));
		assertTrue(Regular.checkUsername("abcdefghij0123456789abcdefghij"));
		assertFalse(Regular.checkUsername("l"));
		assertFalse(Regular.checkUsername("abcdefghij0123456789abcdefghijk"));
		// Spaces and & fail, while underscores and digits count as word characters.
		assertFalse(Regular.checkUsername("li ming"));
		assertFalse(Regular.checkUsername("li&ming"));
	}
}
