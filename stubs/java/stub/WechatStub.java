/*
 * Stand-in for the WeChat public platform (api.weixin.qq.com); not part of the library.
 * It issues access tokens to the app id and secret of config.properties, remembers them, and
 * answers each call from what it was sent. /sns/userinfo takes only the web-auth token issued
 * for that openid.
 */
package stub;

import static stub.StubServer.json;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.kit.ConfigKit;
import com.kit.HashKit;
import com.kit.StrKit;

import java.util.Arrays;
import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

public class WechatStub implements StubServer.Handler {

	private final Set<String> tokens = ConcurrentHashMap.newKeySet();
	private final Set<String> usedCodes = ConcurrentHashMap.newKeySet();
	private final Map<String, String> snsTokens = new ConcurrentHashMap<>();
	private final AtomicLong msgIds = new AtomicLong(1000);

	/** For tests: every access token issued so far becomes invalid. */
	public void forgetTokens() {
		tokens.clear();
	}

	private static StubServer.Resp error(int errcode, String errmsg) {
		return json(200, "errcode", errcode, "errmsg", errmsg);
	}

	private String issue() {
		String token = StrKit.CreateNoncestr() + StrKit.CreateNoncestr();
		// Tokens are dropped only by forgetTokens, so the 7200 in expires_in is never enforced,
		// unlike at WeChat.
		tokens.add(token);
		return token;
	}

	private static StubServer.Resp checkApp(StubServer.Req req) {
		if (!ConfigKit.get("wechat_appId").equals(req.param("appid"))) {
			return error(40013, "invalid appid");
		}
		if (!ConfigKit.get("wechat_appSecret").equals(req.param("secret"))) {
			return error(40125, "invalid appsecret");
		}
		return null;
	}

	@Override
	public StubServer.Resp handle(StubServer.Req req) {
		StubServer.Resp refused;
		switch (req.path) {
		case "/cgi-bin/token":
			if (!"client_credential".equals(req.param("grant_type"))) {
				return error(40002, "invalid grant_type");
			}
			refused = checkApp(req);
			return refused != null ? refused : json(200, "access_token", issue(), "expires_in", 7200);
		case "/sns/oauth2/access_token":
			refused = checkApp(req);
			if (refused != null) {
				return refused;
			}
			String code = req.param("code");
			// Any non-blank code is accepted once. WeChat accepts only codes from its own
			// authorize redirect, and only for a few minutes.
			if (StrKit.isBlank(code) || !"authorization_code".equals(req.param("grant_type"))) {
				return error(40029, "invalid code");
			}
			if (!usedCodes.add(code)) {
				return error(40163, "code been used");
			}
			String snsToken = StrKit.CreateNoncestr() + StrKit.CreateNoncestr();
			snsTokens.put(snsToken, openid(code));
			// No refresh endpoint is handled, so using this refresh_token gets a 404.
			return json(200, "access_token", snsToken, "expires_in", 7200, "refresh_token", StrKit.CreateNoncestr(),
					"openid", openid(code), "scope", "snsapi_userinfo");
		case "/sns/userinfo":
			String openid = req.param("openid");
			if (StrKit.isBlank(openid)) {
				return error(40003, "invalid openid");
			}
			if (!openid.equals(snsTokens.get(String.valueOf(req.param("access_token"))))) {
				return error(40001, "invalid credential");
			}
			return json(200, "openid", openid, "nickname", "user-" + openid.substring(openid.length() - 6), "language", req.param("lang"));
		}
		StubServer.Resp answer = call(req, req.body.isEmpty() ? new JSONObject() : JSON.parseObject(req.body));
		if (answer == null || tokens.contains(String.valueOf(req.param("access_token")))) {
			return answer;
		}
		return error(40001, "invalid credential");
	}

	/** The answer to a call that needs an access token, or null for an unknown path. */
	private StubServer.Resp call(StubServer.Req req, JSONObject body) {
		switch (req.path) {
		case "/cgi-bin/getcallbackip":
			return json(200, "ip_list", Collections.singletonList("127.0.0.1"));
		case "/cgi-bin/message/template/send":
			if (StrKit.isBlank(body.getString("touser")) || StrKit.isBlank(body.getString("template_id"))) {
				return error(47001, "data format error");
			}
			return json(200, "errcode", 0, "errmsg", "ok", "msgid", msgIds.incrementAndGet());
		case "/cgi-bin/shorturl":
			String longUrl = body.getString("long_url");
			if (!"long2short".equals(body.getString("action")) || StrKit.isBlank(longUrl)) {
				return error(47001, "data format error");
			}
			return json(200, "errcode", 0, "errmsg", "ok", "short_url", "https://w.url.cn/s/" + HashKit.md5(longUrl).substring(0, 7));
		case "/semantic/semproxy/search":
			if (StrKit.isBlank(body.getString("query")) || StrKit.isBlank(body.getString("category"))) {
				return error(47001, "data format error");
			}
			return json(200, "errcode", 0, "query", body.getString("query"), "category", body.getString("category"));
		case "/cgi-bin/get_current_autoreply_info":
			return json(200, "is_add_friend_reply_open", 1, "is_autoreply_open", 1,
					"add_friend_autoreply_info", new JSONObject().fluentPut("type", "text").fluentPut("content", "welcome"),
					"keyword_autoreply_info", new JSONObject().fluentPut("list", Collections.emptyList()));
		case "/card/create":
			if (body.getJSONObject("card") == null) {
				return error(47001, "data format error");
			}
			return json(200, "errcode", 0, "errmsg", "ok", "card_id", "p" + HashKit.md5(req.body).substring(0, 27));
		case "/cgi-bin/ticket/getticket":
			if (!Arrays.asList("jsapi", "wx_card").contains(req.param("type"))) {
				return error(40097, "invalid args");
			}
			return json(200, "errcode", 0, "errmsg", "ok", "ticket", StrKit.CreateNoncestr(), "expires_in", 7200);
		}
		return null;
	}

	private static String openid(String code) {
		// Different codes give different openids here, whereas WeChat gives a user one openid per
		// app.
		return "o" + HashKit.md5(code).substring(0, 27);
	}
}
