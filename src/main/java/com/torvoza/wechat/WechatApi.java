/*
 * Wraps one Cfg and calls the public WeChat HTTP endpoints. Each remote method adds the access
 * token from AccessTokenApi to a fixed URL, sends a GET or POST through HttpKit and wraps the JSON
 * reply in WechatResult, whose constructor may trigger a token refresh. Message encryption,
 * decryption and signature checks pass the Cfg credentials to WechatKit. jsTicketConfig builds the
 * signed parameter map for the JS-SDK.
 */
package com.torvoza.wechat;

import com.torvoza.wechat.kit.WechatKit;
import com.kit.HashKit;
import com.kit.HttpKit;
import com.kit.JsonKit;
import com.kit.PathKit;
import com.kit.StrKit;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

/**
 * 公众平台通用接口 
 */
public class WechatApi {
	
	private Wechat.Cfg cfg;
	public WechatApi(Wechat.Cfg cfg) {
		this.cfg = cfg;
	}

	/**
	 * Called again for each request below, so every call goes back to AccessTokenApi with this
	 * cfg.
	 */
	public AccessToken accessToken() {
		return AccessTokenApi.getAccessToken(cfg);
	}
	
	public JsTicket jsTicket(Wechat.JsApiType jsApiType) {
		return JsTicketApi.getTicket(cfg, jsApiType);
	}

	/*********  common *********/
	
	
	/**
	 * 获取微信服务器ip地址
	 */
	private static String getCallbackIp_url = "https://api.weixin.qq.com/cgi-bin/getcallbackip?access_token=";
	public WechatResult getCallbackIp(){
		// The token is appended straight after "access_token=", so the URL constants must end with
		// that parameter.
		String jsonResult = HttpKit.get(getCallbackIp_url+accessToken().getAccessToken());
		return new WechatResult(cfg, jsonResult);
	}
	
	/**
	 * 发送模板消息
	 */
	private static String sendTemplate_url = "https://api.weixin.qq.com/cgi-bin/message/template/send?access_token=";
	/**
	 * The body is sent unchanged, so the caller must supply the complete template message JSON.
	 */
	public WechatResult sendTemplate(String jsonStr){
		String jsonResult= HttpKit.post(sendTemplate_url+accessToken().getAccessToken(), jsonStr);
		return new WechatResult(cfg, jsonResult);
	}
	
	
	/**
	 * 长链接转短链接接口
	 * @param longUrl
	 */
	private static String getShort_url = "https://api.weixin.qq.com/cgi-bin/shorturl?access_token=";
	public WechatResult getShortUrl(String longUrl){
		// Serialised to a body like {"action":"long2short","long_url":"<longUrl>"}.
		Map<String,Object> params = new HashMap<String, Object>();
		params.put("action", "long2short");
		params.put("long_url", longUrl);
		String jsonResult= HttpKit.post(getShort_url+accessToken().getAccessToken(),JsonKit.toJson(params));
		return new WechatResult(cfg, jsonResult);
	}
	
	/**
	 * 获取语义接口
	 */
	private static String semanticUrl = "https://api.weixin.qq.com/semantic/semproxy/search?access_token=";
	public WechatResult semantic(String jsonStr){
		String url = semanticUrl + accessToken().getAccessToken();
		String jsonResult= HttpKit.post(url, jsonStr);
		return new WechatResult(cfg, jsonResult);
	}
	
	
	/*********  Auto Reply *********/
	
	private static String getCurrentAutoreplyInfoUrl = "https://api.weixin.qq.com/cgi-bin/get_current_autoreply_info?access_token=";
	/**
	 * 获取自动回复规则
	 */
	public WechatResult getCurrent() {
		String jsonResult = HttpKit.get(getCurrentAutoreplyInfoUrl + accessToken().getAccessToken());
		return new WechatResult(cfg, jsonResult);
	}
	
	/**************  AES 加解密消息  ****************/	
	public String encrypt(String msg, String timestamp, String nonce) {
		// Needs appId, encodingAesKey and appToken all set; otherwise a Cfg getter throws before
		// WechatKit runs.
		return WechatKit.encrypt(cfg.getAppId(), cfg.getEncodingAesKey(), cfg.getAppToken(), msg, timestamp, nonce);
	}
	
	public String decrypt(String encryptedMsg, String timestamp, String nonce, String msgSignature) {
		return WechatKit.decrypt(cfg.getAppId(), cfg.getEncodingAesKey(), cfg.getAppToken(), encryptedMsg, timestamp, nonce, msgSignature);
	}
	
	/**************JS-SDK*********************/
	/**
	 * 检测是否符合微信sign签名
	 * signature 微信加密签名
	 */
	public boolean checkSignature(String signature,String timestamp,String nonce){
		// Reads only appToken, so this check works on a Cfg with no AES key or app secret.
		return WechatKit.checkSignature(cfg.getAppToken(), signature, timestamp, nonce);
	}
	
	/**
	 * 获取jsSDK签名,通过HttpServletRequest获得用户访问完整URL
	 */
	public Map<String, Object> jsTicketConfig(HttpServletRequest request){
		// Delegates to the String overload, using the URL that PathKit builds from the request.
		return this.jsTicketConfig(PathKit.getUri(request));
	}
	
	/**
	 * 获取jsSDK签名,URL为自定义访问URL
	 */
	public Map<String, Object> jsTicketConfig(String url){
		String ticket = this.jsTicket(Wechat.JsApiType.jsapi).getTicket();
		String nonceStr = StrKit.CreateNoncestr();
		// Milliseconds divided by 1000 gives whole seconds, e.g. 12345 ms becomes 12.
		Long timestamp = new Date().getTime()/1000;
		Map<String, Object> map = new HashMap <String, Object>(); 
		map.put("appId",cfg.getAppId());
		map.put("timestamp",timestamp);
		map.put("nonceStr", nonceStr);
		map.put("ticket", ticket);
		map.put("url", url);
		// The signed string uses lowercase, alphabetically ordered keys (jsapi_ticket, noncestr,
		// timestamp, url), unlike the map keys. It must reuse the ticket, nonce and timestamp
		// placed in the map above, which is why each is computed only once.
		map.put("signature", HashKit.sha1("jsapi_ticket="+ticket+"&noncestr="+nonceStr+"&timestamp="+timestamp+"&url="+url));
		return map;
	}
	
	
}
