/*
 * Tests the common WeChat API, JS-SDK ticket signing, the template, short-URL, semantic and card
 * calls, and the OAuth helpers against StubServer, which is started in process once for the class.
 * Each test takes its clients from Wechat and relies on the tokens and tickets that StubServer
 * keeps between calls. The access-token test makes StubServer forget its tokens partway through,
 * so that the cached token is refused and a refresh is forced.
 */
package com.torvoza.wechat;

import static org.junit.Assert.*;

import com.kit.HashKit;

import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.junit.BeforeClass;
import org.junit.Test;

import stub.StubServer;

public class WechatApiTest {

	@BeforeClass
	public static void standIn() {
		StubServer.inProcess();
	}

	@Test
	public void accessTokenIsCachedAndRefreshedAfterAnInvalidCredential() {
		WechatApi api = Wechat.common();
		String token = api.accessToken().getAccessToken();
		assertNotNull(token);
		// A second call must return the same cached token instead of fetching a new one.
		assertEquals(token, api.accessToken().getAccessToken());

		// Once StubServer forgets its tokens, the first call is expected to come back refused with
		// 40001. The next accessToken call must then fetch a different token, and the call after
		// that must succeed.
		StubServer.inProcess().wechat.forgetTokens();
		WechatResult refused = api.getCallbackIp();
		assertEquals("40001", refused.getErrorCode());
		assertEquals("获取access_token时AppSecret错误，或者access_token无效", refused.getErrorMsg());
		assertNotEquals(token, api.accessToken().getAccessToken());
		assertEquals(Collections.singletonList("127.0.0.1"), api.getCallbackIp().getList("ip_list"));
	}

	@Test
	public void jsSdkConfigSignsTheFullUrlWithTheCachedTicket() {
		WechatApi api = Wechat.common();
		JsTicket ticket = api.jsTicket(Wechat.JsApiType.jsapi);
		// assertSame requires the very same JsTicket object for a repeated jsapi request, while
		// wx_card tickets are cached separately and carry a different ticket.
		assertSame(ticket, api.jsTicket(Wechat.JsApiType.jsapi));
		assertNotEquals(ticket.getTicket(), api.jsTicket(Wechat.JsApiType.wx_card).getTicket());

		assertSigned(api.jsTicketConfig("https://example.com/a?b=1"), ticket, "https://example.com/a?b=1");
		// The proxy returns the page URL for getRequestURL and "id=7" for every other method,
		// getQueryString included, so the config must sign the URL with that query joined on.
		HttpServletRequest request = (HttpServletRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { HttpServletRequest.class },
				(proxy, method, args) -> "getRequestURL".equals(method.getName()) ? new StringBuffer("https://example.com/page") : "id=7");
		assertSigned(api.jsTicketConfig(request), ticket, "https://example.com/page?id=7");
	}

	private static void assertSigned(Map<String, Object> config, JsTicket ticket, String url) {
		assertEquals(url, config.get("url"));
		assertEquals(ticket.getTicket(), config.get("ticket"));
		// The signature is recomputed as SHA-1 over the four fields in this fixed order, using the
		// nonce and timestamp the config returned. Any change in field order or in the signed URL
		// breaks the match.
		assertEquals(HashKit.sha1("jsapi_ticket=" + ticket.getTicket() + "&noncestr=" + config.get("nonceStr")
				+ "&timestamp=" + config.get("timestamp") + "&url=" + url), config.get("signature"));
	}

	@Test
	public void commonCallsAndCardsAnswerFromWhatTheySend() {
		WechatApi api = Wechat.common();
		WechatResult sent = api.sendTemplate("{\"touser\":\"o1\",\"template_id\":\"t1\",\"data\":{}}");
		assertTrue(sent.isSucceed());
		assertNotNull(sent.get("msgid"));
		// A template body without template_id and data is expected to fail with the JSON/XML parse
		// error message.
		WechatResult missing = api.sendTemplate("{\"touser\":\"o1\"}");
		assertFalse(missing.isSucceed());
		assertEquals("解析JSON/XML内容错误", missing.getErrorMsg());

		// The expected short URL is a fixed prefix followed by the first seven hex characters of
		// the long URL's MD5.
		assertEquals("https://w.url.cn/s/" + HashKit.md5("https://example.com/long").substring(0, 7),
				api.getShortUrl("https://example.com/long").getStr("short_url"));
		WechatResult semantic = api.semantic("{\"query\":\"明天北京天气\",\"category\":\"weather\",\"uid\":\"o1\"}");
		assertEquals("明天北京天气", semantic.getStr("query"));
		assertEquals("weather", semantic.getStr("category"));
		assertNotNull(api.getCurrent().getMap("add_friend_autoreply_info"));
		assertNotNull(new CardApi(Wechat.getCfg()).create("{\"card\":{\"card_type\":\"GROUPON\"}}").getStr("card_id"));
	}

	@Test
	public void oauthUrlsAndCodeToUserInfo() {
		SnsApi sns = Wechat.sns();
		String appId = Wechat.getCfg().getAppId();
		// redirect_uri must be percent-encoded, and passing true selects the snsapi_base scope
		// with the state appended. The single-argument QR connect URL carries snsapi_login and no
		// state.
		assertEquals("https://open.weixin.qq.com/connect/oauth2/authorize?appid=" + appId
				+ "&redirect_uri=https%3A%2F%2Fexample.com%2Fcb%3Fa%3D1&response_type=code&scope=snsapi_base&state=s1#wechat_redirect",
				sns.getAuthorizeURL("https://example.com/cb?a=1", "s1", true));
		assertEquals("https://open.weixin.qq.com/connect/qrconnect?appid=" + appId
				+ "&redirect_uri=https%3A%2F%2Fexample.com%2Fcb&response_type=code&scope=snsapi_login#wechat_redirect",
				sns.getQrConnectURL("https://example.com/cb"));
		// Passing false selects the snsapi_userinfo scope instead.
		assertTrue(sns.getAuthorizeURL("https://example.com/cb", false).contains("&scope=snsapi_userinfo#"));

		// nanoTime keeps each OAuth code unique to this run.
		SnsAccessToken token = sns.accessToken("code-" + System.nanoTime());
		assertNotNull(token.getAccessToken());
		WechatResult user = sns.getUserInfo(token.getOpenid());
		assertEquals(token.getOpenid(), user.getStr("openid"));
		assertNotNull(user.getStr("nickname"));
	}
}
