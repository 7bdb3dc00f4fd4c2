/*
 * Parses the token endpoint's JSON into the token string and an absolute expiry in milliseconds.
 * It also keeps the raw JSON for inspection.
 */
package com.torvoza.wechat;

import com.kit.JsonKit;

import java.util.Map;

/**
 * 公众平台 access_token
 */
public class AccessToken {
	
	private String access_token;
	private Long expiredTime;
	private String json;
	
	public AccessToken(String jsonStr) {
		this.json = jsonStr;

		try {
			Map<String, Object> map = JsonKit.parseToMap(jsonStr);
			this.access_token = (String) map.get("access_token");
			// Example: expires_in 7200 gives now + 7195000 ms. A reply without expires_in, such as
			// an error, leaves expiredTime null, which isAvailable treats as unusable.
			if (map.get("expires_in") != null) // 有效时长，单位秒
				expiredTime = System.currentTimeMillis() + (Integer.valueOf(map.get("expires_in").toString()) - 5) * 1000l;// 提前5秒过期
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	public String getJson() {
		return json;
	}

	/**
	 * 判断 access_token 是否可用
	 *
	 * @return true : access_token 可用
	 */
	public boolean isAvailable() {
		if (expiredTime == null) {
			return false;
		}

		if (expiredTime < System.currentTimeMillis()) {
			return false;
		}

		return this.access_token != null;
	}

	/**
	 * @return 获取凭证
	 */
	public String getAccessToken() {
		return this.access_token;
	}

}
