/*
 * Posts the caller's card JSON to the card-create endpoint, with an access token from
 * Wechat.common(cfg) appended to the URL, and wraps the raw reply in a WechatResult.
 */
package com.torvoza.wechat;

import com.kit.HttpKit;

public class CardApi {
	
	private Wechat.Cfg cfg;
	
	public CardApi(Wechat.Cfg cfg){
		this.cfg = cfg;
	}
	
	/**
	 * 卡券创建
	 */
	private static String cardCreateUrl = "https://api.weixin.qq.com/card/create?access_token=";
	public WechatResult create(String jsonStr) {
		String jsonResult = HttpKit.post(cardCreateUrl + Wechat.common(cfg).accessToken().getAccessToken(), jsonStr);
		return new WechatResult(cfg, jsonResult);
	}
}
