/*
 * Stand-in for the two chat bots, MoLi (i.itpk.cn/api.php) and Tuling
 * (www.tuling123.com/openapi/wechatapi); not part of the library.
 * It checks the keys of config.properties and answers from what it is sent.
 */
package stub;

import com.kit.ConfigKit;
import com.torvoza.wechat.kit.WechatKit;

import java.util.Map;

import stub.StubServer.Resp;

public class BotStub implements StubServer.Handler {

	private static Resp text(String type, String body) {
		return new Resp(200, type + ";charset=UTF-8", body);
	}

	@Override
	public Resp handle(StubServer.Req req) {
		if ("i.itpk.cn".equals(req.host) && "/api.php".equals(req.path)) {
			if (!ConfigKit.get("moli_api_key").equals(req.param("api_key")) || !ConfigKit.get("moli_api_secret").equals(req.param("api_secret"))) {
				return text("text/plain", "api_key或api_secret错误");
			}
			// Unlike the real MoLi bot, which answers the question, this stub only echoes it back
			// inside a fixed sentence.
			return text("text/plain", "你说的是“" + req.param("question") + "”吗？");
		}
		if ("www.tuling123.com".equals(req.host) && "/openapi/wechatapi".equals(req.path)) {
			if (!ConfigKit.get("tuling_key").equals(req.param("key"))) {
				return text("text/plain", "key error");
			}
			Map<String, Object> msg = WechatKit.xmlToMap(req.body);
			String content = "收到：" + msg.get("Content");
			return text("text/xml", "<xml><ToUserName><![CDATA[" + msg.get("FromUserName") + "]]></ToUserName>"
					+ "<FromUserName><![CDATA[" + msg.get("ToUserName") + "]]></FromUserName>"
					+ "<CreateTime>" + System.currentTimeMillis() / 1000 + "</CreateTime>"
					+ "<MsgType><![CDATA[text]]></MsgType>"
					+ "<Content><![CDATA[" + content.replace("]]>", "]]]]><![CDATA[>") + "]]></Content></xml>");
		}
		return null;
	}
}
