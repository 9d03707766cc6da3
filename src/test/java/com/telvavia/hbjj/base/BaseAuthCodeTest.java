/*
 * Checks that BaseAuthCode.getSign returns the lowercase hex MD5 of the input's UTF-8 bytes,
 * comparing it with MessageDigest for each sample input.
 */
package com.telvavia.hbjj.base;

import static org.junit.Assert.assertEquals;

import java.math.BigInteger;
import java.security.MessageDigest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BaseAuthCodeTest {

	@Test
	public void signIsTheHexMd5OfTheUtf8Input() throws Exception {
		BaseAuthCode auth = new BaseAuthCode(RuntimeEnvironment.getApplication());
		// The samples cover empty, ASCII and multibyte UTF-8 input, plus one longer than a single
		// 64-byte MD5 block.
		String[] inputs = { "", "SerialNum20240101", "冀A12345河北省石家庄市交警支队车辆管理所", "0123456789012345678901234567890123456789012345678901234567890123456789" };
		for (String s : inputs) {
			byte[] md5 = MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8"));
			// %032x keeps the leading zeros that plain BigInteger hex would drop. The input is the
			// assertion message, so a failure names the sample.
			assertEquals(s, String.format("%032x", new BigInteger(1, md5)), auth.getSign(s));
		}
	}
}
