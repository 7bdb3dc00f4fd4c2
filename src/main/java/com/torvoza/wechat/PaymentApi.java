package com.torvoza.wechat;

import com.torvoza.wechat.kit.WechatKit;
import com.kit.StrKit;

import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class PaymentApi {
	private Wechat.Cfg cfg;
	
	public PaymentApi(Wechat.Cfg cfg){
		cfg.setModule(Wechat.Module.Pay);
		this.cfg = cfg;
	}
	
	/**
	 * 统一下单
	 * @param params 参数
	 */
	private static String unifiedOrderUrl = "https://api.mch.weixin.qq.com/pay/unifiedorder";
	public WechatPayResult unifiedOrder(Map<String, String> params) {
		Map<String, String> queryParas = new HashMap<>();
		queryParas.put("body", WechatKit.get(params, "body", ""));							//商品描述
		queryParas.put("out_trade_no", WechatKit.get(params, "out_trade_no", ""));			//商户订单号
		queryParas.put("total_fee", WechatKit.get(params, "total_fee", ""));				//总金额
		queryParas.put("spbill_create_ip", WechatKit.get(params, "spbill_create_ip", "127.0.0.1"));							//终端IP
		queryParas.put("notify_url", WechatKit.get(params, "notify_url", cfg.getCallBackUrl()));	//通知地址
		queryParas.put("trade_type", WechatKit.get(params, "trade_type", Wechat.TradeType.JSAPI.name()));			//交易类型 
		queryParas.put("openid", WechatKit.get(params, "openid", ""));				//用户标识, 交易类型为JSAPI时 用户openId 必传 
		
		WechatKit.set(queryParas, params, "device_info");				//设备号
		WechatKit.set(queryParas, params, "detail");					//商品详细
		WechatKit.set(queryParas, params, "attach");					//附加数据
		WechatKit.set(queryParas, params, "fee_type");					//标价币种
		WechatKit.set(queryParas, params, "time_start");				//交易开始时间
		WechatKit.set(queryParas, params, "time_expire");				//交易结束时间
		WechatKit.set(queryParas, params, "goods_tag");					//商品标记
		WechatKit.set(queryParas, params, "product_id");				//商品ID
		WechatKit.set(queryParas, params, "limit_pay");					//指定支付方式
	
		return WechatKit.request(cfg, unifiedOrderUrl, queryParas);
	}
	
	
	/**
	 * 统一下单获取 prepay_id，生成 JSAPI 支付所需参数
	 * @param params
	 * @return
	 */
	public Map<String, String> toPay(Map<String, String> params) {
		WechatPayResult result = unifiedOrder(params);
		// An unsuccessful unified order throws a RuntimeException carrying the platform error
		// message, so no payment parameters are built without a prepay_id.
		if(!result.isSucceed()) {
			throw new RuntimeException(result.getErrorMsg());
		}
		
		Map<String, String> queryParas = new HashMap<>();
		queryParas.put("appId", cfg.getAppId());
		// The timestamp is whole seconds kept as a string. For example, 1234567 ms divided by 1000
		// gives "1234".
		queryParas.put("timeStamp", System.currentTimeMillis() / 1000 + "");
		queryParas.put("nonceStr", StrKit.CreateNoncestr());
		queryParas.put("package", "prepay_id=" + result.getStr("prepay_id"));
		queryParas.put("signType", "MD5");
		// paySign is computed from the map as it stands at this point, over the five entries above
		// and the merchant key. It must be put last, because anything added afterwards would not
		// be part of the signed set.
		queryParas.put("paySign", WechatKit.createSign(queryParas, cfg.getMchKey()));
	    return queryParas;
	}
	
	
	/**
	 * App调起支付时，调用此接口获取deepLink
	 * @param prepayId
	 * @return
	 */
	public String getDeepLink(String prepayId) {
		Map<String, String> queryParas = new HashMap<>();
	    queryParas.put("appid", cfg.getAppId());
	    queryParas.put("noncestr", StrKit.CreateNoncestr());
	    queryParas.put("package", "WAP");
	    queryParas.put("prepayid", prepayId);
	    queryParas.put("timestamp", System.currentTimeMillis() / 1000 + "");
	    // The sign is computed over the five fields above and then stored in the same map, so
	    // packageSign below works on all six.
	    String sign = WechatKit.createSign(queryParas, cfg.getMchKey());
	    queryParas.put("sign", sign);	//appid,noncestr,package,prepayid,sign,timestamp
	    
	    String packageSign = WechatKit.packageSign(queryParas, true);
	    String encodePackageSign = "";
	    try {
	    	encodePackageSign = WechatKit.urlEncode(packageSign);
		} catch (UnsupportedEncodingException e) {
		}
	    return "weixin://wap/pay?" + encodePackageSign;
	}
	
	
	/**
	 * 查询订单
	 */
	private static String orderQueryUrl = "https://api.mch.weixin.qq.com/pay/orderquery";
	/**
	 * Both order queries post to the same endpoint and differ only in the single identifier key
	 * they send.
	 */
	public WechatPayResult queryByTransactionId(String transaction_id 							/* 微信的订单号  */
										) {
		Map<String, String> queryParas = new HashMap<>();
		queryParas.put("transaction_id", transaction_id);
		return WechatKit.request(cfg, orderQueryUrl, queryParas);
	}

	public WechatPayResult queryByOutTradeNo(String out_trade_no								/* 商户订单号  */
										) {
		Map<String, String> queryParas = new HashMap<>();
		queryParas.put("out_trade_no", out_trade_no);
		return WechatKit.request(cfg, orderQueryUrl, queryParas);
	}
	
	/**
	 * 关闭订单
	 * @param out_trade_no 商户订单号
	 */
	private static String closeOrderUrl = "https://api.mch.weixin.qq.com/pay/closeorder";
	public WechatPayResult closeOrder(String out_trade_no 						 /* 商户订单号  */
										) {
		Map<String, String> queryParas = new HashMap<>();
		queryParas.put("out_trade_no", out_trade_no);
		return WechatKit.request(cfg, closeOrderUrl, queryParas);
	}
	
	
	/**
	 * 申请退款
	 * @param params 参数
	 */
	private static String refundUrl = "https://api.mch.weixin.qq.com/secapi/pay/refund";
	/**
	 * The caller's map is forwarded unchanged, with no defaults added.
	 */
	public WechatPayResult refund(Map<String, String> params) {
		return WechatKit.requestSSl(cfg, refundUrl, params);
	}
	
	
	
	/**
	 * 查询退款
	 * 提交退款申请后，通过调用该接口查询退款状态。
	 * @param params 参数
	 */
	private static String refundQueryUrl = "https://api.mch.weixin.qq.com/pay/refundquery";
	
	/**
	 * Shared by the four refund queries below. Each one passes a map holding exactly one lookup
	 * key.
	 */
	private WechatPayResult baseRefundQuery(Map<String, String> params){
		return WechatKit.request(cfg, refundQueryUrl, params);
	}
	
	public WechatPayResult refundQueryByTransactionId(String transaction_id                              /* 微信订单号查询 */
		) {
		Map<String, String> queryParas = new HashMap<>();
		queryParas.put("transaction_id", transaction_id);
		return baseRefundQuery(queryParas);
	}
	
	public WechatPayResult refundQueryByOutTradeNo(String out_trade_no                              /* 商户订单号查询 */
			) {
		Map<String, String> queryParas = new HashMap<>();
		queryParas.put("out_trade_no", out_trade_no);
		return baseRefundQuery(queryParas);
	}
	
	public WechatPayResult refundQueryByOutRefundNo(String out_refund_no  								/* 商户退款单号查询 */
		) {
		Map<String, String> queryParas = new HashMap<>();
		queryParas.put("out_refund_no", out_refund_no);
		return baseRefundQuery(queryParas);
	}
	
	public WechatPayResult refundQueryByRefundId(String refund_id  		  								/* 微信退款单号查询 */
		) {
		Map<String, String> queryParas = new HashMap<>();
		queryParas.put("refund_id", refund_id);
		return baseRefundQuery(queryParas);
	}

	
	
	
	/**
	 * 下载账单
	 */
	private static final String downloadBillUrl = "https://api.mch.weixin.qq.com/pay/downloadbill";
	public WechatPayResult downloadBill(Map<String, String> params) {
		// A new formatter is created on each call because SimpleDateFormat is not thread-safe.
		// When the caller gives no bill_date, it defaults to today's date as eight yyyyMMdd digits
		// in the JVM default time zone.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
		
		Map<String, String> queryParas = new HashMap<>();
		queryParas.put("bill_date", WechatKit.get(params, "bill_date", sdf.format(new Date())));			//对账单日期
		
		WechatKit.set(queryParas, params, "bill_type");									//账单类型
		WechatKit.set(queryParas, params, "device_info");								//设备号
		
		
		return WechatKit.request(cfg, downloadBillUrl, queryParas);
	}
}
