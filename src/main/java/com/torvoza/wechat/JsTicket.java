/*
 * Parses a JS-SDK ticket reply into the ticket string and an expiry set five seconds earlier than
 * the server's.
 */
package com.torvoza.wechat;

import com.kit.JsonKit;

import java.util.Map;

/**
 * JS-SDK 使用的 ticket
 */
public class JsTicket {

	private String ticket;
	private Long expiredTime;

	/**
	 * 返回内容不是 JSON 时抛出异常
	 */
	public JsTicket(String jsonStr) {
		try {
			Map<String, Object> map = JsonKit.parseToMap(jsonStr);
			this.ticket = (String) map.get("ticket");
			if (map.get("expires_in") != null)
				expiredTime = System.currentTimeMillis() + (Integer.valueOf(map.get("expires_in").toString()) - 5) * 1000l;// 提前5秒过期
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	public boolean isAvailable() {
		// A reply without expires_in is never available, even when a ticket string is present. So
		// is one past its expiry.
		if (expiredTime == null || expiredTime < System.currentTimeMillis()) {
			return false;
		}
		return ticket != null;
	}

	public String getTicket() {
		return ticket;
	}
}
