/*
 * Parses a token response JSON into the token string and its expiry time, and reports whether the
 * token can still be used.
 */
package com.torvoza.gizwits;

import com.kit.JsonKit;

import java.util.Map;

public class GizwitsAppToken {
	
	private String token;
	private Integer expires_in; // 过期时间点，单位秒
	private Long expiredTime;
	private String json;
	
	@SuppressWarnings("unchecked")
	public GizwitsAppToken(String jsonStr) {
		this.json = jsonStr;

		try {
			Map<String, Object> map = JsonKit.parseToMap(jsonStr);
			this.token = (String) map.get("token");
			// expired_at is compared against epoch milliseconds, so it is read as epoch seconds;
			// expiredTime moves it 5 seconds earlier, so 2000 gives 1995000 and isAvailable turns
			// false just before the real expiry.
			this.expires_in = map.get("expired_at") == null ? null : Integer.valueOf(map.get("expired_at").toString());
			
			if (expires_in != null)
				expiredTime = (expires_in - 5) * 1000l;// 提前5秒过期
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	public String getJson() {
		return json;
	}

	/**
	 * 判断 token 是否可用
	 *
	 * @return true : token 可用
	 */
	public boolean isAvailable() {
		if (expiredTime == null) {
			return false;
		}

		if (expiredTime < System.currentTimeMillis()) {
			return false;
		}

		return this.token != null;
	}

	/**
	 * @return 获取凭证
	 */
	public String getToken() {
		return this.token;
	}

	/**
	 * @return 获取过期时间
	 */
	public Integer getExpiresIn() {
		return this.expires_in;
	}

}
