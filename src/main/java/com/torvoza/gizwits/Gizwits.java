/*
 * Entry point for the Gizwits client. When the class initializes, it loads one default
 * configuration from ConfigKit. The factories hand that default, or a caller-supplied Cfg, to new
 * API objects for general, user and device calls. Those API classes build their URLs against the
 * gizwits.com hosts, pass them through getUrl to apply the configurable root domain, and start
 * their headers from getBaseHeaders. The root URI and the enterprise socket settings are static
 * state shared by the whole process.
 */
package com.torvoza.gizwits;

import com.torvoza.BaseCfg;
import com.kit.ConfigKit;

import java.util.HashMap;
import java.util.Map;

public class Gizwits {
	
	public static GizwitsApi common() {
		return new GizwitsApi(def);
	}
	public static GizwitsApi common(Cfg cfg) {
		return new GizwitsApi(cfg);
	}
	
	public static GizwitsUserApi user() {
		return new GizwitsUserApi(def);
	}
	public static GizwitsUserApi user(Cfg cfg) {
		return new GizwitsUserApi(cfg);
	}
	
	public static GizwitsDeviceApi device() {
		return new GizwitsDeviceApi(def);
	}
	public static GizwitsDeviceApi device(Cfg cfg) {
		return new GizwitsDeviceApi(cfg);
	}
	
	private final static Cfg def = new Cfg();
	static {
		def.setUserId(ConfigKit.get("gizwits_user_id"));
		def.setUserPwd(ConfigKit.get("gizwits_user_password"));
		def.setAppId(ConfigKit.get("gizwits_app_id"));
		def.setAppSecret(ConfigKit.get("gizwits_app_secret"));
		def.setProductKey(ConfigKit.get("gizwits_product_key"));
		def.setProductSecret(ConfigKit.get("gizwits_product_secret"));
		def.setEnterpriseId(ConfigKit.get("gizwits_enterprise_id"));
		def.setEnterpriseSecret(ConfigKit.get("gizwits_enterprise_secret"));
		
		api_root_uri = ConfigKit.get("gizwits_api_root_uri", "gizwits.com");
		enterprise_socket_ip = ConfigKit.get("gizwits_enterprise_socket_ip", "noti.gizwitsapi.com");
		enterprise_socket_port = ConfigKit.getInt("gizwits_enterprise_socket_port", 2015);
	}
	
	/**
	 * Returns a shallow copy, so callers can change fields without altering the shared default
	 * used by the no-argument factories.
	 */
	public static Cfg getCfg() {
		return (Cfg)def.clone();
	}
	
	/**
	 * These fields are declared without initializers, so the values set in the static block above
	 * stay in place; adding an initializer here would overwrite them, because static initializers
	 * run in source order.
	 */
	private static String api_root_uri;
	static String enterprise_socket_ip;
	static int enterprise_socket_port;
	
	public static void setRootUri(String root_uri){
		api_root_uri = root_uri;
	}
	
	static String getUrl(String url){
		// With the default root the URL comes back untouched; otherwise every ".gizwits.com" is
		// rewritten, so a root value R turns the host api.gizwits.com into api.R.
		if("gizwits.com".equals(api_root_uri)){
			return url;
		}
		url = url.replace(".gizwits.com", "."+api_root_uri);
		return url;
	}
	
	static Map<String, String> getBaseHeaders(){
		// A new map is built on every call, so each request can add its own headers without them
		// showing up in other requests.
		Map<String, String> headers = new HashMap<String, String>();
		headers.put("Accept", "application/json");
		headers.put("Content-type", "application/json; charset=utf-8");
		return headers;
	}
	
	/**
	 * Holds credentials. Each getter throws IllegalStateException while its field is null, so an
	 * unset value is reported at the first request that reads it. Setters return this for
	 * chaining.
	 */
	public static class Cfg extends BaseCfg{
		private String appId;
		private String appSecret;
		private String userId;
		private String userPwd;
		private String productKey;
		private String productSecret;
		private String enterpriseId;
		private String enterpriseSecret;
		
		public String getAppId() {
			if(appId==null){
				throw new IllegalStateException("appId 未被赋值");
			}
			return appId;
		}
		public Cfg setAppId(String appId) {
			this.appId = appId;
			return this;
		}
		public String getAppSecret() {
			if(appSecret==null){
				throw new IllegalStateException("appSecret 未被赋值");
			}
			return appSecret;
		}
		public Cfg setAppSecret(String appSecret) {
			this.appSecret = appSecret;
			return this;
		}
		public String getUserId() {
			if(userId==null){
				throw new IllegalStateException("userId 未被赋值");
			}
			return userId;
		}
		public Cfg setUserId(String userId) {
			this.userId = userId;
			return this;
		}
		public String getUserPwd() {
			if(userPwd==null){
				throw new IllegalStateException("userPwd 未被赋值");
			}
			return userPwd;
		}
		public Cfg setUserPwd(String userPwd) {
			this.userPwd = userPwd;
			return this;
		}
		public String getProductKey() {
			if(productKey==null){
				throw new IllegalStateException("productKey 未被赋值");
			}
			return productKey;
		}
		public Cfg setProductKey(String productKey) {
			this.productKey = productKey;
			return this;
		}
		public String getProductSecret() {
			if(productSecret==null){
				throw new IllegalStateException("productSecret 未被赋值");
			}
			return productSecret;
		}
		public Cfg setProductSecret(String productSecret) {
			this.productSecret = productSecret;
			return this;
		}
		public String getEnterpriseId() {
			if(enterpriseId==null){
				throw new IllegalStateException("enterpriseId 未被赋值");
			}
			return enterpriseId;
		}
		public Cfg setEnterpriseId(String enterpriseId) {
			this.enterpriseId = enterpriseId;
			return this;
		}
		public String getEnterpriseSecret() {
			if(enterpriseSecret==null){
				throw new IllegalStateException("enterpriseSecret 未被赋值");
			}
			return enterpriseSecret;
		}
		public Cfg setEnterpriseSecret(String enterpriseSecret) {
			this.enterpriseSecret = enterpriseSecret;
			return this;
		}
	}
}
