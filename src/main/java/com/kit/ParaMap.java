/*
 * Fluent builder of string parameters kept in a HashMap. getData returns that live map, so
 * iteration order is unspecified.
 */
package com.kit;

import java.util.HashMap;
import java.util.Map;

public class ParaMap {

	private Map<String, String> data = new HashMap<String, String>();

	public static ParaMap create(String key, String value) {
		return new ParaMap().put(key, value);
	}

	public ParaMap put(String key, String value) {
		data.put(key, value);
		return this;
	}

	public Map<String, String> getData() {
		return data;
	}
}
