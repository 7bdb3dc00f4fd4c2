/*
 * Sends GET, POST, PUT and DELETE requests over HttpURLConnection and returns the response body as
 * a UTF-8 string. Every public method ends in request. It applies optional headers, an optional
 * client SSL socket factory and 19-second connect and read timeouts. It writes any body as UTF-8,
 * reads the reply and disconnects afterwards. IOExceptions are rethrown as RuntimeException.
 */
package com.kit;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

/**
 * 基于 HttpURLConnection, JVM 的代理与信任库设置都会生效
 */
public class HttpKit {

	public static String get(String url) {
		return get(url, null, null);
	}

	public static String get(String url, Map<String, String> queryParas) {
		return get(url, queryParas, null);
	}

	/**
	 * Query parameters are appended to the URL by buildUrl before the request is sent.
	 */
	public static String get(String url, Map<String, String> queryParas, Map<String, String> headers) {
		return request("GET", buildUrl(url, queryParas), null, headers, null);
	}

	public static String post(String url, String data) {
		return request("POST", url, data, null, null);
	}

	public static String post(String url, String data, Map<String, String> headers) {
		return request("POST", url, data, headers, null);
	}

	/**
	 * 使用指定的 SSLSocketFactory (如携带客户端证书) 发送 POST 请求
	 */
	public static String post(String url, String data, SSLSocketFactory sslSocketFactory) {
		return request("POST", url, data, null, sslSocketFactory);
	}

	public static String put(String url, String data, Map<String, String> headers) {
		return request("PUT", url, data, headers, null);
	}

	public static String delete(String url, String data, Map<String, String> headers) {
		return request("DELETE", url, data, headers, null);
	}

	private static String request(String method, String url, String data, Map<String, String> headers, SSLSocketFactory sslSocketFactory) {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			// Only the certificate-carrying POST passes a factory; the URL must then be https,
			// because the connection is cast to HttpsURLConnection.
			if (sslSocketFactory != null) {
				((HttpsURLConnection) conn).setSSLSocketFactory(sslSocketFactory);
			}
			conn.setRequestMethod(method);
			conn.setConnectTimeout(19000);
			conn.setReadTimeout(19000);
			if (headers != null) {
				for (Map.Entry<String, String> entry : headers.entrySet()) {
					conn.setRequestProperty(entry.getKey(), entry.getValue());
				}
			}
			// A null body sends nothing. An empty string still opens the output stream and sends
			// zero bytes.
			if (data != null) {
				conn.setDoOutput(true);
				try (OutputStream out = conn.getOutputStream()) {
					out.write(data.getBytes(StandardCharsets.UTF_8));
				}
			}
			// 4xx/5xx 的响应体(如错误 JSON)从 error stream 读取
			InputStream in = conn.getResponseCode() >= 400 ? conn.getErrorStream() : conn.getInputStream();
			// getErrorStream can return null when the server sends no body; that case yields an
			// empty string, not an exception.
			return in == null ? "" : read(in);
		} catch (IOException e) {
			throw new RuntimeException(e);
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	/**
	 * Copies the stream in 4 KB chunks and closes it. Decoding happens once at the end, so a
	 * multi-byte UTF-8 character split across two chunks stays intact.
	 */
	private static String read(InputStream in) throws IOException {
		try (InputStream input = in) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			for (int n; (n = input.read(buffer)) != -1;) {
				out.write(buffer, 0, n);
			}
			return new String(out.toByteArray(), StandardCharsets.UTF_8);
		}
	}

	private static String buildUrl(String url, Map<String, String> queryParas) {
		if (queryParas == null || queryParas.isEmpty()) {
			return url;
		}
		StringBuilder sb = new StringBuilder(url);
		// Example: "a?x=1" with {y: "b c"} gives "a?x=1&y=b+c". Keys are not encoded, and a null
		// value becomes "y=".
		char separator = url.contains("?") ? '&' : '?';
		try {
			for (Map.Entry<String, String> entry : queryParas.entrySet()) {
				String value = entry.getValue() == null ? "" : URLEncoder.encode(entry.getValue(), "UTF-8");
				sb.append(separator).append(entry.getKey()).append('=').append(value);
				separator = '&';
			}
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
		return sb.toString();
	}
}
