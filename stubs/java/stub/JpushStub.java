/*
 * Stand-in for the JPush push API (POST /v3/push); not part of the library.
 * It checks the Basic authorization against jpush_app_key and jpush_master_secret of
 * config.properties and the body's platform, audience and content, as the push API does;
 * nothing is pushed anywhere.
 */
package stub;

import static stub.StubServer.json;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.kit.Base64Kit;
import com.kit.ConfigKit;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import stub.StubServer.Resp;

public class JpushStub implements StubServer.Handler {

	private static final List<String> PLATFORMS = Arrays.asList("android", "ios", "winphone");
	private static final List<String> AUDIENCES = Arrays.asList("tag", "tag_and", "alias", "registration_id");

	/**
	 * msg_id values here come from this handler instance's own counter, so the first push answers
	 * 18100000001 and each later one adds one, starting again when the stub restarts; the real
	 * JPush service assigns msg_id on its servers.
	 */
	private final AtomicLong msgIds = new AtomicLong(18100000000L);

	private static Resp error(int status, int code, String message) {
		return json(status, "error", new JSONObject().fluentPut("code", code).fluentPut("message", message));
	}

	@Override
	public Resp handle(StubServer.Req req) {
		if (!"/v3/push".equals(req.path) || !"POST".equals(req.method)) {
			return null;
		}
		String auth = "Basic " + Base64Kit.encode(ConfigKit.get("jpush_app_key") + ":" + ConfigKit.get("jpush_master_secret"));
		if (!auth.equals(req.headers.get("authorization"))) {
			return error(401, 1004, "Authen failed");
		}
		JSONObject body = JSON.parseObject(req.body);
		Object platform = body.get("platform");
		Object audience = body.get("audience");
		if (platform == null || audience == null || !body.containsKey("notification") && !body.containsKey("message")) {
			return error(400, 1002, "Missing parameter");
		}
		if (!"all".equals(platform) && !(platform instanceof JSONArray && !((JSONArray) platform).isEmpty() && PLATFORMS.containsAll((JSONArray) platform))) {
			return error(400, 1003, "Invalid parameter: platform");
		}
		if (!"all".equals(audience) && !validAudience(audience)) {
			return error(400, 1003, "Invalid parameter: audience");
		}
		JSONObject options = body.getJSONObject("options");
		String sendno = options == null || options.get("sendno") == null ? "0" : options.getString("sendno");
		return json(200, "sendno", sendno, "msg_id", String.valueOf(msgIds.incrementAndGet()));
	}

	private static boolean validAudience(Object audience) {
		if (!(audience instanceof JSONObject) || ((JSONObject) audience).isEmpty()) {
			return false;
		}
		for (String key : ((JSONObject) audience).keySet()) {
			Object targets = ((JSONObject) audience).get(key);
			if (!AUDIENCES.contains(key) || !(targets instanceof JSONArray) || ((JSONArray) targets).isEmpty()) {
				return false;
			}
		}
		return true;
	}
}
