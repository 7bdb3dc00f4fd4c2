/*
 * Computes MD5 and SHA-1 digests of a string's UTF-8 bytes and returns them as lowercase hex.
 */
package com.kit;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

public class HashKit {

	public static String md5(String str) {
		return hash("MD5", str);
	}

	public static String sha1(String str) {
		return hash("SHA-1", str);
	}

	private static String hash(String algorithm, String str) {
		try {
			byte[] bytes = MessageDigest.getInstance(algorithm).digest(str.getBytes(StandardCharsets.UTF_8));
			StringBuilder sb = new StringBuilder(bytes.length * 2);
			for (byte b : bytes) {
				// Masking with 0xff stops negative bytes from sign-extending, and %02x pads each
				// byte to two characters, e.g. 0x0a becomes "0a".
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
}
