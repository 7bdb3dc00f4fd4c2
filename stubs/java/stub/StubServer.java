/*
 * Stand-in for the outside services the library calls; not part of the library.
 * A local HTTP proxy on loopback: it answers plain requests for http hosts itself and, for
 * CONNECT host:443, takes the TLS handshake with stubs/stub.p12 and answers inside the tunnel.
 * Each outside host is served by a handler beside the others; the credentials they check come
 * from the same config.properties the caller uses.
 */
package stub;

import com.alibaba.fastjson.JSON;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

public class StubServer {

	public static final String KEYSTORE = "stubs/stub.p12";
	public static final String KEYSTORE_PASSWORD = "changeit";

	/** One request as a handler sees it; header names are lower case. */
	public static class Req {
		public String method, host, path, body = "";
		public Map<String, String> query = new HashMap<>();
		public Map<String, String> headers = new HashMap<>();
		public boolean tls, clientCert;

		public String param(String name) {
			return query.get(name);
		}
	}

	public static class Resp {
		final int status;
		final String type;
		final String body;

		public Resp(int status, String type, String body) {
			this.status = status;
			this.type = type;
			this.body = body;
		}
	}

	/** Answers a request for its host, or null when it does not know it (404). */
	public interface Handler {
		Resp handle(Req req) throws Exception;
	}

	/** A JSON object answer from name, value pairs. */
	public static Resp json(int status, Object... pairs) {
		Map<String, Object> map = new LinkedHashMap<>();
		for (int i = 0; i < pairs.length; i += 2) {
			map.put((String) pairs[i], pairs[i + 1]);
		}
		return new Resp(status, "application/json;charset=UTF-8", JSON.toJSONString(map));
	}

	public final WechatStub wechat = new WechatStub();
	public final PayStub pay = new PayStub();
	public final GizwitsStub gizwits = new GizwitsStub();
	private final BotStub bots = new BotStub();
	private final Map<String, Handler> handlers = new HashMap<>();
	private final SSLContext tls;
	private final ServerSocket proxy;

	private StubServer(int port) throws Exception {
		handlers.put("api.weixin.qq.com", wechat);
		handlers.put("api.mch.weixin.qq.com", pay);
		handlers.put("api.jpush.cn", new JpushStub());
		handlers.put("i.itpk.cn", bots);
		handlers.put("www.tuling123.com", bots);
		// Gizwits on its own root and on the one the tests set with Gizwits.setRootUri
		for (String root : new String[] { "gizwits.com", "gizwits.test" }) {
			handlers.put("api." + root, gizwits);
			handlers.put("enterpriseapi." + root, gizwits);
		}
		char[] password = KEYSTORE_PASSWORD.toCharArray();
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(KEYSTORE)) {
			keyStore.load(in, password);
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keyStore, password);
		tls = SSLContext.getInstance("TLS");
		// the TLS side asks every client for a certificate and accepts any
		tls.init(kmf.getKeyManagers(), new TrustManager[] { new X509TrustManager() {
			public void checkClientTrusted(X509Certificate[] chain, String authType) {
			}

			public void checkServerTrusted(X509Certificate[] chain, String authType) {
			}

			public X509Certificate[] getAcceptedIssuers() {
				return new X509Certificate[0];
			}
		} }, null);
		gizwits.listen(tls);
		proxy = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		daemon(() -> {
			while (true) {
				Socket socket = proxy.accept();
				daemon(() -> serve(socket));
			}
		});
	}

	public int port() {
		return proxy.getLocalPort();
	}

	private static StubServer inProcess;

	/**
	 * Starts the stand-in once per JVM and points this JVM's proxy and trust-store settings at it.
	 */
	public static synchronized StubServer inProcess() {
		if (inProcess == null) {
			try {
				inProcess = new StubServer(0);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
			String port = String.valueOf(inProcess.port());
			System.setProperty("http.proxyHost", "127.0.0.1");
			System.setProperty("http.proxyPort", port);
			System.setProperty("https.proxyHost", "127.0.0.1");
			System.setProperty("https.proxyPort", port);
			System.setProperty("javax.net.ssl.trustStore", KEYSTORE);
			System.setProperty("javax.net.ssl.trustStorePassword", KEYSTORE_PASSWORD);
		}
		return inProcess;
	}

	/** java stub.StubServer [proxy port, default 18080] */
	public static void main(String[] args) throws Exception {
		StubServer server = new StubServer(args.length > 0 ? Integer.parseInt(args[0]) : 18080);
		System.out.println("stand-in proxy listening on 127.0.0.1:" + server.port());
		Thread.currentThread().join();
	}

	interface Task {
		void run() throws Exception;
	}

	static void daemon(Task task) {
		Thread thread = new Thread(() -> {
			try {
				task.run();
			} catch (Exception e) {
				// a closed connection ends its thread
			}
		});
		thread.setDaemon(true);
		thread.start();
	}

	private void serve(Socket socket) throws Exception {
		try (Socket s = socket) {
			InputStream in = socket.getInputStream();
			String[] line = readLine(in).split(" ");
			Map<String, String> headers = readHeaders(in);
			if ("CONNECT".equals(line[0])) {
				drain(in, headers);
				OutputStream out = socket.getOutputStream();
				out.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
				out.flush();
				try (SSLSocket ssl = (SSLSocket) tls.getSocketFactory().createSocket(socket, "127.0.0.1", socket.getPort(), false)) {
					ssl.setUseClientMode(false);
					ssl.setWantClientAuth(true);
					ssl.startHandshake();
					InputStream tunnel = ssl.getInputStream();
					Req req = new Req();
					req.tls = true;
					req.host = line[1].split(":")[0];
					String[] inner = readLine(tunnel).split(" ");
					req.method = inner[0];
					req.headers = readHeaders(tunnel);
					try {
						// Any client certificate sets clientCert, whatever its issuer. WeChat
						// Pay's certificate endpoints accept only the merchant's own API
						// certificate.
						req.clientCert = ssl.getSession().getPeerCertificates().length > 0;
					} catch (SSLPeerUnverifiedException none) {
						req.clientCert = false;
					}
					answer(req, inner[1], tunnel, ssl.getOutputStream());
				}
			} else {
				URI uri = new URI(line[1]);
				Req req = new Req();
				req.method = line[0];
				req.host = uri.getHost();
				req.headers = headers;
				answer(req, uri.getRawPath() + (uri.getRawQuery() == null ? "" : "?" + uri.getRawQuery()), in, socket.getOutputStream());
			}
		}
	}

	private void answer(Req req, String target, InputStream in, OutputStream out) throws IOException {
		int q = target.indexOf('?');
		req.path = (q < 0 ? target : target.substring(0, q)).replaceAll("/+", "/");
		if (q >= 0) {
			for (String pair : target.substring(q + 1).split("&")) {
				String[] kv = pair.split("=", 2);
				req.query.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
			}
		}
		req.body = new String(drain(in, req.headers), StandardCharsets.UTF_8);
		Resp resp;
		try {
			// Unlike a real proxy, this one answers a host with no handler with 404 and never
			// forwards it, so every outside call made through it needs a handler here.
			Handler handler = handlers.get(req.host);
			resp = handler == null ? null : handler.handle(req);
		} catch (Exception e) {
			resp = new Resp(500, "text/plain;charset=UTF-8", String.valueOf(e));
		}
		if (resp == null) {
			resp = new Resp(404, "text/plain;charset=UTF-8", "not found: " + req.method + " " + req.host + req.path);
		}
		byte[] body = resp.body.getBytes(StandardCharsets.UTF_8);
		String head = "HTTP/1.1 " + resp.status + (resp.status < 400 ? " OK" : " Error") + "\r\nContent-Type: " + resp.type
				+ "\r\nContent-Length: " + body.length + "\r\nConnection: close\r\n\r\n";
		out.write(head.getBytes(StandardCharsets.US_ASCII));
		out.write(body);
		out.flush();
	}

	private static byte[] drain(InputStream in, Map<String, String> headers) throws IOException {
		// Bodies are read only by Content-Length. A chunked request body, which a real server
		// would decode, is taken as empty and its bytes are left unread.
		int length = Integer.parseInt(headers.getOrDefault("content-length", "0"));
		byte[] body = new byte[length];
		for (int read = 0; read < length;) {
			int n = in.read(body, read, length - read);
			if (n < 0) {
				throw new IOException("body cut short");
			}
			read += n;
		}
		return body;
	}

	private static Map<String, String> readHeaders(InputStream in) throws IOException {
		Map<String, String> headers = new HashMap<>();
		for (String line; !(line = readLine(in)).isEmpty();) {
			int colon = line.indexOf(':');
			headers.put(line.substring(0, colon).trim().toLowerCase(), line.substring(colon + 1).trim());
		}
		return headers;
	}

	/** One CRLF-ended line, read byte by byte so that nothing after it is consumed. */
	static String readLine(InputStream in) throws IOException {
		ByteArrayOutputStream line = new ByteArrayOutputStream();
		for (int b; (b = in.read()) != '\n';) {
			if (b < 0) {
				throw new IOException("connection closed");
			}
			if (b != '\r') {
				line.write(b);
			}
		}
		return new String(line.toByteArray(), StandardCharsets.UTF_8);
	}
}
