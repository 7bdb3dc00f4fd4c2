/*
 * Caches app tokens in a process-wide map keyed by app id and requests a new token when none is
 * cached or the cached one is no longer available. Both methods synchronize on the class, so
 * concurrent callers wait for a single refresh.
 */
package com.torvoza.gizwits;

import com.kit.HashKit;
import com.kit.HttpKit;

import java.util.HashMap;
import java.util.Map;

/**
 * 应用接口 Token 管理
 */
class GizwitsAppTokenApi {

	private static Map<String, GizwitsAppToken> accessTokenMap = new HashMap<String, GizwitsAppToken>();

	public synchronized static GizwitsAppToken getToken(Gizwits.Cfg cfg) {
		if (accessTokenMap != null
				&& accessTokenMap.get(cfg.getAppId()) != null
				&& accessTokenMap.get(cfg.getAppId()).isAvailable()) {
			return accessTokenMap.get(cfg.getAppId());
		}

		accessTokenMap.put(cfg.getAppId(), requestToken(cfg));
		return accessTokenMap.get(cfg.getAppId());
	}
	
	/**
	 * 请求失败则重试，最多 3 次，返回最后一次请求的结果
	 * @return GizwitsAppToken
	 */
	private synchronized static GizwitsAppToken requestToken(Gizwits.Cfg cfg) {
		GizwitsAppToken result = null;
		// Makes up to three requests. The last token is stored even if it is still unavailable, so
		// the next getToken call tries again.
		for (int i = 0; i < 3; ++i) {
			String json = appToken(cfg);
			result = new GizwitsAppToken(json);
			if (result.isAvailable()) {
				break;
			}
		}
		return result;
	}

	private static String appToken(Gizwits.Cfg cfg) {
		String url = "https://api.gizwits.com/app/request_token";
		Map<String, String> headers = Gizwits.getBaseHeaders();
		headers.put("X-Gizwits-Application-Id", cfg.getAppId());
		headers.put("X-Gizwits-Application-Auth", HashKit.md5(cfg.getAppId()+cfg.getAppSecret()).toLowerCase());
		return HttpKit.post(Gizwits.getUrl(url), "", headers);
	}

}
