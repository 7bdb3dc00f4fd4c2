/*
 * Reads error details out of a push reply, mapping numeric codes to text through ReturnCode.
 */
package com.torvoza.jpush;

import com.alibaba.fastjson.JSONObject;
import com.torvoza.BaseResult;

public class JpushResult extends BaseResult{

	public JpushResult(Jpush.Cfg cfg, String jsonStr){
		super(cfg, jsonStr);
	}

    public static JpushResult create(Jpush.Cfg cfg, String jsonStr){
	    return new JpushResult(cfg, jsonStr);
    }

	@Override
	public String getErrorCode(){
		JSONObject json = get("error");
		return json == null ? null : json.getString("code");
	}
	@Override
    public String getErrorMsg(){
	    String errorCode = getErrorCode();
	    // ReturnCode.get never returns null, so errmsg is read only when there is no code; e.g.
	    // "1004" gives "验证失败".
	    if ( errorCode != null ){
	        String result = ReturnCode.get(Integer.valueOf(errorCode));
	        if ( result != null ) return result;
	    }
	    return get("errmsg");
    }

}
