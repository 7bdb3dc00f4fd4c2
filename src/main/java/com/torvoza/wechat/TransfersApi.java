/*
 * Pays a user from the merchant account and looks up such payments by merchant order number. Both
 * calls go through WechatKit.requestSSl using a cfg whose module the constructor sets to Transfer.
 */
package com.torvoza.wechat;

import com.torvoza.wechat.kit.WechatKit;

import java.util.HashMap;
import java.util.Map;

/**
 * 企业付款
 */
public class TransfersApi {
	private Wechat.Cfg cfg;
	
	public TransfersApi(Wechat.Cfg cfg){
		cfg.setModule(Wechat.Module.Transfer);
		this.cfg = cfg;
	}
	
	/**
	 * 企业付款
	 * @param params 参数
	 */
	private static String transfersUrl = "https://api.mch.weixin.qq.com/mmpaymkttransfers/promotion/transfers";
	/**
	 * mch_appid and mchid come from cfg, not from params. check_name defaults to NO_CHECK and
	 * spbill_create_ip to 127.0.0.1. The other required fields default to empty strings, while
	 * device_info and re_user_name go through WechatKit.set with no default.
	 */
	public WechatPayResult transfers(Map<String, String> params) {
		Map<String, String> queryParas = new HashMap<>();
		queryParas.put("mch_appid", cfg.getAppId());											//商户appid
		queryParas.put("mchid", cfg.getMchId());													//商户号
		queryParas.put("partner_trade_no", WechatKit.get(params, "partner_trade_no", ""));			//商户订单号
		queryParas.put("openid", WechatKit.get(params, "openid", ""));										//用户openid
		queryParas.put("check_name", WechatKit.get(params, "check_name", "NO_CHECK"));						//NO_CHECK：不校验真实姓名
		queryParas.put("amount", WechatKit.get(params, "amount", ""));											//企业付款金额，单位为分
		queryParas.put("desc", WechatKit.get(params, "desc", ""));										//企业付款操作说明信息
		queryParas.put("spbill_create_ip", WechatKit.get(params, "spbill_create_ip", "127.0.0.1"));						//调用接口的机器Ip地址
		
		WechatKit.set(queryParas, params, "device_info");
		WechatKit.set(queryParas, params, "re_user_name");
		
		return WechatKit.requestSSl(cfg, transfersUrl, queryParas);
	}
	
	/**
	 * 企业付款查询
	 * @param partner_trade_no 需要查询的付款单的商户订单号
	 */
	private static String transfersQueryUrl = "https://api.mch.weixin.qq.com/mmpaymkttransfers/gettransferinfo";
	/**
	 * Sends only partner_trade_no. Unlike transfers, this method adds neither the appid nor the
	 * mchid to the map.
	 */
	public WechatPayResult transfersQueryByOutTradeNo(String partner_trade_no) {
		Map<String, String> queryParas = new HashMap<>();
		queryParas.put("partner_trade_no", partner_trade_no);
		return WechatKit.requestSSl(cfg, transfersQueryUrl, queryParas);
	}
}
