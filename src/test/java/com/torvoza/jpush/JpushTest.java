/*
 * Checks Jpush pushes against the in-process StubServer. It covers a push built through the setter
 * chain, two alias pushes, and the refusal of a wrong master secret.
 */
package com.torvoza.jpush;

import static org.junit.Assert.*;

import java.util.HashMap;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

import stub.StubServer;

public class JpushTest {

	@BeforeClass
	public static void standIn() {
		StubServer.inProcess();
	}

	@Test
	public void pushToOnePlatformBuiltWithTheSetters() {
		Map<String, Object> alert = new HashMap<>();
		alert.put("alert", "订单已发货");
		alert.put("title", "物流");
		JpushResult result = Jpush.create().setPlatform(Jpush.Platform.android).setAudienceTag("vip", "beta")
				.setNotification(alert, Jpush.Platform.android).setMessage("订单已发货", "物流", "text", null)
				.setSmsMessage("订单已发货", 60).setOptions(7, 60, null, false, null).push();
		// The result text is passed as the assertion message, so a failed push shows the stub's
		// reply.
		assertTrue(result.getStr(), result.isSucceed());
		// sendno echoes the 7 passed as the first argument of setOptions.
		assertEquals("7", result.getStr("sendno"));
		assertNotNull(result.getStr("msg_id"));
	}

	@Test
	public void pushByAliasGetsANewMessageId() {
		JpushResult first = Jpush.create(Jpush.getCfg()).push("物流", "订单已发货", "user-1");
		JpushResult second = Jpush.create(Jpush.getCfg()).push("物流", "订单已签收", new HashMap<>(), "user-1", "user-2");
		assertTrue(first.isSucceed());
		assertTrue(second.isSucceed());
		// Two separate pushes must receive distinct msg_id values.
		assertNotEquals(first.getStr("msg_id"), second.getStr("msg_id"));
	}

	@Test
	public void wrongMasterSecretReadsAuthenticationFailed() {
		JpushResult refused = Jpush.create(Jpush.getCfg().setMasterSecret("wrong")).push("物流", "订单已发货", "user-1");
		assertFalse(refused.isSucceed());
		// A wrong master secret is refused with error code 1004 and the message 验证失败.
		assertEquals("1004", refused.getErrorCode());
		assertEquals("验证失败", refused.getErrorMsg());
	}
}
