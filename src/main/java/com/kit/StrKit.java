/*
 * Tests strings for blankness and makes 32-character nonces drawn with SecureRandom from 62
 * letters and digits.
 */
package com.kit;

import java.security.SecureRandom;
import java.util.Random;

public class StrKit {

	private static final String chars = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
	private static final Random random = new SecureRandom();

	public static boolean isBlank(String str) {
		// Null and whitespace-only strings both count as blank.
		return str == null || str.trim().isEmpty();
	}

	/**
	 * 生成32位随机字符串(字母与数字)
	 */
	public static String CreateNoncestr() {
		StringBuilder sb = new StringBuilder(32);
		for (int i = 0; i < 32; i++) {
			sb.append(chars.charAt(random.nextInt(chars.length())));
		}
		return sb.toString();
	}
}
