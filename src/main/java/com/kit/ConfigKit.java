/*
 * Loads config.properties from the classpath once, as UTF-8, when the class initializes. Every
 * lookup then reads that one shared Properties object.
 */
package com.kit;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Properties;

/**
 * 读取 classpath 下的 config.properties, 只读取一次
 */
public class ConfigKit {

	private static final Properties props = new Properties();
	static {
		// A missing file leaves props empty, so every lookup returns null or the caller's default.
		// A read error fails class initialization.
		try (InputStream in = ConfigKit.class.getClassLoader().getResourceAsStream("config.properties")) {
			if (in != null) {
				props.load(new InputStreamReader(in, "UTF-8"));
			}
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	public static String get(String key) {
		return props.getProperty(key);
	}

	public static String get(String key, String defaultValue) {
		return props.getProperty(key, defaultValue);
	}

	public static int getInt(String key, int defaultValue) {
		String value = get(key);
		// Blank values fall back to the default; other text is trimmed first, and non-numeric text
		// throws NumberFormatException.
		return StrKit.isBlank(value) ? defaultValue : Integer.parseInt(value.trim());
	}

	public static boolean getBoolean(String key, boolean defaultValue) {
		String value = get(key);
		// Boolean.parseBoolean yields false for any text other than "true", in any case.
		return StrKit.isBlank(value) ? defaultValue : Boolean.parseBoolean(value.trim());
	}
}
