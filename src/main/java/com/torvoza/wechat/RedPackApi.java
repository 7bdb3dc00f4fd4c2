/*
 * Sends ordinary and group red packs and looks up a red-pack record. Every call goes through
 * WechatKit.requestSSl using the cfg that the constructor switched to the Transfer module. The two
 * send methods build nearly the same field set: wxappid comes from cfg rather than params, missing
 * amounts, counts and wishing text fall back to fixed defaults, and the scene, risk and
 * fund-authorizer fields pass through WechatKit.set.
 */
package com.torvoza.wechat;

import com.torvoza.wechat.kit.WechatKit;

import java.util.HashMap;
import java.util.Map;

public class RedPackApi {
	private Wechat.Cfg cfg;
	/**
	 * This sets the Transfer module on the cfg object passed in, as TransfersApi does: the
	 * red-pack return codes are in that table.
	 */
	public RedPackApi(Wechat.Cfg cfg){
		cfg.setModule(Wechat.Module.Transfer);
		this.cfg = cfg;
	}
	
	
	/**
	 * 发送红包
	 * @param params 参数
	 */
	private static String sendRedPackUrl = "https://api.mch.weixin.qq.com/mmpaymkttransfers/sendredpack";
	public WechatPayResult WechatResult(Map<String, String> params) {
		Map<String, String> queryParas = new HashMap<String, String>();
		queryParas.put("mch_billno", WechatKit.get(params, "mch_billno", ""));				//商户订单号
		queryParas.put("wxappid", cfg.getAppId());					//公众账号appid
		queryParas.put("send_name", WechatKit.get(params, "send_name", ""));				//商户名称
		queryParas.put("re_openid", WechatKit.get(params, "re_openid", ""));				//用户openid
		queryParas.put("total_amount", WechatKit.get(params, "total_amount", "1000"));				//付款金额
		queryParas.put("total_num", WechatKit.get(params, "total_num", "1"));					//红包发放总人数
		queryParas.put("wishing", WechatKit.get(params, "wishing", "红包祝福语"));					//红包祝福语
		queryParas.put("client_ip", WechatKit.get(params, "client_ip", "127.0.0.1"));				//Ip地址
		queryParas.put("act_name", WechatKit.get(params, "act_name", ""));					//活动名称
		queryParas.put("remark", WechatKit.get(params, "remark", ""));		//备注
		
		WechatKit.set(queryParas, params, "scene_id");						//场景id
		WechatKit.set(queryParas, params, "risk_info");						//活动信息
		WechatKit.set(queryParas, params, "consume_mch_id");				//资金授权商
		
		return WechatKit.requestSSl(cfg, sendRedPackUrl, queryParas);
	}
	
	
	/**
	 * 查询红包记录
	 * @param mch_billno 商户订单号
	 */
	private static String getHBInfo = "https://api.mch.weixin.qq.com/mmpaymkttransfers/gethbinfo";
	public WechatPayResult getHbInfo(String mch_billno /* 商户订单号 */) {
		Map<String, String> queryParas = new HashMap<String, String>();
		queryParas.put("mch_billno", mch_billno);
		// bill_type is always sent as MCHT alongside the order number passed in.
		queryParas.put("bill_type", "MCHT");
		return WechatKit.requestSSl(cfg, getHBInfo, queryParas);
	}
	
	
	/**
	 * 发送裂变红包
	 * @param params 参数
	 */
	private static String sendGroupRedPackUrl = "https://api.mch.weixin.qq.com/mmpaymkttransfers/sendgroupredpack";
	/**
	 * The group variant adds amt_type, which defaults to ALL_RAND, and sends no client_ip. Its
	 * other defaults match the single send.
	 */
	public WechatPayResult sendGroupRedPack(Map<String, String> params) {
		Map<String, String> queryParas = new HashMap<String, String>();
		queryParas.put("mch_billno", WechatKit.get(params, "mch_billno", ""));				//商户订单号
		queryParas.put("wxappid", cfg.getAppId());					//公众账号appid
		queryParas.put("send_name", WechatKit.get(params, "send_name", ""));				//商户名称
		queryParas.put("re_openid", WechatKit.get(params, "re_openid", ""));				//用户openid
		queryParas.put("total_amount", WechatKit.get(params, "total_amount", "1000"));				//付款金额
		queryParas.put("total_num", WechatKit.get(params, "total_num", "1"));					//红包发放总人数
		queryParas.put("amt_type", WechatKit.get(params, "amt_type", "ALL_RAND"));				//红包金额设置方式
		queryParas.put("wishing", WechatKit.get(params, "wishing", "红包祝福语"));					//红包祝福语
		queryParas.put("act_name", WechatKit.get(params, "act_name", ""));					//活动名称
		queryParas.put("remark", WechatKit.get(params, "remark", ""));		//备注
		
		WechatKit.set(queryParas, params, "scene_id");						//场景id
		WechatKit.set(queryParas, params, "risk_info");						//活动信息
		WechatKit.set(queryParas, params, "consume_mch_id");				//资金授权商
		
		return WechatKit.requestSSl(cfg, sendGroupRedPackUrl, queryParas);
	}
	
}
