/*
 * Wraps an XML reply from the payment API together with the request string that produced it.
 * isSucceed checks return_code and result_code. getErrorMsg prefers the description ReturnCode
 * holds for the Cfg's module. toPay turns a successful prepay reply into the signed parameters a
 * client needs to start payment.
 */
package com.torvoza.wechat;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.torvoza.BaseResult;
import com.torvoza.wechat.kit.WechatKit;
import com.kit.JsonKit;
import com.kit.StrKit;

import java.util.HashMap;
import java.util.Map;

/**
 * 微信支付结果
 */
public class WechatPayResult extends BaseResult {

	private String reqStr;
	
	public WechatPayResult(Wechat.Cfg cfg, String reqStr, String xmlStr) {
		super(cfg, xmlStr);
		this.reqStr = reqStr;
	}
	
	public static WechatPayResult create(Wechat.Cfg cfg, String reqStr, String xmlStr) {
		return new WechatPayResult(cfg, reqStr, xmlStr);
	}
	
	@Override
	public Wechat.Cfg getCfg() {
		return super.getCfg();
	}
	
	@Override
	public boolean isSucceed(){
		// Both codes SUCCESS gives true. FAIL with no result_code gives false. No parsed
		// attributes gives true only for non-blank raw text. Any other mix, e.g. return_code
		// SUCCESS with result_code FAIL, gives false.
		if (attrs != null 
				&& getStr("return_code") != null 
				&& "SUCCESS".equals(getStr("return_code"))
				&& getStr("result_code") != null 
				&& "SUCCESS".equals(getStr("result_code"))) {
			return true;
		}else if (attrs != null 
				&& getStr("return_code") != null
				&& "FAIL".equals(getStr("return_code"))
				&& getStr("result_code") == null) {
			return false;
		}else if (attrs == null ) {
			// 对账单成功时返回的是文本而非 XML; 空响应为失败
			return !StrKit.isBlank(str);
		}else {
			return false;
		}
	}
	
	@Override
	public String getErrorCode() {
		return getStr("err_code");
	}
	
	@Override
	public String getErrorMsg(){
		String errorCode = getErrorCode();
		if (errorCode != null) {
			Wechat.Cfg cfg = getCfg();
			// The lookup uses the Cfg's module, so a Pay config reads Pay descriptions.
			String result = ReturnCode.get(cfg.getModule(), errorCode);
			if (result != null) {
				return result;
			}
		}
		// When the call itself went through, the business error is in err_code_des; otherwise
		// return_msg explains the failure.
		if (getStr("return_code") != null && "SUCCESS".equals(getStr("return_code"))) {
			return getStr("err_code_des");
		} else {
			return getStr("return_msg");
		}
	}
	
	public String getReqStr() {
		return reqStr;
	}
	
	public Map<String, Object> getReqToMap() {
		// reqStr is parsed with JsonKit, so it must be JSON text even though the reply is XML.
		return JsonKit.parseToMap(reqStr);
	}
	
	public JSONObject getReqToJson() {
		if (getReqToMap() != null) return (JSONObject) JSON.toJSON(getReqToMap());
		else return null;
	}
	
	public String getReqToJsonString() {
		if (this.getReqToJson() != null) return getReqToJson().toJSONString();
		else return null;
	}
	
	public Map<String, String> toPay() {
		// Throws with getErrorMsg's text, so the prepay_id is never read from a failed reply.
		if (!isSucceed()) {
			throw new RuntimeException(getErrorMsg());
		}
		Wechat.Cfg cfg = getCfg();
		Map<String, String> queryParas = new HashMap<String, String>();
		queryParas.put("appId", cfg.getAppId());
		// Seconds since the epoch, sent as a string.
		queryParas.put("timeStamp", System.currentTimeMillis()/1000+"");
		queryParas.put("nonceStr", StrKit.CreateNoncestr());
		queryParas.put("package", "prepay_id=" + getStr("prepay_id"));
		queryParas.put("signType", "MD5");
		// Signed over the five entries put before it, so paySign must be added last or it would
		// sign itself.
		queryParas.put("paySign", WechatKit.createSign(queryParas, cfg.getMchKey()));
		return queryParas;
	}
	
}
