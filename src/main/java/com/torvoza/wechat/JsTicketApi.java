/*
 * Returns a JS-SDK ticket for a configuration and ticket type, reusing a cached ticket while it is
 * still available and otherwise requesting a new one with the current access token.
 */
package com.torvoza.wechat;

import com.kit.HttpKit;
import com.kit.ParaMap;
import com.kit.RetryKit;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

public class JsTicketApi {
	private static Map<String, JsTicket> jsTicketMap = new HashMap<String, JsTicket>();

	/**
	 * 获取 JS-SDK 使用的 ticket, 按 appId 和类型缓存
	 */
	private static String apiUrl = "https://api.weixin.qq.com/cgi-bin/ticket/getticket";
	public synchronized static JsTicket getTicket(final Wechat.Cfg cfg, Wechat.JsApiType jsApiType) {
		final String access_token = AccessTokenApi.getAccessTokenStr(cfg);
		// The key joins the appId and the enum name with a colon, so each app keeps one cached
		// ticket per type.
		String key = cfg.getAppId() + ":" + jsApiType.name();

		final ParaMap pm = ParaMap.create("access_token", access_token).put("type", jsApiType.name());

		JsTicket jsTicket = jsTicketMap.get(key);
		if(jsTicket == null || !jsTicket.isAvailable()){
			// A missing or expired ticket is refetched with up to three attempts through RetryKit,
			// and the result replaces the old cache entry.
			jsTicket = RetryKit.retryOnException(3, new Callable<JsTicket>() {
				public JsTicket call() throws Exception {
					return new JsTicket(HttpKit.get(apiUrl, pm.getData()));
				}
			});
			jsTicketMap.put(key, jsTicket);
		}
		return jsTicket;
	}
}
