/*
 * Stand-in for WeChat Pay (api.mch.weixin.qq.com); not part of the library.
 * XML in and out; it checks each sign with the merchant key of config.properties, remembers the
 * orders, refunds, red packs and transfers it was sent and answers from them. It never reports an
 * order paid on its own: only a test's call to markPaid does.
 */
package stub;

import stub.StubServer.Resp;

import com.kit.ConfigKit;
import com.kit.StrKit;
import com.torvoza.wechat.kit.WechatKit;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class PayStub implements StubServer.Handler {

	private final Map<String, Map<String, String>> orders = new LinkedHashMap<>();
	private final List<Map<String, String>> refunds = new ArrayList<>();
	private final Map<String, Map<String, String>> redPacks = new HashMap<>();
	private final Map<String, Map<String, String>> transfers = new HashMap<>();
	private long balance = 10000000; // 商户余额, 单位分
	private long serial = 1000;

	/** For tests: the order is paid, as a user's payment would make it; returns its transaction_id. */
	public synchronized String markPaid(String outTradeNo) {
		Map<String, String> order = orders.get(outTradeNo);
		// Only the stored state changes here. Unlike WeChat Pay, no payment notice is posted to
		// the order's notify_url, so a test that needs one has to deliver it itself.
		order.put("trade_state", "SUCCESS");
		order.put("transaction_id", "4200" + next());
		return order.get("transaction_id");
	}

	private String next() {
		return new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()) + (++serial);
	}

	@Override
	public synchronized Resp handle(StubServer.Req req) {
		Map<String, String> params = new HashMap<>();
		WechatKit.xmlToMap(req.body).forEach((k, v) -> params.put(k, (String) v));
		if (!WechatKit.createSign(params, ConfigKit.get("wechat_mchKey")).equals(params.get("sign"))) {
			return xml(pairs("return_code", "FAIL", "return_msg", "签名错误"));
		}
		if ((req.path.startsWith("/secapi/") || req.path.startsWith("/mmpaymkttransfers/")) && !req.clientCert) {
			return fail("CA_ERROR", "证书出错");
		}
		Map<String, String> order = find(params);
		switch (req.path) {
		case "/pay/unifiedorder":
			for (String name : new String[] { "body", "out_trade_no", "total_fee", "spbill_create_ip", "notify_url", "trade_type" }) {
				if (StrKit.isBlank(params.get(name))) {
					return fail("LACK_PARAMS", "缺少参数" + name);
				}
			}
			if ("JSAPI".equals(params.get("trade_type")) && StrKit.isBlank(params.get("openid"))) {
				return fail("LACK_PARAMS", "缺少参数openid");
			}
			if (order != null) {
				return fail("OUT_TRADE_NO_USED", "商户订单号重复");
			}
			orders.put(params.get("out_trade_no"), pairs("out_trade_no", params.get("out_trade_no"), "total_fee", params.get("total_fee"),
					"trade_type", params.get("trade_type"), "trade_state", "NOTPAY", "bill_date", new SimpleDateFormat("yyyyMMdd").format(new Date())));
			String prepayId = "wx" + next();
			return success("trade_type", params.get("trade_type"), "prepay_id", prepayId,
					"code_url", "NATIVE".equals(params.get("trade_type")) ? "weixin://wxpay/bizpayurl?pr=" + prepayId : null);
		case "/pay/orderquery":
			return order == null ? fail("ORDERNOTEXIST", "此交易订单号不存在") : success(order);
		case "/pay/closeorder":
			if (order == null) {
				return fail("ORDERNOTEXIST", "此交易订单号不存在");
			}
			if ("SUCCESS".equals(order.get("trade_state"))) {
				return fail("ORDERPAID", "商户订单已支付");
			}
			order.put("trade_state", "CLOSED");
			return success();
		case "/secapi/pay/refund":
			if (order == null) {
				return fail("ORDERNOTEXIST", "此交易订单号不存在");
			}
			if (!"SUCCESS".equals(order.get("trade_state"))) {
				return fail("TRADE_STATE_ERROR", "订单状态错误");
			}
			long fee = amount(params.get("refund_fee"));
			// Each refund is checked against the order's total_fee on its own, and a repeated
			// out_refund_no adds another refund. WeChat Pay caps the sum of an order's refunds at
			// its total and treats a repeated out_refund_no as the same refund.
			if (StrKit.isBlank(params.get("out_refund_no")) || fee <= 0 || fee > amount(order.get("total_fee"))) {
				return fail("PARAM_ERROR", "参数错误");
			}
			Map<String, String> refund = pairs("transaction_id", order.get("transaction_id"), "out_trade_no", order.get("out_trade_no"),
					"out_refund_no", params.get("out_refund_no"), "refund_id", "5000" + next(), "refund_fee", String.valueOf(fee));
			refunds.add(refund);
			return success(refund);
		case "/pay/refundquery":
			Map<String, String> answer = new LinkedHashMap<>();
			for (Map<String, String> r : refunds) {
				for (String id : new String[] { "transaction_id", "out_trade_no", "out_refund_no", "refund_id" }) {
					if (params.get(id) != null && params.get(id).equals(r.get(id))) {
						int n = answer.size() / 4;
						answer.put("out_refund_no_" + n, r.get("out_refund_no"));
						answer.put("refund_id_" + n, r.get("refund_id"));
						answer.put("refund_fee_" + n, r.get("refund_fee"));
						// Every refund reads as SUCCESS at once, whereas at WeChat Pay a refund
						// can first be PROCESSING.
						answer.put("refund_status_" + n, "SUCCESS");
						break;
					}
				}
			}
			if (answer.isEmpty()) {
				return fail("REFUNDNOTEXIST", "退款订单查询失败");
			}
			answer.put("refund_count", String.valueOf(answer.size() / 4));
			return success(answer);
		case "/pay/downloadbill":
			StringBuilder bill = new StringBuilder("交易时间,公众账号ID,商户号,微信订单号,商户订单号,交易状态,总金额\n");
			int lines = 0;
			for (Map<String, String> o : orders.values()) {
				if (o.get("bill_date").equals(params.get("bill_date"))) {
					bill.append('`').append(String.join(",`", o.get("bill_date"), params.get("appid"), params.get("mch_id"),
							String.valueOf(o.get("transaction_id")), o.get("out_trade_no"), o.get("trade_state"), o.get("total_fee"))).append('\n');
					lines++;
				}
			}
			return lines == 0 ? xml(pairs("return_code", "FAIL", "return_msg", "No Bill Exist")) : new Resp(200, "text/plain;charset=UTF-8", bill.toString());
		case "/mmpaymkttransfers/sendredpack":
		case "/mmpaymkttransfers/sendgroupredpack":
			Resp refused = draw(params.get("total_amount"));
			if (refused != null) {
				return refused;
			}
			Map<String, String> redPack = pairs("mch_billno", params.get("mch_billno"), "re_openid", params.get("re_openid"),
					"total_amount", params.get("total_amount"), "total_num", params.get("total_num"), "send_listid", "1000041701" + next(), "status", "SENT");
			redPacks.put(params.get("mch_billno"), redPack);
			return success(redPack);
		case "/mmpaymkttransfers/gethbinfo":
			Map<String, String> found = redPacks.get(params.get("mch_billno"));
			return found == null ? fail("NOT_FOUND", "指定单号数据不存在") : success(found);
		case "/mmpaymkttransfers/promotion/transfers":
			refused = draw(params.get("amount"));
			if (refused != null) {
				return refused;
			}
			Map<String, String> transfer = pairs("partner_trade_no", params.get("partner_trade_no"), "openid", params.get("openid"),
					"payment_amount", params.get("amount"), "payment_no", "1000018301" + next(),
					"payment_time", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()), "status", "SUCCESS");
			transfers.put(params.get("partner_trade_no"), transfer);
			return success(transfer);
		case "/mmpaymkttransfers/gettransferinfo":
			found = transfers.get(params.get("partner_trade_no"));
			return found == null ? fail("NOT_FOUND", "指定单号数据不存在") : success(found);
		}
		return null;
	}

	/** The order named by transaction_id or out_trade_no, or null. */
	private Map<String, String> find(Map<String, String> params) {
		for (Map<String, String> order : orders.values()) {
			if (params.get("out_trade_no") != null ? params.get("out_trade_no").equals(order.get("out_trade_no"))
					: params.get("transaction_id") != null && params.get("transaction_id").equals(order.get("transaction_id"))) {
				return order;
			}
		}
		return null;
	}

	/** Takes the amount from the merchant's balance, or answers why not. */
	private Resp draw(String value) {
		long amount = amount(value);
		if (amount < 100) {
			return fail("AMOUNT_LIMIT", "付款金额不能小于最低限额");
		}
		if (amount > balance) {
			return fail("NOTENOUGH", "余额不足");
		}
		balance -= amount;
		return null;
	}

	private static long amount(String value) {
		try {
			return Long.parseLong(value);
		} catch (NumberFormatException e) {
			return -1;
		}
	}

	private static Map<String, String> pairs(String... pairs) {
		Map<String, String> map = new LinkedHashMap<>();
		for (int i = 0; i < pairs.length; i += 2) {
			if (pairs[i + 1] != null) {
				map.put(pairs[i], pairs[i + 1]);
			}
		}
		return map;
	}

	private static Resp success(String... pairs) {
		return success(pairs(pairs));
	}

	private static Resp success(Map<String, String> fields) {
		// Answers carry no sign, nonce_str, appid or mch_id, whereas WeChat Pay signs its XML
		// replies.
		Map<String, String> map = pairs("return_code", "SUCCESS", "result_code", "SUCCESS");
		map.putAll(fields);
		return xml(map);
	}

	private static Resp fail(String errCode, String errCodeDes) {
		return xml(pairs("return_code", "SUCCESS", "result_code", "FAIL", "err_code", errCode, "err_code_des", errCodeDes));
	}

	private static Resp xml(Map<String, String> fields) {
		StringBuilder sb = new StringBuilder("<xml>");
		fields.forEach((k, v) -> sb.append('<').append(k).append("><![CDATA[").append(v).append("]]></").append(k).append('>'));
		return new Resp(200, "text/xml;charset=UTF-8", sb.append("</xml>").toString());
	}
}
