package com.torvoza.wechat;

import com.kit.HttpKit;
import com.kit.ParaMap;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class SnsApi {
	/**
	 * accessToken(code) 换得的网页授权 access_token, 按 openid 缓存, 供 getUserInfo 使用
	 */
	private static Map<String, SnsAccessToken> snsTokenMap = new ConcurrentHashMap<String, SnsAccessToken>();
	private Wechat.Cfg cfg;
	public SnsApi(Wechat.Cfg cfg){
		this.cfg = cfg;
	}
	
	/**
	 * 拉取用户信息(需scope为 snsapi_userinfo)
	 * @param openId openId
	 */
	private static String getUserInfo = "https://api.weixin.qq.com/sns/userinfo";
	public WechatResult getUserInfo(String openId) {
		// lang is fixed to zh_CN. The access_token is the one accessToken(code) got for this
		// openId; without one the request goes out with none and the platform refuses it.
		SnsAccessToken snsToken = snsTokenMap.get(openId);
		ParaMap pm = ParaMap.create("access_token", snsToken == null ? null : snsToken.getAccessToken()).put("openid", openId).put("lang", "zh_CN");
		return new WechatResult(cfg, HttpKit.get(getUserInfo, pm.getData()));
	}
	
	/**
	 * 构造获取snsAccessToken的方法
	 * @param redirect_uri 实现了code到snsAccessToken转换的页面或接口,
	 * 						必须先经过 index方法(自定义)使用 getAuthorizeURL 获取code, 才能在authorize方法(自定义)中使用 accessToken 方法获取到snsAccessToken. 
	 * 							步骤为: 1. 先使用 getAuthorizeURL 方法生成url, 用户在里面授权
	 * 							     2. 微信跳转到redirect_uri并向其拼上参数 ?code=xxxx&state=xxx
	 *                          	 3. 从此参数中获取到code,并使用 accessToken(code) 方法获取到snsAccessToken
	 * @return URL
	 */
	public String getAuthorizeURL(String redirect_uri, boolean snsapiBase) {
		// A null state is passed through, so how it is handled is left to SnsAccessTokenApi.
		return getAuthorizeURL (redirect_uri, null, snsapiBase);
	}
	
	/**
	 * 构造获取snsAccessToken的方法
	 * @param redirect_uri 实现了code到snsAccessToken转换的页面或接口,
	 * 						必须先经过 index方法(自定义)使用 getAuthorizeURL 获取code, 才能在authorize方法(自定义)中使用 accessToken 方法获取到snsAccessToken. 
	 * 							步骤为: 1. 先使用 getAuthorizeURL 方法生成url, 用户在里面授权
	 * 							     2. 微信跳转到redirect_uri并向其拼上参数 ?code=xxxx&state=xxx
	 *                          	 3. 从此参数中获取到code,并使用 accessToken(code) 方法获取到snsAccessToken
	 * @return URL
	 */
	public String getAuthorizeURL(String redirect_uri, String state, boolean snsapiBase) {
		// Only this cfg's appId is added. redirect_uri, state and snsapiBase are passed through
		// unchanged.
		return SnsAccessTokenApi.getAuthorizeURL(cfg.getAppId(), redirect_uri, state, snsapiBase);
	}
	
	
	/**
	 * 生成 qrConnectURL, 用于生成带登录二维码的 URL
	 * @param redirect_uri 实现了code到snsAccessToken转换的页面或接口,
	 * 						必须先生成二维码链接, 然后把链接转换为二维码给用户扫描授权
	 * 							才能在authorize方法(自定义)中使用 accessToken 方法获取到snsAccessToken. 
	 * 							步骤为: 1. 先使用 getQrConnectURL 方法生成二维码链接, 用户用微信扫描此二维码链接里授权
	 * 							     2. 微信跳转到 redirect_uri 并向其拼上参数 ?code=xxxx&state=xxx
	 *                          	 3. 从此参数中获取到code,并使用 accessToken(code) 方法获取到snsAccessToken
	 * @return URL
	 */
	public String getQrConnectURL(String redirect_uri) {
		// A null state is passed through unchanged.
		return getQrConnectURL(redirect_uri, null);
	}
	
	
	/**
	 * 生成 qrConnectURL, 用于生成带登录二维码的 URL
	 * @param redirect_uri 实现了code到snsAccessToken转换的页面或接口,
	 * 						必须先生成二维码链接, 然后把链接转换为二维码给用户扫描授权
	 * 							才能在authorize方法(自定义)中使用 accessToken 方法获取到snsAccessToken. 
	 * 							步骤为: 1. 先使用 getQrConnectURL 方法生成二维码链接, 用户用微信扫描此二维码链接里授权
	 * 							     2. 微信跳转到 redirect_uri 并向其拼上参数 ?code=xxxx&state=xxx
	 *                          	 3. 从此参数中获取到code,并使用 accessToken(code) 方法获取到snsAccessToken
	 * @return URL
	 */
	public String getQrConnectURL(String redirect_uri, String state) {
		// Only this cfg's appId is added to the caller's redirect_uri and state.
		return SnsAccessTokenApi.getQrConnectURL(cfg.getAppId(), redirect_uri, state);
	}
	
	
	
	/**
	 * 用于拿到 code 以后获取用户的 accessToken
	 * @param code oauth2.0 授权过程中微信回跳链接会自带生成好了的 code
	 */
	public SnsAccessToken accessToken(String code) {
		// This needs both appId and appSecret from cfg. Each code arrives with a single redirect
		// to redirect_uri, so it is exchanged once.
		SnsAccessToken snsToken = SnsAccessTokenApi.getSnsAccessToken(cfg.getAppId(), cfg.getAppSecret(), code);
		if (snsToken.getOpenid() != null) {
			snsTokenMap.put(snsToken.getOpenid(), snsToken);
		}
		return snsToken;
	}
	
	
	
}
