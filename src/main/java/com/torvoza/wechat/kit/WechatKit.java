/*
 * Handles WeChat server traffic: it parses flat XML into a map, signs and sends payment requests,
 * verifies server signatures, and encrypts and decrypts pushed messages. A payment call runs sign
 * on the caller's map, then toXml, then HttpKit.post. The certificate variant loads a client
 * certificate from wechat_certPath. Message crypto uses AES-CBC keyed by the decoded
 * EncodingAESKey, with that key's first 16 bytes as IV. Its signature is a SHA-1 over the sorted
 * token, timestamp, nonce and ciphertext.
 */
package com.torvoza.wechat.kit;

import com.torvoza.wechat.Wechat;
import com.torvoza.wechat.WechatPayResult;
import com.kit.ConfigKit;
import com.kit.HashKit;
import com.kit.HttpKit;
import com.kit.JsonKit;
import com.kit.StrKit;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * 微信工具类: XML 解析, 支付签名与请求, 消息加解密
 */
public class WechatKit {

	/**
	 * XML 根节点下的子节点, 节点名 => 文本(CDATA 已去除)
	 */
	public static Map<String, Object> xmlToMap(String xmlStr) {
		try {
			// Only the root's direct children are read. A nested element's value is the joined
			// text of all its descendants, and a repeated name keeps the last value.
			NodeList nodes = DocumentBuilderFactory.newInstance().newDocumentBuilder()
					.parse(new InputSource(new StringReader(xmlStr))).getDocumentElement().getChildNodes();
			Map<String, Object> map = new HashMap<String, Object>();
			for (int i = 0; i < nodes.getLength(); i++) {
				Node node = nodes.item(i);
				if (node.getNodeType() == Node.ELEMENT_NODE) {
					map.put(node.getNodeName(), node.getTextContent());
				}
			}
			return map;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * 参数值不为空时返回该值, 否则返回默认值
	 */
	public static String get(Map<String, String> params, String key, String defaultValue) {
		String value = params == null ? null : params.get(key);
		// Example: a value of "  " is blank, so the default is returned.
		return StrKit.isBlank(value) ? defaultValue : value;
	}

	/**
	 * from 中该参数不为空时复制到 to
	 */
	public static void set(Map<String, String> to, Map<String, String> from, String key) {
		String value = get(from, key, null);
		if (value != null) {
			to.put(key, value);
		}
	}

	/**
	 * 微信支付签名: 非空参数(sign 除外)按参数名排序拼接, 加上 &key=商户密钥, MD5 后转大写
	 */
	public static String createSign(Map<String, String> params, String key) {
		// Filtering into a copy leaves the caller's map untouched. Any old sign entry and any
		// blank values stay out of the signature.
		Map<String, String> signParams = new HashMap<String, String>();
		for (Map.Entry<String, String> entry : params.entrySet()) {
			if (!"sign".equals(entry.getKey()) && !StrKit.isBlank(entry.getValue())) {
				signParams.put(entry.getKey(), entry.getValue());
			}
		}
		// Example: {b=2, a=1, c=""} with key K hashes "a=1&b=2&key=K", and the hex result is
		// uppercased.
		return HashKit.md5(packageSign(signParams, false) + "&key=" + key).toUpperCase();
	}

	/**
	 * 参数按参数名排序拼接为 k=v&k=v, urlEncode 为 true 时对值进行 URL 编码
	 */
	public static String packageSign(Map<String, String> params, boolean urlEncode) {
		StringBuilder sb = new StringBuilder();
		try {
			// TreeMap orders keys by String natural order, that is by UTF-16 code unit, which is
			// plain ASCII order for ordinary parameter names.
			for (Map.Entry<String, String> entry : new TreeMap<String, String>(params).entrySet()) {
				if (sb.length() > 0) {
					sb.append('&');
				}
				sb.append(entry.getKey()).append('=').append(urlEncode ? urlEncode(entry.getValue()) : entry.getValue());
			}
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}
		return sb.toString();
	}

	public static String urlEncode(String src) throws UnsupportedEncodingException {
		return URLEncoder.encode(src, "UTF-8");
	}

	/**
	 * 微信支付请求: 加入 appid, mch_id, nonce_str 与 sign, 以 XML 发送
	 */
	public static WechatPayResult request(Wechat.Cfg cfg, String url, Map<String, String> params) {
		// sign changes params in place, so the JSON given to WechatPayResult.create also carries
		// appid, mch_id, nonce_str and sign.
		String xml = toXml(sign(cfg, params));
		return WechatPayResult.create(cfg, JsonKit.toJson(params), HttpKit.post(url, xml));
	}

	/**
	 * 需要商户证书的微信支付请求, 证书为 wechat_certPath 配置的 PKCS12 文件, 密码为商户号
	 */
	public static WechatPayResult requestSSl(Wechat.Cfg cfg, String url, Map<String, String> params) {
		String xml = toXml(sign(cfg, params));
		return WechatPayResult.create(cfg, JsonKit.toJson(params), HttpKit.post(url, xml, sslSocketFactory(cfg)));
	}

	private static Map<String, String> sign(Wechat.Cfg cfg, Map<String, String> params) {
		// Any caller values for appid or mch_id are overwritten. sign must be added last, because
		// createSign covers every other entry in the map.
		params.put("appid", cfg.getAppId());
		params.put("mch_id", cfg.getMchId());
		params.put("nonce_str", StrKit.CreateNoncestr());
		params.put("sign", createSign(params, cfg.getMchKey()));
		return params;
	}

	private static String toXml(Map<String, String> params) {
		StringBuilder sb = new StringBuilder("<xml>");
		for (Map.Entry<String, String> entry : params.entrySet()) {
			// Values go inside CDATA without escaping, and keys become element names as given.
			sb.append('<').append(entry.getKey()).append("><![CDATA[").append(entry.getValue())
				.append("]]></").append(entry.getKey()).append('>');
		}
		return sb.append("</xml>").toString();
	}

	private static SSLSocketFactory sslSocketFactory(Wechat.Cfg cfg) {
		// The merchant id serves as both the keystore password and the key password; the
		// certificate file is read again on each call.
		char[] password = cfg.getMchId().toCharArray();
		try (InputStream in = new FileInputStream(ConfigKit.get("wechat_certPath"))) {
			KeyStore keyStore = KeyStore.getInstance("PKCS12");
			keyStore.load(in, password);
			KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			kmf.init(keyStore, password);
			SSLContext context = SSLContext.getInstance("TLS");
			// Only key managers are supplied. The null trust managers and random source leave
			// server verification to the JVM defaults.
			context.init(kmf.getKeyManagers(), null, null);
			return context.getSocketFactory();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * 校验服务器地址: token, timestamp, nonce 排序拼接后的 sha1 与 signature 相同
	 */
	public static boolean checkSignature(String token, String signature, String timestamp, String nonce) {
		return sortedSha1(token, timestamp, nonce).equals(signature);
	}

	private static String sortedSha1(String... parts) {
		// Sorting is lexicographic and reorders the varargs array in place.
		Arrays.sort(parts);
		StringBuilder sb = new StringBuilder();
		for (String part : parts) {
			sb.append(part);
		}
		return HashKit.sha1(sb.toString());
	}

	/**
	 * 加密回复消息, 返回含 Encrypt, MsgSignature, TimeStamp, Nonce 的 XML
	 */
	public static String encrypt(String appId, String encodingAesKey, String token, String msg, String timestamp, String nonce) {
		// The plaintext is 16 random bytes, then the message length as a 4-byte big-endian int,
		// then the UTF-8 message, then the appId. decrypt reads back these same offsets.
		byte[] random = new byte[16];
		new SecureRandom().nextBytes(random);
		byte[] msgBytes = msg.getBytes(StandardCharsets.UTF_8);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(random, 0, random.length);
		out.write(ByteBuffer.allocate(4).putInt(msgBytes.length).array(), 0, 4);
		out.write(msgBytes, 0, msgBytes.length);
		byte[] appIdBytes = appId.getBytes(StandardCharsets.UTF_8);
		out.write(appIdBytes, 0, appIdBytes.length);
		// PKCS#7 补位到 32 的倍数
		int pad = 32 - out.size() % 32;
		// Example: 16 + 4 + a 5-byte message + an 18-byte appId makes 43 bytes. 43 % 32 is 11, so
		// 21 bytes of value 21 are added, giving 64. A size that is already a multiple of 32 gets
		// a full 32 bytes.
		for (int i = 0; i < pad; i++) {
			out.write(pad);
		}
		// aes uses NoPadding, which accepts this input because 32-byte multiples are also
		// multiples of the 16-byte AES block.
		String encrypted = Base64.getEncoder().encodeToString(aes(Cipher.ENCRYPT_MODE, encodingAesKey, out.toByteArray()));
		// MsgSignature covers the Base64 ciphertext, not the plaintext, which matches the check in
		// decrypt.
		return "<xml><Encrypt><![CDATA[" + encrypted + "]]></Encrypt>"
			+ "<MsgSignature><![CDATA[" + sortedSha1(token, timestamp, nonce, encrypted) + "]]></MsgSignature>"
			+ "<TimeStamp>" + timestamp + "</TimeStamp>"
			+ "<Nonce><![CDATA[" + nonce + "]]></Nonce></xml>";
	}

	/**
	 * 解密微信推送的加密消息, 签名或 appId 不符时抛出异常
	 */
	public static String decrypt(String appId, String encodingAesKey, String token, String postXml, String timestamp, String nonce, String msgSignature) {
		String encrypted = (String) xmlToMap(postXml).get("Encrypt");
		// The signature is checked over the Base64 text before anything is decrypted.
		if (!sortedSha1(token, timestamp, nonce, encrypted).equals(msgSignature)) {
			throw new RuntimeException("消息签名校验失败");
		}
		byte[] plain = aes(Cipher.DECRYPT_MODE, encodingAesKey, Base64.getDecoder().decode(encrypted));
		// The last byte gives the pad length, so end marks where the appId stops. The bytes from
		// 20 + length up to end must equal appId.
		int end = plain.length - (plain[plain.length - 1] & 0xff);
		// Bytes 16 to 19 hold the big-endian message length that encrypt wrote.
		int length = ByteBuffer.wrap(plain, 16, 4).getInt();
		String msg = new String(plain, 20, length, StandardCharsets.UTF_8);
		if (!appId.equals(new String(plain, 20 + length, end - 20 - length, StandardCharsets.UTF_8))) {
			throw new RuntimeException("appId 校验失败");
		}
		return msg;
	}

	private static byte[] aes(int mode, String encodingAesKey, byte[] data) {
		// A 43-character key plus the added = makes 44 Base64 characters. That decodes to 44 × 3 /
		// 4 − 1 = 32 bytes, selecting AES-256.
		byte[] aesKey = Base64.getDecoder().decode(encodingAesKey + "=");
		try {
			Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
			// The IV is taken from the key itself, so encrypt and decrypt need only the same key
			// string.
			cipher.init(mode, new SecretKeySpec(aesKey, "AES"), new IvParameterSpec(aesKey, 0, 16));
			return cipher.doFinal(data);
		} catch (GeneralSecurityException e) {
			throw new RuntimeException(e);
		}
	}
}
