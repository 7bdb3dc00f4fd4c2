/*
 * Caches one AccessToken per appId in a static map. It returns the cached token while that token
 * is available, and fetches a new one otherwise. Every method that touches the map is synchronized
 * on the class, so concurrent callers wait for a single refresh instead of each calling the token
 * endpoint.
 */
package com.torvoza.wechat;

import com.kit.HttpKit;
import com.kit.ParaMap;

import java.util.HashMap;
import java.util.Map;

/**
 * 公众平台 access_token 管理, 按 appId 缓存
 */
public class AccessTokenApi {

	private static Map<String, AccessToken> accessTokenMap = new HashMap<String, AccessToken>();

	public synchronized static AccessToken getAccessToken(Wechat.Cfg cfg) {
		if (accessTokenMap.get(cfg.getAppId()) != null
				&& accessTokenMap.get(cfg.getAppId()).isAvailable()) {
			return accessTokenMap.get(cfg.getAppId());
		}
		return refreshAccessToken(cfg);
	}

	public static String getAccessTokenStr(Wechat.Cfg cfg) {
		return getAccessToken(cfg).getAccessToken();
	}

	/**
	 * 重新获取 access_token 并放入缓存
	 */
	public synchronized static AccessToken refreshAccessToken(Wechat.Cfg cfg) {
		accessTokenMap.put(cfg.getAppId(), requestToken(cfg));
		return accessTokenMap.get(cfg.getAppId());
	}
	
	/**
	 * 请求失败则重试，最多 3 次，返回最后一次请求的结果
	 * @return AccessToken
	 */
	private synchronized static AccessToken requestToken(Wechat.Cfg cfg) {
		String url = "https://api.weixin.qq.com/cgi-bin/token";
		ParaMap pm = ParaMap.create("grant_type", "client_credential").put("appid", cfg.getAppId()).put("secret", cfg.getAppSecret());
		AccessToken result = null;
		// Up to three GET attempts stop at the first available token. If none succeeds, the last,
		// unavailable token is still cached and returned.
		for (int i = 0; i < 3; ++i) {
			result = new AccessToken(HttpKit.get(url, pm.getData()));
			if (result.isAvailable()) {
				break;
			}
		}
		return result;
	}

}
