/*
 * Caches one login token per user id in a static map and renews it by logging in. Both methods are
 * static and synchronized, so concurrent callers wait, and only one login runs at a time.
 */
package com.torvoza.gizwits;

import com.kit.HttpKit;
import com.kit.JsonKit;

import java.util.HashMap;
import java.util.Map;

/**
 * 机智云用户token
 */
class GizwitsUserTokenApi {

    /**
     * Keyed by user id alone, so configs that share a user id share one entry.
     */
    private static Map<String, GizwitsUserToken> accessTokenMap = new HashMap<String, GizwitsUserToken>();

    public synchronized static GizwitsUserToken getToken(Gizwits.Cfg cfg) {
        if (accessTokenMap != null && accessTokenMap.get(cfg.getUserId()) != null && accessTokenMap.get(cfg.getUserId()).isAvailable()) {
            return accessTokenMap.get(cfg.getUserId());
        }
        // The result is stored even when it is not available, so the next getToken call logs in
        // again.
        accessTokenMap.put(cfg.getUserId(), requestToken(cfg));
        return accessTokenMap.get(cfg.getUserId());
    }

    /**
     * Tries to log in up to three times and returns the last token even if none is available.
     */
    private synchronized static GizwitsUserToken requestToken(Gizwits.Cfg cfg) {
        GizwitsUserToken result = null;
        for (int i = 0; i < 3; i++) {
            // Each attempt is a new login, with no pause between attempts.
            result = new GizwitsUserToken(login(cfg));
            if (result.isAvailable()) {
                break;
            }
        }
        return result;
    }

    // 登录，返回的登录令牌用于之后的请求
    public static String login(Gizwits.Cfg cfg) {
        String url = "https://api.gizwits.com/app/login";
        Map<String, String> headers = Gizwits.getBaseHeaders();
        headers.put("X-Gizwits-Application-Id", cfg.getAppId());
        Map<String, String> queryParas = new HashMap<>();
        queryParas.put("username", cfg.getUserId());
        queryParas.put("password", cfg.getUserPwd());
        // Returns the raw response body. GizwitsUserToken parses it.
        return HttpKit.post(Gizwits.getUrl(url), JsonKit.toJson(queryParas), headers);
    }

}
