/*
 * Holds a web-authorization token reply: its access_token and openid, read once from the JSON,
 * plus the raw JSON. Input that is not JSON throws RuntimeException.
 */
package com.torvoza.wechat;

import com.kit.JsonKit;

import java.util.Map;

/**
 * 网页授权 access_token
 */
public class SnsAccessToken {

	private String access_token;
	private String openid;
	private String json;

	public SnsAccessToken(String jsonStr) {
		this.json = jsonStr;
		try {
			Map<String, Object> map = JsonKit.parseToMap(jsonStr);
			this.access_token = (String) map.get("access_token");
			this.openid = (String) map.get("openid");
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	public String getJson() {
		return json;
	}

	public String getAccessToken() {
		return access_token;
	}

	public String getOpenid() {
		return openid;
	}
}
