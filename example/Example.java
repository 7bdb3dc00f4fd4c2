import com.torvoza.wechat.Wechat;
import com.torvoza.wechat.WechatApi;
import com.torvoza.wechat.WechatResult;

import java.util.Map;

/**
 * How a caller uses the library: settings from config.properties, an access token, a JS-SDK
 * config for a page, and a template message. Exits with 1 when a call fails.
 */
public class Example {

	public static void main(String[] args) {
		WechatApi api = Wechat.common();

		String token = api.accessToken().getAccessToken();
		System.out.println("access_token: " + token);

		Map<String, Object> jsConfig = api.jsTicketConfig("https://example.com/shop/index.html?from=menu");
		System.out.println("JS-SDK config: " + jsConfig);

		WechatResult sent = api.sendTemplate("{\"touser\":\"oExampleUser\",\"template_id\":\"order_shipped\","
				+ "\"data\":{\"first\":{\"value\":\"您的订单已发货\"}}}");
		System.out.println("template message: " + sent + (sent.isSucceed() ? "" : " -> " + sent.getErrorMsg()));

		if (token == null || jsConfig.get("ticket") == null || !sent.isSucceed()) {
			System.exit(1);
		}
	}
}
