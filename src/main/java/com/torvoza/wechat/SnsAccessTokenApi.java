/*
 * Builds the two OAuth entry URLs that send a user to WeChat with an app id and a return address.
 * It then trades the returned code for an SnsAccessToken. Both URLs come from buildURL and differ
 * only in base address and scope.
 */
package com.torvoza.wechat;

import com.kit.HttpKit;
import com.kit.ParaMap;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * 网页授权: 构造授权 URL, 用 code 换取 SnsAccessToken
 */
public class SnsAccessTokenApi {

	private static String authorize_uri = "https://open.weixin.qq.com/connect/oauth2/authorize";
	private static String qrconnect_url = "https://open.weixin.qq.com/connect/qrconnect";
	private static String url = "https://api.weixin.qq.com/sns/oauth2/access_token";

	public static String getAuthorizeURL(String appId, String redirect_uri, String state, boolean snsapiBase) {
		// When snsapiBase is true the scope is snsapi_base; when false it is snsapi_userinfo.
		return buildURL(authorize_uri, appId, redirect_uri, snsapiBase ? "snsapi_base" : "snsapi_userinfo", state);
	}

	public static String getQrConnectURL(String appId, String redirect_uri, String state) {
		return buildURL(qrconnect_url, appId, redirect_uri, "snsapi_login", state);
	}

	/**
	 * state 为 null 时不拼接
	 */
	private static String buildURL(String base, String appId, String redirect_uri, String scope, String state) {
		StringBuilder sb = new StringBuilder(base).append("?appid=").append(appId);
		try {
			// Only redirect_uri is URL-encoded. appId and state are appended as given, so they
			// must already be URL-safe.
			sb.append("&redirect_uri=").append(URLEncoder.encode(redirect_uri, "UTF-8"));
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}
		sb.append("&response_type=code&scope=").append(scope);
		if (state != null) {
			sb.append("&state=").append(state);
		}
		// The #wechat_redirect fragment always comes last, after any state.
		return sb.append("#wechat_redirect").toString();
	}

	public static SnsAccessToken getSnsAccessToken(String appId, String secret, String code) {
		ParaMap pm = ParaMap.create("appid", appId).put("secret", secret).put("code", code).put("grant_type", "authorization_code");
		return new SnsAccessToken(HttpKit.get(url, pm.getData()));
	}
}
