/*
 * Checks the MoLi and Tuling chat-bot clients against StubServer, which is started in process once
 * before the tests and answers for both bots.
 */
package com.torvoza.others;

import static org.junit.Assert.*;

import com.torvoza.wechat.kit.WechatKit;
import com.torvoza.wechat.msg.in.InTextMsg;

import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

import stub.StubServer;

public class ChatBotsTest {

	@BeforeClass
	public static void standIn() {
		StubServer.inProcess();
	}

	@Test
	public void moliAnswersTheQuestion() {
		// The bot in StubServer echoes the question inside a fixed sentence, so the reply must
		// contain the question itself.
		assertTrue(MoLiApi.send("今天天气怎么样").contains("今天天气怎么样"));
	}

	@Test
	public void tulingRoundTripsContentHoldingTheCdataEnd() {
		// The reply is expected addressed back to oUser from gh_server. Content only has to end
		// with a]]>b because the stub puts its own words in front, and the ]]> must survive being
		// split across two CDATA sections.
		String reply = TulingApi.send(new InTextMsg("gh_server", "oUser", 1700000000, "a]]>b", "6200000000000000001"));
		Map<String, Object> msg = WechatKit.xmlToMap(reply);
		assertEquals("oUser", msg.get("ToUserName"));
		assertEquals("gh_server", msg.get("FromUserName"));
		assertTrue((String) msg.get("Content"), ((String) msg.get("Content")).endsWith("a]]>b"));
	}
}
