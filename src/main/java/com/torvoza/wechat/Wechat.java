/*
 * Builds a default configuration once, when the class loads, from ConfigKit keys, and hands out
 * API objects through paired static factories. The no-argument form of each factory wraps that
 * default, and the Cfg form wraps the caller's own settings. Each call creates a new API object.
 * Cfg holds app and merchant credentials behind chained setters. Its string getters throw
 * IllegalStateException for a field that was never set, so a missing key shows up only when an API
 * first reads it. The enums name modules, ticket types, media types and trade types.
 */
package com.torvoza.wechat;

import com.torvoza.BaseCfg;
import com.kit.ConfigKit;

/**
 * 微信API简单封装
 *
 */
public class Wechat {
	
	/**
	 * 对应各个类库
	 */
	public static enum Module {
		/**
		 * WechatPayResult passes Cfg.getModule() to ReturnCode.get, so the module picks which
		 * error-code descriptions a pay result reports; WechatResult always looks up Base.
		 */
		Base,
		Pay,
		Transfer
	}
	
	public static enum JsApiType {
		/**
		 * WechatApi.jsTicketConfig requests jsapi and hands the constant to JsTicketApi.getTicket.
		 */
		jsapi, wx_card;
	}
	
	/**
	 * 媒体文件类型
	 */
	public static enum MediaType {
		IMAGE, VOICE, VIDEO, THUMB, NEWS;
		/**
		 * Lowercases the constant name, e.g. IMAGE gives "image".
		 */
		public String get() {
			return name().toLowerCase();
		}
	}
	
	/**
	 * 交易类型
	 */
	public static enum TradeType {
		JSAPI, NATIVE, APP, WAP;
	}
	
	/**
	 * 微信接口类，基本微信公众平台所具有的密钥
	 */
	public static class Cfg extends BaseCfg {
		private Module module;
		private String appId;	// 微信公众平台应用ID
		private String appSecret;	// 微信公众平台应用密钥
		private String appToken;	// 微信公众平台令牌
		private String encodingAesKey;	// 微信公众平台消息加解密密钥
		/**
		 * A primitive, so it starts false and its getter never throws; setEncryptMessage writes
		 * the same field.
		 */
		private boolean messageEncrypt; // 消息是否加密
		
		private String mchId; // 商户号
		private String mchKey; // 商户密钥
		private String callBackUrl; //支付回调URL
		
		public Cfg(Module module) {
			this.module = module;
		}
		
		/**
		 * These getters reject only null, so an empty string passes and is returned as is.
		 */
		public String getAppId() {
			if (appId == null) throw new IllegalStateException("appId 未被赋值");
			return appId;
		}
		public Cfg setAppId(String appId) {
			this.appId = appId;
			return this;
		}
		public String getAppSecret() {
			if (appSecret == null) throw new IllegalStateException("appSecret 未被赋值");
			return appSecret;
		}
		public Cfg setAppSecret(String appSecret) {
			this.appSecret = appSecret;
			return this;
		}
		public String getAppToken() {
			if (appToken == null) throw new IllegalStateException("appToken 未被赋值");
			return appToken;
		}
		public Cfg setAppToken(String appToken) {
			this.appToken = appToken;
			return this;
		}
		public Cfg setEncodingAesKey(String encodingAesKey) {
			this.encodingAesKey = encodingAesKey;
			return this;
		}
		
		public String getEncodingAesKey() {
			if (encodingAesKey == null) throw new IllegalStateException("encodingAesKey 未被赋值");
			return encodingAesKey;
		}
		public boolean isMessageEncrypt() {
			return messageEncrypt;
		}
		public Cfg setMessageEncrypt(boolean messageEncrypt) {
			this.messageEncrypt = messageEncrypt;
			return this;
		}
		public String getMchId() {
			if (mchId == null) throw new IllegalStateException("mchId 未被赋值");
			return mchId;
		}
		public Cfg setMchId(String mchId) {
			this.mchId = mchId;
			return this;
		}
		public String getMchKey() {
			if (mchKey == null) throw new IllegalStateException("mchKey 未被赋值");
			return mchKey;
		}
		public Cfg setMchKey(String mchKey) {
			this.mchKey = mchKey;
			return this;
		}
		public String getCallBackUrl() {
			if (callBackUrl == null) throw new IllegalStateException("callBackUrl 未被赋值");
			return callBackUrl;
		}
		public Cfg setCallBackUrl(String callBackUrl) {
			this.callBackUrl = callBackUrl;
			return this;
		}
		
		public void setModule(Module module) {
			this.module = module;
		}
		
		public Module getModule() {
			return module;
		}

		/**
		 * Does the same as setMessageEncrypt; the static block below uses this name.
		 */
		public Cfg setEncryptMessage(boolean encryptMessage) {
			this.messageEncrypt = encryptMessage;
			return this;
		}
		
	}

	/**
	 * 普通数据类递接口
	 */
	public static WechatApi common() {
		// Every no-argument factory wraps the one shared def instance rather than a copy of it.
		return new WechatApi(def);
	} 
	
	public static WechatApi common(Cfg cfg) {
		return new WechatApi(cfg);
	}

	/**
	 * 客服接口
	 */
	public static CustomServiceApi custom() {
		return new CustomServiceApi(def);
	} 
	
	public static CustomServiceApi custom(Cfg cfg) {
		return new CustomServiceApi(cfg);
	}

	/**
	 * 数据分析接口
	 */
	public static DatacubeApi data() {
		return new DatacubeApi(def);
	} 
	
	public static DatacubeApi data(Cfg cfg) {
		return new DatacubeApi(cfg);
	}

	/**
	 * 分组管理接口
	 */
	public static GroupsApi group() {
		return new GroupsApi(def);
	} 
	
	public static GroupsApi group(Cfg cfg) {
		return new GroupsApi(cfg);
	}

	/**
	 * 多媒体文件接口
	 */
	public static MediaApi media() {
		return new MediaApi(def);
	} 
	
	public static MediaApi media(Cfg cfg) {
		return new MediaApi(cfg);
	}

	/**
	 * 消息群发接口
	 */
	public static MessageApi msg() {
		return new MessageApi(def);
	} 
	
	public static MessageApi msg(Cfg cfg) {
		return new MessageApi(cfg);
	}

	/**
	 * 微信菜单接口
	 */
	public static MenuApi menu() {
		return new MenuApi(def);
	} 
	
	public static MenuApi menu(Cfg cfg) {
		return new MenuApi(cfg);
	}

	/**
	 * 二维码接口
	 */
	public static QrcodeApi qrcode() {
		return new QrcodeApi(def);
	} 
	
	public static QrcodeApi qrcode(Cfg cfg) {
		return new QrcodeApi(cfg);
	}
	
	/**
	 * 网页开发接口
	 */
	public static SnsApi sns() {
		return new SnsApi(def);
	} 
	
	public static SnsApi sns(Cfg cfg) {
		return new SnsApi(cfg);
	}

	/**
	 * 用户管理接口
	 */
	public static UserApi user() {
		return new UserApi(def);
	} 
	
	public static UserApi user(Cfg cfg) {
		return new UserApi(cfg);
	}

	/**
	 * 支付开发接口
	 */
	public static PaymentApi pay() {
		return new PaymentApi(def);
	} 
	
	public static PaymentApi pay(Cfg cfg) {
		return new PaymentApi(cfg);
	}

	/**
	 * 企业付款开发接口
	 */
	public static TransfersApi transfer() {
		return new TransfersApi(def);
	} 
	
	public static TransfersApi transfer(Cfg cfg) {
		return new TransfersApi(cfg);
	}

	/**
	 * 用户标签开发接口
	 */
	public static TagApi userTag() {
		return new TagApi(def);
	} 
	
	public static TagApi userTag(Cfg cfg) {
		return new TagApi(cfg);
	}

	/**
	 * 红包开发接口
	 */
	public static RedPackApi redPack() {
		return new RedPackApi(def);
	} 
	
	public static RedPackApi redPack(Cfg cfg) {
		return new RedPackApi(cfg);
	}


	
	/**
	 * Set only inside the static block below, so it is filled before any factory can run.
	 */
	private static final Wechat.Cfg def;
	static{
		// 配置默认值
		def = new Cfg(Module.Base);
		def.setAppId(ConfigKit.get("wechat_appId"));
		def.setAppSecret(ConfigKit.get("wechat_appSecret"));
		def.setAppToken(ConfigKit.get("wechat_appToken"));
		def.setEncodingAesKey(ConfigKit.get("wechat_encodingAesKey"));
		// With the key absent, messages are treated as unencrypted.
		def.setEncryptMessage(ConfigKit.getBoolean("wechat_messageEncrypt", false));
		def.setMchId(ConfigKit.get("wechat_mchId"));
		def.setMchKey(ConfigKit.get("wechat_mchKey"));
		// Only the callback URL has a fallback, an empty string, which passes getCallBackUrl's
		// null check.
		def.setCallBackUrl(ConfigKit.get("wechat_notify_url","")); //支付回调地址
	}
	
	public static Wechat.Cfg getCfg(){
		// Returns def.clone() instead of def itself; the cast depends on BaseCfg's clone giving
		// back a Cfg.
		return (Cfg) def.clone();
	}
	
}
