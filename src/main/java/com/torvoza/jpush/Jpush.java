/*
 * Builds a push request body as a map of JSON sections and posts it with Basic authentication to a
 * configured endpoint. Jpush.create takes a Cfg (by default the clone() of one filled from
 * ConfigKit at class load) and returns a Push, whose chained setters each write a top-level
 * section of body. push() copies body, fills a missing platform or audience with "all", serialises
 * it with JsonKit, posts it through HttpKit and wraps the reply text in a JpushResult. The
 * convenience push overloads call the alias, message and notification setters and then the plain
 * push().
 */
package com.torvoza.jpush;

import com.torvoza.BaseCfg;
import com.kit.Base64Kit;
import com.kit.ConfigKit;
import com.kit.HttpKit;
import com.kit.JsonKit;
import com.kit.StrKit;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 极光推送
 */
public class Jpush {


	/**
	 * Constants are sent by name(), so each name must match the platform key the service expects,
	 * e.g. "android".
	 */
	public static enum Platform{
		android,ios,winphone
	}
	public static enum Type{
		all,msg,notify
	}


	/**
	 * Goes through getCfg(), so the Push holds the clone() result rather than the shared default
	 * itself.
	 */
	public static Push create(){
	    return new Push(getCfg());
	}
    /**
     * The given Cfg is kept by reference, so changing it later affects this Push's next push().
     */
    public static Push create(Cfg cfg){
        return new Push(cfg);
    }

    private static final Logger log = LoggerFactory.getLogger(Jpush.class);
    /**
     * Shared default settings, filled once by the static block below and handed out only through
     * getCfg().
     */
    private static final Cfg def = new Cfg();
    /**
     * Each getter throws IllegalStateException while its value is null, so a missing setting fails
     * when push() reads it, not when the Cfg is built; setters return this for chaining.
     */
    public static class Cfg extends BaseCfg{
        private String url;
        private String appKey;
        private String masterSecret;
        public String getUrl() {
            if (url == null)throw new IllegalStateException("url 未被赋值");
            return url;
        }
        public Cfg setUrl(String url) {
            this.url = url;return this;
        }
        public String getAppKey() {
            if (appKey == null)throw new IllegalStateException("appKey 未被赋值");
            return appKey;
        }
        public Cfg setAppKey(String appKey) {
            this.appKey = appKey;return this;
        }
        public String getMasterSecret() {
            if (masterSecret == null)throw new IllegalStateException("masterSecret 未被赋值");
            return masterSecret;
        }
        public Cfg setMasterSecret(String masterSecret) {
            this.masterSecret = masterSecret;return this;
        }
    }
    static{
        // Runs once when the class loads; a key for which ConfigKit gives null leaves that field
        // null until it is set again.
        def.setUrl( ConfigKit.get("jpush_url") )
            .setAppKey( ConfigKit.get("jpush_app_key") )
            .setMasterSecret( ConfigKit.get("jpush_master_secret") );
    }
	public static Cfg getCfg() {
        return (Cfg)def.clone();
    }
    
    /**
     * A new map on each call, so push() can add the Authorization header without it reaching other
     * requests.
     */
    static Map<String, String> getBaseHeaders(){
        Map<String, String> headers = new HashMap<String, String>();
        headers.put("Content-type", "application/json;charset=UTF-8");
        return headers;
    }

    public static class Push{
    	private Cfg cfg;
    	public Push(Cfg cfg) {
    		this.cfg = cfg;
		}
		/**
		 * Request sections keyed by their JSON names; it lives as long as the Push, so reusing one
		 * Push for a second send still carries the sections set before.
		 */
		private Map<String,Object> body = new HashMap<>();
    	/**
    	 * {"platform":["android","ios","winphone"]
	     * platform：该消息发送的平台。值为字符串数组。目前支持 "android","ios","winphone"。
	     *           也可填写为 "all"，表示发往所有平台。
    	 */
    	public Push setPlatform(Platform...plats){
	        // Only a null array, e.g. setPlatform((Platform[]) null), stores the string "all"; a
	        // call with no arguments passes an empty array and so stores an empty list.
	        if (plats == null){
	            body.put("platform", "all");
	        }else{
	            // One platform or several are sent as a list, e.g. ["android"] or ["android","ios"].
	        	List<String> ps = new ArrayList<>();
	        	for (Platform plat : plats) {
	        		ps.add( plat.name() );
				}
    	        body.put("platform", ps);
	        }
	        return this;
    	}

    	/**
    	 * audience接收该消息的目标用户。值为字符串数组。也可填写为"all"，表示发往全部用户。
    	 */
    	public Push setAudienceTag(String... tags){
    		// Reuses the existing audience map, so tag, tag_and, alias and registration_id keys
    		// combine in one audience, while calling the same setter again replaces only its own
    		// key.
    		Map<String,Object> audience = (Map<String,Object>)body.get("audience");
    		if (audience == null){
    			audience = new HashMap<>();
    		}
    		// The varargs array is stored as given, so later changes to an array the caller passed
    		// show up in the request.
    		audience.put("tag", tags);
    		body.put("audience",audience);
		    return this;
    	}
        /**
         * Same merge as setAudienceTag under the key tag_and, but it returns nothing, so it cannot
         * sit inside a setter chain.
         */
        public void setAudienceTagAnd(String...tags) {
    	    Map<String,Object> audience=(Map<String,Object>)body.get("audience");
    	    if(audience==null){audience=new HashMap<>();}
    	    audience.put("tag_and",tags);
    	    body.put("audience",audience);
        }
        public Push setAudienceAlias(String...alias){
    		Map<String,Object> audience = (Map<String,Object>)body.get("audience");
    		if (audience == null){
    			audience = new HashMap<>();
    		}
    		audience.put("alias",alias);
    		body.put("audience",audience);
		    return this;
		}
        public Push setAudienceRegistrationId(String...registration_id){
    		Map<String,Object> audience = (Map<String,Object>)body.get("audience");
    		if (audience == null){
    			audience = new HashMap<>();
    		}
    		audience.put("registration_id",registration_id);
    		body.put("audience",audience);
		    return this;
		}
        
        public Push setNotification(Map<String, Object> data, Platform plat){
        	// Platform entries merge into one notification map: android then ios leaves both,
        	// while a second call for the same platform replaces that entry; plat must not be
        	// null, since equals is called on it.
        	Map<String, Object> notification = (Map<String, Object>)body.get("notification");
	        if (notification == null)
	            notification = new HashMap<String,Object>();
	        if(plat.equals(Platform.android)){
	        	Map<String, Object> android = new HashMap<>();
	        	// alert is always written, even when data lacks it, while optional keys are copied
	        	// only when non-null; e.g. data {alert:"hi", title:null} gives android
	        	// {"alert":"hi"}.
	        	android.put("alert",data.get("alert"));
		        if (data.get("title") != null)
			        android.put("title",data.get("title"));
		        if (data.get("builder_id") != null)
			        android.put("builder_id",data.get("builder_id"));
		        if (data.get("extras") != null)
			        android.put("extras",data.get("extras"));
		        notification.put("android",android);
	        }else if(plat.equals(Platform.ios)){
	        	Map<String, Object> ios = new HashMap<>();
	        	// The iOS entry takes sound, badge, content-available and category, and no title.
	        	ios.put("alert",data.get("alert"));
		        if (data.get("sound") != null)
			        ios.put("sound",data.get("sound"));
		        if (data.get("badge") != null)
			        ios.put("badge",data.get("badge"));
		        if (data.get("content-available") != null)
			        ios.put("content-available",data.get("content-available"));
		        if (data.get("category") != null)
			        ios.put("category",data.get("category"));
		       if (data.get("extras") != null)
			        ios.put("extras",data.get("extras"));
		        notification.put("ios",ios);
	        }else if(plat.equals(Platform.winphone)){
	        	Map<String, Object> winphone = new HashMap<>();
	        	winphone.put("alert",data.get("alert"));
		        if (data.get("title") != null)
			        winphone.put("title",data.get("title"));
		        if (data.get("_open_page") != null)
			        winphone.put("_open_page",data.get("_open_page"));
		        if (data.get("extras") != null)
			        winphone.put("extras",data.get("extras"));
	            notification.put("winphone",winphone);
	        }
	        body.put("notification", notification);
	        return this;
        }
        /**
         * message消息内容本身，参数如下：
            message基本参数
            参数	含义	必填	类型
            msg_content	消息内容本身。	是	String
            title	消息标题。	否	String
            content_type	消息内容类型。	否	String
            extras	可选参数，JSON Object。开发者可以自定义内容。	否	JSON Object
         */
        public Push setMessage(String msg_content,String title,String content_type, Map<String,Object> extras){
        	// Each call replaces the whole message section; title and content_type are left out
        	// when StrKit.isBlank holds, extras when null.
        	Map<String, Object> message = new HashMap<>();
        	message.put("msg_content",msg_content);
	        if (!StrKit.isBlank(title))
		        message.put("title",title);
	        if (!StrKit.isBlank(content_type))
		        message.put("content_type",content_type);
	        if (extras != null)
		        message.put("extras",extras);
	        body.put("message",message);
	        return this;
        }
        /**
         * sms_message短信补充
         sms_message基本参数：
         参数	含义	类型
         content	短信内容	String
         delay_time	定时发送的时间，单位为秒	Integer
         */
        public Push setSmsMessage(String content,Integer delay_time){
        	// Both keys are always written, so a null delay_time is stored as a null value.
        	Map<String, Object> sms_message = new HashMap<>();
        	sms_message.put("content",content);
	        sms_message.put("delay_time",delay_time);
	        body.put("sms_message",sms_message);
	        return this;
        }

        /**
         * options可选参数
         参数	含义	类型
         sendno	开发者提供的发送标识。	Integer
         time_to_live	消息在 JPush 服务器的失效时间，单位为秒。	Integer
         override_msg_id	要覆盖的消息ID。	Long
         apns_production	这个字段仅对 iOS 设备有效，true 表示推送生产环境，false 表示推送开发环境。	Boolean
         big_push_duration	定速推送时长（分钟）。	Integer
         */
        public Push setOptions(Integer sendno,Integer time_to_live,Long override_msg_id,boolean apns_production,Integer big_push_duration){
        	// A fresh options section replaces any earlier one; apns_production is a primitive and
        	// so is always sent, while each boxed parameter is left out when null.
        	Map<String,Object> options = new HashMap<>();
        	if (sendno != null)
        		options.put("sendno",sendno);
        	if (time_to_live != null)
        		options.put("time_to_live",time_to_live);
        	if (override_msg_id != null)
        		options.put("override_msg_id",override_msg_id);
        	options.put("apns_production",apns_production);
        	if (big_push_duration != null)
        		options.put("big_push_duration",big_push_duration);
	        body.put("options",options);
	        return this;
        }

        /**
         * 执行推送
         * @return JpushResult
         */
        public JpushResult push(){
            // The defaults go into a copy of body, so a setter called after this push still finds
            // only what the setters stored.
            Map<String,Object> send = new HashMap<>(body);
            // A missing platform or audience becomes "all", so a bare push() targets every
            // platform and every user.
            if ( send.get("platform") == null )
            	send.put("platform", "all");
            if ( send.get("audience") == null)
                send.put("audience", "all");
            Map<String,String> headers = getBaseHeaders();
            // The Basic credentials are appKey:masterSecret in Base64; either getter throws here
            // if its value was never set.
            headers.put("Authorization","Basic "+Base64Kit.encode(cfg.getAppKey()+":"+cfg.getMasterSecret()));
            // The reply text goes to JpushResult unparsed; its error fields are read there.
            String result = HttpKit.post(cfg.getUrl(), JsonKit.toJson(send), headers);
            log.debug("发送："+send+"\n结果："+result);
            return JpushResult.create(cfg, result);
        }
        
    	/**
    	 * 按别名推送
    	 * @param title 标题
    	 * @param content 内容
    	 * @param alias 登录用户ID
    	 * @return JpushResult
    	 */
    	public JpushResult push(String title, String content, String... alias){
    		// Passes null extras, so setMessage leaves extras out of message and setNotification
    		// skips the extras key.
    		return push(title, content, null, alias);
    	}
    	/**
    	 * 按别名推送
    	 * @param title 标题
    	 * @param content 内容
    	 * @param extras 扩展数据
    	 * @param alias 登录用户ID
    	 * @return JpushResult
    	 */
        public JpushResult push(String title, String content, Map<String,Object> extras, String...alias){
	        // With no alias the audience stays as earlier setters left it, or becomes "all" in
	        // push() when none was set.
	        if ( alias != null && alias.length > 0 ){ // 会存在标签和别名都推送的重复通知
	        	this.setAudienceAlias(alias);
	        }
	        // content_type is fixed to "text"; title reaches only the message, since notify below
	        // carries just alert and extras.
	        this.setMessage(content , title, "text", extras);

	        Map<String,Object> notify = new HashMap<>();
	        notify.put("alert", content);
	        notify.put("extras", extras);
	        // One map feeds both platforms, so android and ios get the same alert and extras, and
	        // winphone gets no notification.
	        this.setNotification(notify, Jpush.Platform.android)
	            .setNotification(notify, Jpush.Platform.ios);

	        return this.push();
        }
    }


}
