/*
 * Maps the push service's known numeric error codes to Chinese messages.
 */
package com.torvoza.jpush;

import java.util.HashMap;
import java.util.Map;

public class ReturnCode {
	private static final Map<Integer, String> errCodeToErrMsg = new HashMap<Integer, String>(){{
		put(1000, "系统内部错误");
		put(1001, "只支持 HTTP Post 方法");
		put(1002, "缺少了必须的参数");
		put(1003, "参数值不合法");
		put(1004, "验证失败");
		put(1005, "消息体太大");
		put(1008, "app_key参数非法");
		put(1011, "没有满足条件的推送目标");
		put(1020, "只支持 HTTPS 请求");
		put(1030, "内部服务超时");
	}};
	public static String get(int errCode){
		String result = errCodeToErrMsg.get(errCode);
		// An unknown code still yields text, e.g. 2002 gives "未知返回码：2002", so callers never
		// receive null.
		return result != null ? result : "未知返回码："+errCode;
	}
}
