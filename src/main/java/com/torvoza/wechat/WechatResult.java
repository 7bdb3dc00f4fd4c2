/*
 * Wraps a JSON reply from the common API. If errcode is 40001, 42001, 42002 or 40014, the
 * constructor asks AccessTokenApi to refresh the token. Error text comes from ReturnCode's Base
 * table, falling back to errmsg.
 */
package com.torvoza.wechat;

import com.torvoza.BaseResult;

/**
 * 微信执行结果
 */
public class WechatResult extends BaseResult {
	
	public WechatResult(Wechat.Cfg cfg, String jsonStr) {
		super(cfg, jsonStr);
		refreshAccessTokenIfInvalid();
	}
	
	@Override
	public String getErrorMsg(){
		String errorCode = getErrorCode();
		if (errorCode != null) {
			String result = ReturnCode.get(Wechat.Module.Base, errorCode);
			if (result != null){
				return result;
			}
		}
		return get("errmsg");
	}
	
	private void refreshAccessTokenIfInvalid(){
		if(isAccessTokenInvalid()){
			AccessTokenApi.refreshAccessToken((Wechat.Cfg)cfg);
		}
	}
	
	/**
	 * 当返回包含: {"errcode":40001,"errmsg":"invalid credential"}
	 * 或者:{"errcode":42001,"errmsg":"access_token expired" ,"access_token":"ACCESS_TOKEN"}
	 * 表示 access_token 失效
	 */
	public boolean isAccessTokenInvalid(){
		if(getErrorCode()==null){
			return false;
		}
		// Integer.valueOf throws on a non-numeric code, and that exception would leave the
		// constructor.
		Integer ec = Integer.valueOf(getErrorCode());
		if(ec!=null && (ec == 40001 || ec == 42001 || ec == 42002 || ec == 40014)){
			return true;
		}
		return false;
	}

	
	
	
}
