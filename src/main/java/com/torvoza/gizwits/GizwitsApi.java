/*
 * Calls Gizwits app-level endpoints for captcha images, SMS codes and product association, and
 * wraps each raw response with GizwitsResult.create. The verification calls send the app id and an
 * app token fetched through GizwitsAppTokenApi, which caches tokens per app id. Association
 * instead sends the enterprise and product secrets in a JSON body to the enterprise host.
 */
package com.torvoza.gizwits;

import com.kit.HttpKit;
import com.kit.JsonKit;

import java.util.HashMap;
import java.util.Map;

/**
 * App 验证码与产品授权接口<br/>
 * 请确保配置正确<br/>
 */
public class GizwitsApi {
	
	private Gizwits.Cfg cfg;
	public GizwitsApi(Gizwits.Cfg cfg) {
		this.cfg = cfg;
	}
	
	/**
	 * 获取app_token<br/>
	 * 验证码等接口需要由app_token签名<br/>
	 * @return GizwitsAppToken 返回 token 异常则抛异常
	 */
	public GizwitsAppToken appToken() {
		return GizwitsAppTokenApi.getToken(cfg);
	}
	
	/**
	 * 获取图形验证码<br/>
	 * @return GizwitsResult
	 */
	public GizwitsResult captcha(){
		String url = "https://api.gizwits.com/app/verify/codes";
		Map<String, String> headers = Gizwits.getBaseHeaders();
		headers.put("X-Gizwits-Application-Id", cfg.getAppId());
		// appToken() reuses the cached token while it is still available, so this call may first
		// trigger a token request if the cached one has expired.
		headers.put("X-Gizwits-Application-Token", appToken().getToken());
		return GizwitsResult.create(cfg, HttpKit.get(Gizwits.getUrl(url), null, headers));
	}

	/**
	 * 获取短信验证码<br/>
	 * @param captcha_id 获取图形验证码返回的 captcha_id 字段值
	 * @param captcha_code 图形验证码
	 * @param phone 手机号
	 * @return GizwitsResult
	 */
	public GizwitsResult msgCodes(String captcha_id, String captcha_code, String phone){
		// Same path as captcha, but sent as a POST with a JSON body, while captcha uses GET and
		// checkCodes uses PUT on this same URL.
		String url = "https://api.gizwits.com/app/verify/codes";
		Map<String, String> headers = Gizwits.getBaseHeaders();
		headers.put("X-Gizwits-Application-Id", cfg.getAppId());
		headers.put("X-Gizwits-Application-Token", appToken().getToken());
		Map<String, String> queryParas = new HashMap<String, String>();
		queryParas.put("captcha_id", captcha_id);
		queryParas.put("captcha_code", captcha_code);
		queryParas.put("phone", phone);
		return GizwitsResult.create(cfg, HttpKit.post(Gizwits.getUrl(url), JsonKit.toJson(queryParas), headers));
	}
	
	/**
	 * 校验短信验证码<br/>
	 * @param phone 校验手机号码
	 * @param sms_code 用户短信验证码
	 * @return 是否正确
	 */
	public boolean checkCode(String phone, String sms_code){
		// Only the success flag of the PUT response is kept; the error code and message are
		// dropped.
		return checkCodes(phone, sms_code).isSucceed();
	}
	
	private GizwitsResult checkCodes(String phone, String sms_code){
		String url = "https://api.gizwits.com/app/verify/codes";
		Map<String, String> headers = Gizwits.getBaseHeaders();
		headers.put("X-Gizwits-Application-Id", cfg.getAppId());
		headers.put("X-Gizwits-Application-Token", appToken().getToken());
		Map<String, String> queryParas = new HashMap<String, String>();
		queryParas.put("phone", phone);
		queryParas.put("sms_code", sms_code);
		return GizwitsResult.create(cfg, HttpKit.put(Gizwits.getUrl(url), JsonKit.toJson(queryParas), headers));
	}
	
	/**
	 * 获取产品授权码<br/>
	 * 使用配置的 ProductKey,ProductSecret,EnterpriseId,EnterpriseSecret获取<br/>
	 * @return GizwitsResult
	 */
	public GizwitsResult association(){
		// Uses the enterprise host and only the base headers, with no app id or token; each of the
		// four product and enterprise getters throws if its value is unset.
		String url = "https://enterpriseapi.gizwits.com/v1/products/" + cfg.getProductKey()+ "/association";
		Map<String, String> queryParas = new HashMap<String, String>();
		queryParas.put("enterprise_id", cfg.getEnterpriseId());
		queryParas.put("enterprise_secret", cfg.getEnterpriseSecret());
		queryParas.put("product_secret", cfg.getProductSecret());
		return GizwitsResult.create(cfg, HttpKit.post(Gizwits.getUrl(url), JsonKit.toJson(queryParas), Gizwits.getBaseHeaders()));
	}
	
}
