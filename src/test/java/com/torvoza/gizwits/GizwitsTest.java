/*
 * Runs the Gizwits client against an in-process StubServer whose gizwits handle reports captcha
 * and SMS codes, logins and acknowledgements. Tests cover app and user token caching, captcha and
 * SMS checks, registration, login and updates, device binding and control, and the notice socket
 * with acks and reconnect. Each test makes its own user with a nanoTime-based id, so tests do not
 * collide.
 */
package com.torvoza.gizwits;

import static org.junit.Assert.*;

import com.alibaba.fastjson.JSON;

import java.net.ServerSocket;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.BeforeClass;
import org.junit.Test;

import stub.GizwitsStub;
import stub.StubServer;

public class GizwitsTest {

	private static GizwitsStub stub;

	@BeforeClass
	public static void standIn() {
		stub = StubServer.inProcess().gizwits;
	}

	/** A cfg for a user of its own, registered by name. */
	private static Gizwits.Cfg newUser() {
		Gizwits.Cfg cfg = Gizwits.getCfg().setUserId("u" + System.nanoTime()).setUserPwd("pw-1");
		assertTrue(Gizwits.user(cfg).usersByUsername().isSucceed());
		return cfg;
	}

	private static String smsCode(GizwitsApi api, String phone) {
		// Order matters. The captcha id comes first, its answer is read from the stub, and only
		// then can msgCodes request the SMS that stub.smsCode(phone) returns.
		String captchaId = api.captcha().getStr("captcha_id");
		assertTrue(api.msgCodes(captchaId, stub.captchaCode(captchaId), phone).isSucceed());
		return stub.smsCode(phone);
	}

	@Test
	public void appTokenCaptchaAndSmsCodes() {
		GizwitsApi api = Gizwits.common();
		// The second call must return the same object, so the app token is cached.
		assertSame(api.appToken(), api.appToken());
		// Example: a remainder of 4321 gives 13800004321, while a remainder of 42 gives a shorter
		// 138000042.
		String phone = "1380000" + System.nanoTime() % 10000;
		String code = smsCode(api, phone);
		assertTrue(api.checkCode(phone, code));
		assertFalse(api.checkCode(phone, "x" + code));
		GizwitsResult wrongCaptcha = api.msgCodes(api.captcha().getStr("captcha_id"), "wrong", phone);
		assertEquals("9033", wrongCaptcha.getErrorCode());
		assertEquals("captcha invalid", wrongCaptcha.getErrorMsg());
	}

	@Test
	public void associationAndAnotherRoot() {
		assertNotNull(Gizwits.common().association().getStr("auth_code"));
		GizwitsResult refused = Gizwits.common(Gizwits.getCfg().setEnterpriseSecret("wrong")).association();
		assertFalse(refused.isSucceed());
		assertEquals("9001", refused.getErrorCode());

		// setRootUri is global, so the finally block restores gizwits.com for the other tests. The
		// captcha URL shows requests then go to api.<root>.
		Gizwits.setRootUri("gizwits.test");
		try {
			assertTrue(Gizwits.common().captcha().getStr("captcha_url").startsWith("https://api.gizwits.test/"));
			assertNotNull(Gizwits.common().association().getStr("auth_code"));
		} finally {
			Gizwits.setRootUri("gizwits.com");
		}
	}

	@Test
	public void usersRegisterLogInAndUpdate() throws Exception {
		GizwitsUserApi anonymous = Gizwits.user();
		String phoneId = "p" + System.nanoTime();
		assertNotNull(anonymous.users(phoneId).getStr("uid"));
		// Registering the same phoneId a second time returns 9018.
		assertEquals("9018", anonymous.users(phoneId).getErrorCode());
		long n = System.nanoTime();
		assertTrue(Gizwits.user(Gizwits.getCfg().setUserId(n + "@example.com").setUserPwd("pw")).usersByEmail().isSucceed());
		assertTrue(Gizwits.user(Gizwits.getCfg().setUserId("139" + n % 100000000).setUserPwd("pw")).usersByPhone().isSucceed());
		assertTrue(anonymous.usersByAuth("qq", "uid" + n, "token").isSucceed());

		Gizwits.Cfg cfg = newUser();
		GizwitsUserApi user = Gizwits.user(cfg);
		assertNotNull(user.login().getStr("token"));
		// A new cfg with the same user id and a wrong password must fail login with 9020.
		GizwitsResult wrong = Gizwits.user(Gizwits.getCfg().setUserId(cfg.getUserId()).setUserPwd("nope")).login();
		assertFalse(wrong.isSucceed());
		assertEquals("9020", wrong.getErrorCode());
		assertEquals("username or password error", wrong.getErrorMsg());
		assertSame(user.token(), user.token());
		Gizwits.Cfg fresh = newUser();
		ExecutorService pool = Executors.newFixedThreadPool(4);
		// Four threads ask at once for the token of a user who has none yet. All must get the same
		// object, so the token is fetched once and shared.
		List<Future<GizwitsUserToken>> tokens = pool.invokeAll(Collections.nCopies(4, (Callable<GizwitsUserToken>) () -> Gizwits.user(fresh).token()));
		pool.shutdown();
		for (Future<GizwitsUserToken> token : tokens) {
			assertSame(tokens.get(0).get(), token.get());
		}

		assertTrue(user.setUsernameAndPassword().isSucceed());
		assertTrue(user.updateEmail("e" + n + "@example.com").isSucceed());
		String phone = "137" + n % 100000000;
		// The SMS code for the new phone is obtained through the app-level api.
		// setPhoneAndPassword then reuses the code the stub holds for that phone.
		assertTrue(user.updatePhone(phone, smsCode(Gizwits.common(), phone)).isSucceed());
		assertTrue(user.setPhoneAndPassword(phone, "pw-2", stub.smsCode(phone)).isSucceed());
		assertEquals("9034", user.updatePhone(phone, "bad").getErrorCode());
		assertTrue(user.updatePassword("pw-2", "pw-3").isSucceed());
		// After the change to pw-3, pw-2 no longer matches the current password, so 9020 is
		// expected.
		assertEquals("9020", user.updatePassword("pw-2", "pw-4").getErrorCode());
	}

	@Test
	public void deviceIsBoundListedControlledReadAndUnbound() {
		GizwitsDeviceApi device = Gizwits.device(newUser());
		String did = device.bindMac("AC:CF:23:00:00:01", "kitchen", "lamp").getStr("did");
		assertNotNull(did);
		assertTrue(device.bindDid("dOther", "passcode", "", "fan").isSucceed());
		List<Map<String, Object>> devices = device.getBindings().getList("devices");
		assertEquals(2, devices.size());
		// The device bound first is listed first, and getBindings(1, 1) returns a single device.
		assertEquals(did, devices.get(0).get("did"));
		assertEquals(1, device.getBindings(1, 1).getList("devices").size());

		assertTrue(device.control(did, "{\"attrs\":{\"power\":true,\"level\":3}}").isSucceed());
		assertEquals(3, device.latest(did).getMap("attr").get("level"));
		assertTrue(device.unbind(did, "dOther").isSucceed());
		assertTrue(device.getBindings().getList("devices").isEmpty());
		// Once the device is unbound, controlling it fails with 9014.
		assertEquals("9014", device.control(did, "{\"attrs\":{}}").getErrorCode());
	}

	@Test(timeout = 30000)
	public void noticeGetsWaitingEventsTogetherAcksThemAndReconnects() throws Exception {
		GizwitsDeviceApi device = Gizwits.device(newUser());
		String did = device.bindMac("AC:CF:23:00:00:02").getStr("did");
		// Two control calls queue two events before any notice connection exists.
		device.control(did, "{\"attrs\":{\"power\":true}}");
		device.control(did, "{\"attrs\":{\"power\":false}}");

		BlockingQueue<String> lines = new LinkedBlockingQueue<>();
		int port = Gizwits.enterprise_socket_port;
		// Binding port 0 and closing it leaves a port with nothing listening, so start must throw.
		// The real port is restored in finally.
		try (ServerSocket closed = new ServerSocket(0)) {
			Gizwits.enterprise_socket_port = closed.getLocalPort();
		}
		try {
			new GizwitsNotice(lines::add).start();
			fail("a connection that cannot be made must be reported");
		} catch (RuntimeException expected) {
		} finally {
			Gizwits.enterprise_socket_port = port;
		}
		GizwitsNotice notice = new GizwitsNotice(lines::add);
		GizwitsNotice.addGizwitsNotice(notice);
		int logins = stub.logins();
		notice.start();
		assertTrue(JSON.parseObject(lines.take()).getJSONObject("data").getBooleanValue("result"));
		for (Object power : new Object[] { true, false }) {
			// The queued events arrive after the login reply, in the order they were sent. Each
			// delivery_id must then appear among the stub's acks.
			String event = lines.poll(5, TimeUnit.SECONDS);
			assertEquals(power, JSON.parseObject(event).getJSONObject("data").get("power"));
			Long deliveryId = JSON.parseObject(event).getLong("delivery_id");
			while (!stub.acks().contains(deliveryId)) {
				Thread.sleep(50);
			}
		}

		GizwitsNotice.reconnect();
		// reconnect must log in once more, so the login count reaches two above its value before
		// start.
		while (stub.logins() < logins + 2) {
			Thread.sleep(50);
		}
		// Exactly one thread whose class name ends in $CheckThread may remain after the reconnect.
		assertEquals(1, Thread.getAllStackTraces().keySet().stream().filter(t -> t.getClass().getName().endsWith("$CheckThread")).count());
	}
}
