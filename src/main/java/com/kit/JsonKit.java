/*
 * Wraps fastjson to serialize any object and to parse a JSON object string into a map.
 */
package com.kit;

import com.alibaba.fastjson.JSON;

import java.util.Map;

public class JsonKit {

	public static String toJson(Object object) {
		return JSON.toJSONString(object);
	}

	/**
	 * 嵌套的对象为 com.alibaba.fastjson.JSONObject
	 */
	public static Map<String, Object> parseToMap(String jsonStr) {
		return JSON.parseObject(jsonStr);
	}
}
