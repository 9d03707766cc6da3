/*
 * Checks Service's RSA helpers against the JDK. A generated key pair comes as hex strings,
 * public-key encryption in 128-byte PKCS#1 blocks is read back with the private key, and
 * SHA1withRSA signatures are verified with the public key.
 */
package com.telvavia.RSA509;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Map;

import javax.crypto.Cipher;

import org.junit.Test;

public class ServiceTest {

	@Test
	public void publicEncryptOfSeveralBlocksDecryptsWithThePrivateKey() throws Exception {
		Map<String, String> keys = Service.genKeyPair();
		StringBuilder sb = new StringBuilder("passwd=abc123&user=李明");
		// Grows the 21-char start by 21-char chunks to 168 chars, which is 172 UTF-8 bytes, more
		// than one block holds.
		while (sb.length() < 150) {
			sb.append("&SecretKey=0123456789");
		}
		String data = sb.toString();
		byte[] cipherText = hex(Service.publicEncrypt(data, keys.get("publicKey")));
		// Proves the data was split into several whole 128-byte blocks.
		assertTrue(cipherText.length > 128 && cipherText.length % 128 == 0);

		PrivateKey pri = KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(hex(keys.get("privateKey"))));
		Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
		cipher.init(Cipher.DECRYPT_MODE, pri);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (int i = 0; i < cipherText.length; i += 128) {
			out.write(cipher.doFinal(cipherText, i, 128));
		}
		assertEquals(data, new String(out.toByteArray(), "UTF-8"));
	}

	@Test
	public void signVerifiesWithThePublicKey() throws Exception {
		Map<String, String> keys = Service.genKeyPair();
		String sign = Service.sign("mid=7&SerialNum=中文", keys.get("privateKey"));
		PublicKey pub = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(hex(keys.get("publicKey"))));
		Signature verifier = Signature.getInstance("SHA1withRSA");
		verifier.initVerify(pub);
		verifier.update("mid=7&SerialNum=中文".getBytes("UTF-8"));
		// The signature must come back as lowercase hex.
		assertTrue(sign.matches("[0-9a-f]+"));
		assertTrue(verifier.verify(hex(sign)));
	}

	private static byte[] hex(String s) {
		// The leading "1" keeps leading zero bytes: "00ff" becomes 0x100ff, whose bytes are 01 00
		// ff, and the last two, 00 ff, are kept.
		byte[] b = new BigInteger("1" + s, 16).toByteArray();
		byte[] out = new byte[s.length() / 2];
		System.arraycopy(b, b.length - out.length, out, 0, out.length);
		return out;
	}
}
