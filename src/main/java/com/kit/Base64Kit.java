/*
 * Encodes a string's UTF-8 bytes as standard Base64 text.
 */
package com.kit;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

public class Base64Kit {

	public static String encode(String str) {
		return Base64.getEncoder().encodeToString(str.getBytes(StandardCharsets.UTF_8));
	}
}
