/*
 * Parses a login answer into the token and its expiry time, and keeps the raw JSON. isAvailable is
 * the test the token cache uses.
 */
package com.torvoza.gizwits;

import com.kit.JsonKit;

import java.util.Map;

/**
 * 机智云用户token
 */
public class GizwitsUserToken {

    private String token;
    private Integer expires_in;
    private Long expiredTime;
    private String json;

    /**
     * Parse failures are rethrown as RuntimeException, so an answer that is not JSON ends
     * requestToken's retry loop with an exception.
     */
    public GizwitsUserToken(String jsonStr) {
        json = jsonStr;
        try {
            Map<String, Object> map = JsonKit.parseToMap(jsonStr);
            token = (String) map.get("token");
            // expire_at is read as epoch seconds. A missing field (an error answer) leaves the
            // token unavailable, so requestToken tries again.
            expires_in = map.get("expire_at") == null ? null : Integer.valueOf(map.get("expire_at").toString());
            // For example, expire_at 100 gives expiredTime 95000 ms.
            if (expires_in != null) {
                //提前5秒过期
                expiredTime = (expires_in - 5) * 1000L;
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public String getJson() {
        return json;
    }

    /**
     * False when there is no expiry, when the expiry has passed, or when there is no token.
     */
    public boolean isAvailable() {
        if (expiredTime == null) {
            return false;
        }
        if (expiredTime < System.currentTimeMillis()) {
            return false;
        }
        return token != null;
    }

    public String getToken() {
        return token;
    }

    public Integer getExpiresIn() {
        return expires_in;
    }

}
