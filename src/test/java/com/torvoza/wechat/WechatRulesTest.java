/*
 * Checks rules that run without starting StubServer: the MD5 pay signature against a fixed check
 * value, the signed WAP deep link, message encryption and decryption, server-token signature
 * checks, and how results read XML and JSON bodies.
 */
package com.torvoza.wechat;

import static org.junit.Assert.*;

import com.torvoza.wechat.kit.WechatKit;

import java.math.BigDecimal;
import java.net.URLDecoder;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

public class WechatRulesTest {

	@Test
	public void paySignMatchesTheCheckValueAndSignsTheDeepLink() throws Exception {
		Map<String, String> params = new HashMap<>();
		params.put("appid", "wxd930ea5d5a258f4f");
		params.put("mch_id", "10000100");
		params.put("device_info", "1000");
		params.put("body", "test");
		params.put("nonce_str", "ibuaiVcKdpRxkhJA");
		// sign and an empty attach are put into the map, and the expected value must still hold
		// with them present.
		params.put("sign", "ignored");
		params.put("attach", "");
		assertEquals("9A0A8659F005D6984697E2CA0A9CF3B7", WechatKit.createSign(params, "192006250b4c09247ec02edce69f6a2d"));

		Wechat.Cfg cfg = Wechat.getCfg();
		String link = new PaymentApi(cfg).getDeepLink("wx201410272009395522657a690389285100");
		assertTrue(link.startsWith("weixin://wap/pay?"));
		Map<String, String> signed = new HashMap<>();
		for (String pair : URLDecoder.decode(link.substring(17), "UTF-8").split("&")) {
			String[] kv = pair.split("=", 2);
			signed.put(kv[0], URLDecoder.decode(kv[1], "UTF-8"));
		}
		assertEquals("WAP", signed.get("package"));
		// Re-signing the decoded fields, with sign still among them, must give back the same sign.
		assertEquals(WechatKit.createSign(signed, cfg.getMchKey()), signed.get("sign"));
	}

	@Test
	public void messageCryptoRoundTripsAndRefusesAWrongSignature() {
		WechatApi api = Wechat.common();
		String msg = "<xml><Content><![CDATA[你好, world]]></Content></xml>";
		// The timestamp and nonce are fixed so that the signature can be recomputed below.
		String reply = api.encrypt(msg, "1409304348", "xxxxxx");
		Map<String, Object> fields = WechatKit.xmlToMap(reply);
		// The expected MsgSignature is SHA-1 over the server token, timestamp, nonce and
		// ciphertext, sorted and then joined.
		String[] signed = { "torvozatoken", "1409304348", "xxxxxx", (String) fields.get("Encrypt") };
		Arrays.sort(signed);
		assertEquals(com.kit.HashKit.sha1(String.join("", signed)), fields.get("MsgSignature"));
		assertEquals(msg, api.decrypt(reply, "1409304348", "xxxxxx", (String) fields.get("MsgSignature")));
		try {
			// Changing only the timestamp breaks the signature, and decrypt must then throw a
			// RuntimeException.
			api.decrypt(reply, "1409304349", "xxxxxx", (String) fields.get("MsgSignature"));
			fail("a wrong signature must be refused");
		} catch (RuntimeException expected) {
		}
		// Decrypting with a config that has another appId must also be refused, even though the
		// signature matches.
		Wechat.Cfg other = Wechat.getCfg().setAppId("wx0000000000000000");
		try {
			Wechat.common(other).decrypt(reply, "1409304348", "xxxxxx", (String) fields.get("MsgSignature"));
			fail("another appId must be refused");
		} catch (RuntimeException expected) {
		}
	}

	@Test
	public void checkSignatureUsesTheServerToken() {
		// sha1 of "1409304348", "torvozatoken" and "xxxxxx" sorted and joined
		String signature = com.kit.HashKit.sha1("1409304348torvozatokenxxxxxx");
		assertTrue(Wechat.common().checkSignature(signature, "1409304348", "xxxxxx"));
		assertFalse(Wechat.common().checkSignature(signature, "1409304348", "yyyyyy"));
	}

	@Test
	public void resultsReadXmlAndJson() {
		Wechat.Cfg cfg = Wechat.getCfg();
		cfg.setModule(Wechat.Module.Pay);
		WechatPayResult pay = WechatPayResult.create(cfg, "{\"out_trade_no\":\"1\"}",
				"<xml><return_code><![CDATA[SUCCESS]]></return_code><result_code>FAIL</result_code><err_code>ORDERPAID</err_code></xml>");
		// return_code SUCCESS together with result_code FAIL must count as a failure, with
		// err_code ORDERPAID mapped to its Chinese message.
		assertFalse(pay.isSucceed());
		assertEquals("商户订单已支付", pay.getErrorMsg());
		assertEquals("1", pay.getReqToMap().get("out_trade_no"));
		// An empty body with a null request must not count as success.
		assertFalse(WechatPayResult.create(cfg, null, "").isSucceed());

		// A nonzero errcode means failure, and for 47001 a mapped Chinese message is expected in
		// place of the raw errmsg.
		WechatResult json = new WechatResult(cfg, "{\"errcode\":47001,\"errmsg\":\"data format error\",\"n\":3,\"d\":1.5}");
		assertFalse(json.isSucceed());
		assertEquals(Integer.valueOf(3), json.getInt("n"));
		assertEquals(new BigDecimal("1.5"), json.getBigDecimal("d"));
		assertEquals("解析JSON/XML内容错误", json.getErrorMsg());
		// A JSON body with no errcode at all counts as success.
		assertTrue(new WechatResult(cfg, "{\"ip_list\":[\"127.0.0.1\"]}").isSucceed());
	}
}
