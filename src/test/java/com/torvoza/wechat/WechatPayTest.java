/*
 * Drives the payment, red-pack and transfer clients through order placement, queries, closing,
 * refunds, bills and signing against StubServer, which is started in process once for the class.
 * params builds a map from alternating keys and values, and order fills in a 200-fen order for one
 * payer. Every test builds its order and bill numbers from a letter prefix plus System.nanoTime,
 * so the numbers never repeat in the shared StubServer and the duplicate-order check stays out of
 * the way.
 */
package com.torvoza.wechat;

import static org.junit.Assert.*;

import com.torvoza.wechat.kit.WechatKit;

import java.util.HashMap;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

import stub.StubServer;

public class WechatPayTest {

	@BeforeClass
	public static void standIn() {
		StubServer.inProcess();
	}

	/**
	 * Arguments are read two at a time, key then value, so an odd count throws
	 * ArrayIndexOutOfBoundsException on the last key. A repeated key keeps its last value.
	 */
	private static Map<String, String> params(String... pairs) {
		Map<String, String> params = new HashMap<>();
		for (int i = 0; i < pairs.length; i += 2) {
			params.put(pairs[i], pairs[i + 1]);
		}
		return params;
	}

	private static Map<String, String> order(String no, String tradeType) {
		// total_fee is in fen, so 200 means two yuan; the refund amounts later in this class are
		// measured against it.
		return params("body", "测试商品", "out_trade_no", no, "total_fee", "200", "trade_type", tradeType, "openid", "oPayUser");
	}

	@Test
	public void orderIsPlacedQueriedAndClosed() {
		PaymentApi pay = Wechat.pay();
		String no = "A" + System.nanoTime();
		WechatPayResult placed = pay.unifiedOrder(order(no, "NATIVE"));
		assertTrue(placed.isSucceed());
		// For a NATIVE order the test expects code_url to end with the prepay_id.
		assertTrue(placed.getStr("code_url").endsWith(placed.getStr("prepay_id")));
		// getReqToJson exposes the request that was sent, so the order number is checked on the
		// request side.
		assertEquals(no, placed.getReqToJson().getString("out_trade_no"));
		// Reusing the same number must give the duplicate-order message. The next call leaves out
		// trade_type and openid and expects the missing-parameter message.
		assertEquals("商户订单号重复", pay.unifiedOrder(order(no, "NATIVE")).getErrorMsg());
		assertEquals("缺少参数", pay.unifiedOrder(params("body", "b", "out_trade_no", no + "x", "total_fee", "1")).getErrorMsg());

		assertEquals("NOTPAY", pay.queryByOutTradeNo(no).getStr("trade_state"));
		assertTrue(pay.closeOrder(no).isSucceed());
		assertEquals("CLOSED", pay.queryByOutTradeNo(no).getStr("trade_state"));
		assertEquals("此交易订单号不存在", pay.queryByOutTradeNo("missing").getErrorMsg());

		// A config with the wrong merchant key must make the query fail with the signature error.
		WechatPayResult unsigned = Wechat.pay(Wechat.getCfg().setMchKey("wrong")).queryByOutTradeNo(no);
		assertFalse(unsigned.isSucceed());
		assertEquals("签名错误", unsigned.getErrorMsg());
	}

	@Test
	public void paidOrderIsRefundedAndTheRefundFoundByEachId() {
		PaymentApi pay = Wechat.pay();
		String no = "B" + System.nanoTime();
		pay.unifiedOrder(order(no, "JSAPI"));
		// markPaid sets the order to paid inside StubServer and returns its transaction id, as if
		// the payer had completed payment.
		String transactionId = StubServer.inProcess().pay.markPaid(no);
		assertEquals("SUCCESS", pay.queryByTransactionId(transactionId).getStr("trade_state"));
		// Once an order is paid it can no longer be closed.
		assertEquals("商户订单已支付", pay.closeOrder(no).getErrorMsg());

		// A refund_fee of 300 is more than the total_fee of 200 and must be refused with a
		// parameter error; 150 then fits within it.
		Map<String, String> refund = params("out_trade_no", no, "out_refund_no", "R" + no, "total_fee", "200", "refund_fee", "300", "op_user_id", "1");
		assertEquals("参数错误", pay.refund(refund).getErrorMsg());
		refund.put("refund_fee", "150");
		// The refund goes through a second client from Wechat.pay(), so the refund state has to
		// persist between client instances.
		WechatPayResult refunded = Wechat.pay().refund(refund);
		assertTrue(refunded.isSucceed());
		String refundId = refunded.getStr("refund_id");
		// Each of the four lookup keys must find the single refund at index 0 of the numbered
		// refund fields.
		for (WechatPayResult found : new WechatPayResult[] { pay.refundQueryByTransactionId(transactionId),
				pay.refundQueryByOutTradeNo(no), pay.refundQueryByOutRefundNo("R" + no), pay.refundQueryByRefundId(refundId) }) {
			assertEquals("1", found.getStr("refund_count"));
			assertEquals(refundId, found.getStr("refund_id_0"));
			assertEquals("SUCCESS", found.getStr("refund_status_0"));
		}
	}

	@Test
	public void payMapsCarryAPaySignThatVerifies() {
		PaymentApi pay = Wechat.pay();
		String mchKey = Wechat.getCfg().getMchKey();
		Map<String, String> toPay = pay.toPay(order("C" + System.nanoTime(), "JSAPI"));
		// toPay is expected to place the order and return JSAPI parameters whose package is
		// prepay_id= followed by the id.
		assertTrue(toPay.get("package").startsWith("prepay_id=wx"));
		// paySign is removed before re-signing because the remaining fields are the ones it was
		// computed over. timeStamp must be in whole seconds, which is why the current time is
		// divided by 1000.
		String paySign = toPay.remove("paySign");
		assertEquals(WechatKit.createSign(toPay, mchKey), paySign);
		assertTrue(Long.parseLong(toPay.get("timeStamp")) <= System.currentTimeMillis() / 1000);

		// The same checks apply when toPay is called on a unifiedOrder result.
		Map<String, String> again = pay.unifiedOrder(order("D" + System.nanoTime(), "JSAPI")).toPay();
		paySign = again.remove("paySign");
		assertEquals(WechatKit.createSign(again, mchKey), paySign);
		assertTrue(Long.parseLong(again.get("timeStamp")) <= System.currentTimeMillis() / 1000);
	}

	@Test
	public void billListsTheDaysOrders() {
		PaymentApi pay = Wechat.pay();
		String no = "E" + System.nanoTime();
		pay.unifiedOrder(order(no, "NATIVE"));
		// A null map is expected to request the current day's bill, which must list the order just
		// placed, with its value starting with a backtick.
		WechatPayResult bill = pay.downloadBill(null);
		assertTrue(bill.isSucceed());
		assertTrue(bill.getStr().contains("`" + no + ","));
		// A date with no orders must give the No Bill Exist error.
		WechatPayResult none = pay.downloadBill(params("bill_date", "20000101"));
		assertFalse(none.isSucceed());
		assertEquals("No Bill Exist", none.getErrorMsg());
	}

	@Test
	public void redPacksAreSentLookedUpAndHeldToTheMinimum() {
		RedPackApi redPack = Wechat.redPack(Wechat.getCfg());
		String billno = "H" + System.nanoTime();
		Map<String, String> params = params("mch_billno", billno, "send_name", "商户", "re_openid", "oRedPack", "total_amount", "1000",
				"act_name", "活动", "remark", "备注");
		WechatPayResult sent = redPack.WechatResult(params);
		assertTrue(sent.isSucceed());
		// Looking the red pack up by its merchant bill number must return the same send_listid.
		assertEquals(sent.getStr("send_listid"), redPack.getHbInfo(billno).getStr("send_listid"));
		assertEquals("指定单号数据不存在", redPack.getHbInfo("missing").getErrorMsg());

		// The same map is reused with a new prefixed bill number, and total_num 3 is added for the
		// group red pack.
		params.put("mch_billno", "G" + billno);
		params.put("total_num", "3");
		assertTrue(redPack.sendGroupRedPack(params).isSucceed());
		params.put("mch_billno", "S" + billno);
		// 99 fen must be refused as below the minimum amount, while the 1000 fen sent earlier was
		// accepted.
		params.put("total_amount", "99");
		assertEquals("付款金额不能小于最低限额", redPack.WechatResult(params).getErrorMsg());
	}

	@Test
	public void transfersAreMadeQueriedAndBoundByTheBalance() {
		TransfersApi transfers = Wechat.transfer();
		String no = "T" + System.nanoTime();
		// A 500-fen transfer to one openid must succeed and then be found again by its
		// partner_trade_no.
		WechatPayResult paid = transfers.transfers(params("partner_trade_no", no, "openid", "oTransfer", "amount", "500", "desc", "奖励"));
		assertTrue(paid.isSucceed());
		assertEquals(paid.getStr("payment_no"), transfers.transfersQueryByOutTradeNo(no).getStr("payment_no"));
		assertEquals("指定单号数据不存在", transfers.transfersQueryByOutTradeNo("missing").getErrorMsg());
		// This request also has no desc, yet the error expected for the oversized amount is the
		// insufficient-balance message.
		assertEquals("余额不足", transfers.transfers(params("partner_trade_no", "X" + no, "openid", "oTransfer", "amount", "999999999")).getErrorMsg());
	}
}
