/*
 * Generates RSA key pairs and uses the hex keys they produce to encrypt with a public key and to
 * sign with a private key. The publicKey and privateKey strings from genKeyPair are the inputs
 * that publicEncrypt and sign expect, because toHex and fromHex undo each other. Every checked
 * failure is rethrown wrapped in a RuntimeException.
 */
package com.telvavia.RSA509;

import java.io.ByteArrayOutputStream;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;

/**
 * RSA with keys given as hex: public keys as X.509 SubjectPublicKeyInfo DER, private keys as
 * PKCS#8 DER. Results are lower-case hex.
 */
public class Service {

	public static Map<String, String> genKeyPair() {
		try {
			KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
			// A 1024-bit modulus, so publicEncrypt uses blocks of 128 - 11 = 117 bytes, and each
			// cipher block is 128 bytes, or 256 hex characters.
			generator.initialize(1024);
			KeyPair keyPair = generator.generateKeyPair();
			Map<String, String> map = new HashMap<String, String>();
			map.put("publicKey", toHex(keyPair.getPublic().getEncoded()));
			map.put("privateKey", toHex(keyPair.getPrivate().getEncoded()));
			return map;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Encrypts the UTF-8 bytes of data with PKCS#1 v1.5 padding, in blocks of (key bytes - 11),
	 * and returns the hex of the cipher blocks one after another.
	 */
	public static String publicEncrypt(String data, String pubKey) {
		try {
			PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(fromHex(pubKey)));
			// The modulus length in bytes, rounded up, minus the 11 bytes that PKCS#1 v1.5 padding
			// needs: a 1024-bit key gives (1024 + 7) / 8 - 11 = 117.
			int block = (((RSAPublicKey) key).getModulus().bitLength() + 7) / 8 - 11;
			Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
			cipher.init(Cipher.ENCRYPT_MODE, key);
			byte[] bytes = data.getBytes("UTF-8");
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			// Each chunk goes through its own doFinal, which resets the cipher for the next one;
			// 250 bytes split into 117, 117 and 16 and give three cipher blocks. Empty data runs
			// no chunk and returns an empty string.
			for (int i = 0; i < bytes.length; i += block) {
				out.write(cipher.doFinal(bytes, i, Math.min(block, bytes.length - i)));
			}
			return toHex(out.toByteArray());
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	public static String sign(String data, String priKey) {
		try {
			PrivateKey key = KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(fromHex(priKey)));
			// Hashes the UTF-8 bytes with SHA-1 before signing; the signature is as long as the
			// modulus.
			Signature signature = Signature.getInstance("SHA1withRSA");
			signature.initSign(key);
			signature.update(data.getBytes("UTF-8"));
			return toHex(signature.sign());
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	private static String toHex(byte[] bytes) {
		StringBuilder sb = new StringBuilder();
		for (byte b : bytes) {
			// The mask makes a negative byte such as -1 print as "ff" instead of a sign-extended
			// value, and %02x pads 10 to "0a".
			sb.append(String.format("%02x", b & 0xff));
		}
		return sb.toString();
	}

	private static byte[] fromHex(String hex) {
		// Two hex characters per byte, so "0aff" becomes {10, -1}.
		byte[] bytes = new byte[hex.length() / 2];
		for (int i = 0; i < bytes.length; i++) {
			bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
		}
		return bytes;
	}
}
