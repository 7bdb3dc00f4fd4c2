/*
 * Wraps a raw response string and exposes it as a name-to-value map: text starting with "<" is
 * parsed as XML, text starting with "{" as JSON, and anything else, including blank or null text,
 * leaves the map null. All typed getters go through get, convert by way of the value's string
 * form, and return null when the key or the whole map is missing.
 */
package com.torvoza;

import com.torvoza.wechat.kit.WechatKit;
import com.kit.JsonKit;
import com.kit.StrKit;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.List;
import java.util.Map;

public class BaseResult {
	protected Map<String, Object> attrs;
	protected String str;
	protected BaseCfg cfg;
	
	public BaseResult(BaseCfg cfg, String str){
		this.str = str;
		this.cfg = cfg;
		
		// A parse failure becomes a RuntimeException, so a malformed body fails at construction
		// rather than on the first read.
		try {
			if (!StrKit.isBlank(str) && str.startsWith("<")) {
				attrs = WechatKit.xmlToMap(str);
				return;
			}
			if (!StrKit.isBlank(str) && str.startsWith("{")) {
				attrs = JsonKit.parseToMap(str);
				return;
			}
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
	
	public String getStr() {
		return str;
	}
	
	@Override
	public String toString(){
		return getStr();
	}
	
	public boolean isSucceed(){
		String errorCode = getErrorCode();
		// Success needs a parsed map and either no errcode or errcode "0"; a body with errcode 1
		// is a failure, and a body that was never parsed is always a failure.
		return attrs!=null&&(errorCode==null||"0".equals(errorCode));
	}
	
	public String getErrorCode(){
		return get("errcode")==null?null:get("errcode")+"";
	}
	
	public String getErrorMsg(){
		return get("errmsg");
	}
	
	public <T extends BaseCfg> T getCfg(){
		return (T) this.cfg;
	}
	
	public <T> T get(String name){
		return attrs==null?null:(T) attrs.get(name);
	}
	
	public String getStr(String name) {
		return get(name)==null?null:get(name)+"";
	}

	public Integer getInt(String name) {
		return get(name)==null?null:Integer.valueOf(getStr(name));
	}

	public Long getLong(String name) {
		return get(name)==null?null:Long.valueOf(getStr(name));
	}

	public BigInteger getBigInteger(String name) {
		return get(name)==null?null:BigInteger.valueOf(getLong(name));
	}
	
	public Double getDouble(String name) {
		return get(name)==null?null:Double.valueOf(getStr(name));
	}

	public BigDecimal getBigDecimal(String name) {
		return get(name)==null?null:new BigDecimal(getStr(name));
	}

	public Boolean getBoolean(String name) {
		return get(name)==null?null:Boolean.valueOf(getStr(name));
	}
	
	public List getList(String name){
		return get(name);
	}
	
	public Map getMap(String name){
		return get(name);
	}
}
