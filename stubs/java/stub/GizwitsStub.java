/*
 * Stand-in for the Gizwits cloud (api.gizwits.com, enterpriseapi.gizwits.com, and the same hosts
 * on another root) and its enterprise notification socket; not part of the library.
 * It checks the app id, secrets and product key of config.properties, keeps users, codes and
 * devices in memory, and pushes a device_status_kv event to the notification clients for each
 * control call; its enterprise API answers over https only. Errors have the form
 * {"error_code": n, "error_message": "…"} with a 4xx status.
 */
package stub;

import static stub.StubServer.json;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.kit.ConfigKit;
import com.kit.HashKit;
import com.kit.StrKit;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.SSLContext;

import stub.StubServer.Resp;

public class GizwitsStub implements StubServer.Handler {

	private static class User {
		final String uid = StrKit.CreateNoncestr();
		final Map<String, String> names = new HashMap<>();
		final Set<String> dids = new LinkedHashSet<>();
		String password;
	}

	private static final String[] NAMES = { "username", "email", "phone", "phone_id", "authData" };

	private final Random random = new SecureRandom();
	private final Set<String> appTokens = new HashSet<>();
	private final Map<String, String> captchas = new HashMap<>();
	private final Map<String, String> smsCodes = new HashMap<>();
	private final List<User> users = new ArrayList<>();
	private final Map<String, User> userTokens = new HashMap<>();
	private final Map<String, JSONObject> devices = new LinkedHashMap<>();
	private final Map<String, JSONObject> latest = new HashMap<>();

	private final List<OutputStream> clients = new ArrayList<>();
	private final StringBuilder waiting = new StringBuilder();
	private final List<Long> acks = new CopyOnWriteArrayList<>();
	private long deliveryId;
	private int logins;

	/** For tests: the code shown in a captcha image. */
	public synchronized String captchaCode(String captchaId) {
		return captchas.get(captchaId);
	}

	/** For tests: the SMS code last sent to a phone. */
	public synchronized String smsCode(String phone) {
		return smsCodes.get(phone);
	}

	/** For tests: the delivery ids acknowledged by notification clients. */
	public List<Long> acks() {
		return acks;
	}

	/** For tests: how many notification logins succeeded. */
	public synchronized int logins() {
		return logins;
	}

	private static Resp error(int status, int code, String message) {
		return json(status, "error_code", code, "error_message", message);
	}

	private String digits(int n) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < n; i++) {
			sb.append(random.nextInt(10));
		}
		return sb.toString();
	}

	private Resp tokenFor(int status, User user) {
		String token = StrKit.CreateNoncestr();
		userTokens.put(token, user);
		return json(status, "uid", user.uid, "token", token, "expire_at", System.currentTimeMillis() / 1000 + 86400);
	}

	private User named(String name) {
		for (User user : users) {
			if (name != null && user.names.containsValue(name)) {
				return user;
			}
		}
		return null;
	}

	@Override
	public synchronized Resp handle(StubServer.Req req) {
		JSONObject body = req.body.isEmpty() ? new JSONObject() : JSON.parseObject(req.body);
		if (req.tls && req.path.startsWith("/v1/products/") && req.path.endsWith("/association")) {
			String productKey = req.path.split("/")[3];
			if (!productKey.equals(ConfigKit.get("gizwits_product_key"))
					|| !ConfigKit.get("gizwits_enterprise_id").equals(body.getString("enterprise_id"))
					|| !ConfigKit.get("gizwits_enterprise_secret").equals(body.getString("enterprise_secret"))
					|| !ConfigKit.get("gizwits_product_secret").equals(body.getString("product_secret"))) {
				return error(400, 9001, "enterprise or product authentication failed");
			}
			return json(200, "product_key", productKey, "auth_code", HashKit.md5(productKey + StrKit.CreateNoncestr()).substring(0, 16));
		}
		if (!req.path.startsWith("/app/")) {
			return null;
		}
		String appId = ConfigKit.get("gizwits_app_id");
		if (!appId.equals(req.headers.get("x-gizwits-application-id"))) {
			return error(400, 9002, "application id invalid");
		}
		if ("/app/request_token".equals(req.path)) {
			if (!HashKit.md5(appId + ConfigKit.get("gizwits_app_secret")).equals(req.headers.get("x-gizwits-application-auth"))) {
				return error(400, 9003, "application auth invalid");
			}
			String token = StrKit.CreateNoncestr();
			appTokens.add(token);
			return json(200, "token", token, "expired_at", System.currentTimeMillis() / 1000 + 86400);
		}
		if ("/app/verify/codes".equals(req.path)) {
			if (!appTokens.contains(req.headers.get("x-gizwits-application-token"))) {
				return error(400, 9004, "token invalid");
			}
			String phone = body.getString("phone");
			switch (req.method) {
			case "GET":
				String captchaId = StrKit.CreateNoncestr();
				captchas.put(captchaId, digits(4));
				// Nothing is served at this captcha_url in the stub: a request there ends in the
				// app-id or token error. Tests read the digits through captchaCode, whereas the
				// real cloud shows them in an image.
				return json(200, "captcha_id", captchaId, "captcha_url", "https://" + req.host + "/app/captcha/" + captchaId + ".png");
			case "POST":
				String code = captchas.remove(body.getString("captcha_id"));
				if (code == null || !code.equals(body.getString("captcha_code")) || StrKit.isBlank(phone)) {
					return error(400, 9033, "captcha invalid");
				}
				// No SMS is sent by the stub, unlike the real cloud; the six-digit code is only
				// stored so that smsCode can read it.
				smsCodes.put(phone, digits(6));
				return json(200);
			default:
				return smsCodes.get(phone) != null && smsCodes.get(phone).equals(body.getString("sms_code"))
						? json(200) : error(400, 9034, "sms code invalid");
			}
		}
		if ("/app/users".equals(req.path) && "POST".equals(req.method)) {
			User user = new User();
			for (String name : NAMES) {
				if (!StrKit.isBlank(body.getString(name))) {
					if (named(body.getString(name)) != null) {
						return error(400, 9018, name + " already exists");
					}
					user.names.put(name, body.getString(name));
				}
			}
			user.password = body.getString("password");
			boolean needsPassword = user.names.containsKey("username") || user.names.containsKey("email") || user.names.containsKey("phone");
			if (user.names.isEmpty() || needsPassword && StrKit.isBlank(user.password)) {
				return error(400, 9015, "form invalid");
			}
			users.add(user);
			return tokenFor(201, user);
		}
		if ("/app/login".equals(req.path)) {
			User user = named(body.getString("username"));
			if (user == null || user.password == null || !user.password.equals(body.getString("password"))) {
				return error(400, 9020, "username or password error");
			}
			return tokenFor(200, user);
		}
		if (req.path.startsWith("/app/devdata/") && req.path.endsWith("/latest")) {
			String did = req.path.split("/")[3];
			if (!devices.containsKey(did)) {
				return error(404, 9014, "device not found");
			}
			JSONObject data = latest.get(did);
			return data != null ? new Resp(200, "application/json;charset=UTF-8", data.toJSONString()) : json(200, "did", did, "attr", new JSONObject());
		}
		User user = userTokens.get(req.headers.get("x-gizwits-user-token"));
		if (user == null) {
			return error(400, 9004, "token invalid");
		}
		if ("/app/users".equals(req.path)) {
			return update(user, body);
		}
		if ("/app/bind_mac".equals(req.path)) {
			String timestamp = req.headers.get("x-gizwits-timestamp");
			if (!HashKit.md5(ConfigKit.get("gizwits_product_secret") + timestamp).equals(req.headers.get("x-gizwits-signature"))) {
				return error(400, 9023, "signature invalid");
			}
			if (!ConfigKit.get("gizwits_product_key").equals(body.getString("product_key")) || StrKit.isBlank(body.getString("mac"))) {
				return error(400, 9015, "form invalid");
			}
			String did = "d" + HashKit.md5(body.getString("product_key") + body.getString("mac")).substring(0, 21);
			JSONObject device = bind(user, did, body);
			device.put("mac", body.getString("mac"));
			return new Resp(201, "application/json;charset=UTF-8", device.toJSONString());
		}
		if ("/app/bindings".equals(req.path)) {
			if ("GET".equals(req.method)) {
				List<JSONObject> list = new ArrayList<>();
				for (String did : user.dids) {
					list.add(devices.get(did));
				}
				int skip = Math.min(Integer.parseInt(req.query.getOrDefault("skip", "0")), list.size());
				int limit = Integer.parseInt(req.query.getOrDefault("limit", "20"));
				return json(200, "devices", list.subList(skip, Math.min(list.size(), skip + limit)));
			}
			JSONArray success = new JSONArray();
			JSONArray failed = new JSONArray();
			for (JSONObject item : body.getJSONArray("devices").toJavaList(JSONObject.class)) {
				String did = item.getString("did");
				if ("POST".equals(req.method)) {
					bind(user, did, item);
					success.add(did);
				} else {
					(user.dids.remove(did) ? success : failed).add(did);
				}
			}
			return json(200, "success", success, "failed", failed);
		}
		if (req.path.startsWith("/app/control/")) {
			String did = req.path.substring("/app/control/".length());
			if (!user.dids.contains(did)) {
				return error(400, 9014, "device not bound");
			}
			JSONObject attrs = body.getJSONObject("attrs");
			if (attrs == null) {
				return error(400, 9015, "form invalid");
			}
			long now = System.currentTimeMillis() / 1000;
			latest.put(did, new JSONObject().fluentPut("did", did).fluentPut("updated_at", now).fluentPut("attr", attrs));
			push(new JSONObject().fluentPut("cmd", "event_push").fluentPut("event_type", "device_status_kv")
					.fluentPut("product_key", devices.get(did).getString("product_key")).fluentPut("did", did)
					.fluentPut("data", attrs).fluentPut("created_at", now));
			return json(200);
		}
		return null;
	}

	private JSONObject bind(User user, String did, JSONObject item) {
		JSONObject device = devices.computeIfAbsent(did, d -> new JSONObject().fluentPut("did", d)
				.fluentPut("product_key", ConfigKit.get("gizwits_product_key")));
		device.put("dev_alias", item.getString("dev_alias"));
		device.put("remark", item.getString("remark"));
		user.dids.add(did);
		return device;
	}

	private Resp update(User user, JSONObject body) {
		if (body.containsKey("old_pwd")) {
			if (!body.getString("old_pwd").equals(user.password)) {
				return error(400, 9020, "old password error");
			}
			user.password = body.getString("new_pwd");
		} else if (body.containsKey("code")) {
			String phone = body.getString("phone");
			if (smsCodes.get(phone) == null || !smsCodes.get(phone).equals(body.getString("code"))) {
				return error(400, 9034, "sms code invalid");
			}
			user.names.put("phone", phone);
		} else {
			for (String name : new String[] { "username", "email" }) {
				String value = body.getString(name);
				if (value != null && named(value) != null && named(value) != user) {
					return error(400, 9018, name + " already exists");
				}
				if (value != null) {
					user.names.put(name, value);
				}
			}
		}
		if (!body.containsKey("old_pwd") && body.containsKey("password")) {
			user.password = body.getString("password");
		}
		return json(200, "updatedAt", System.currentTimeMillis() / 1000);
	}

	/* ---------- the enterprise notification socket: one JSON object a line, over TLS ---------- */

	void listen(SSLContext tls) throws IOException {
		ServerSocket server = tls.getServerSocketFactory().createServerSocket(
				ConfigKit.getInt("gizwits_enterprise_socket_port", 2015), 50, InetAddress.getLoopbackAddress());
		StubServer.daemon(() -> {
			while (true) {
				Socket socket = server.accept();
				StubServer.daemon(() -> session(socket));
			}
		});
	}

	private void session(Socket socket) throws IOException {
		OutputStream out = socket.getOutputStream();
		try (Socket s = socket) {
			BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
			for (String line; (line = reader.readLine()) != null;) {
				JSONObject msg = JSON.parseObject(line);
				switch (msg.getString("cmd")) {
				case "enterprise_login_req":
					JSONObject data = msg.getJSONObject("data");
					boolean ok = ConfigKit.get("gizwits_enterprise_id").equals(data.getString("enterprise_id"))
							&& ConfigKit.get("gizwits_enterprise_secret").equals(data.getString("enterprise_secret"));
					String reply = new JSONObject().fluentPut("cmd", "enterprise_login_res")
							.fluentPut("data", new JSONObject().fluentPut("result", ok).fluentPut("msg", ok ? "ok" : "enterprise_id or secret error"))
							.toJSONString() + "\n";
					synchronized (this) {
						if (ok) {
							logins++;
							clients.add(out);
							// events waiting for a client go out together with the answer, in one write
							reply += waiting;
							waiting.setLength(0);
						}
						out.write(reply.getBytes(StandardCharsets.UTF_8));
						out.flush();
					}
					break;
				case "enterprise_ping":
					synchronized (this) {
						out.write("{\"cmd\":\"enterprise_pong\"}\n".getBytes(StandardCharsets.UTF_8));
						out.flush();
					}
					break;
				case "enterprise_event_ack":
					acks.add(msg.getLong("delivery_id"));
					break;
				}
			}
		} finally {
			synchronized (this) {
				clients.remove(out);
			}
		}
	}

	private synchronized void push(JSONObject event) {
		String line = event.fluentPut("delivery_id", ++deliveryId).toJSONString() + "\n";
		boolean sent = false;
		for (OutputStream client : new ArrayList<>(clients)) {
			try {
				client.write(line.getBytes(StandardCharsets.UTF_8));
				client.flush();
				sent = true;
			} catch (IOException e) {
				clients.remove(client);
			}
		}
		if (!sent) {
			waiting.append(line);
		}
	}
}
