/*
 * Translates error codes from remote API calls into readable Chinese messages. One static table,
 * built once when the class loads, gives each module its own table from code to text: decimal
 * codes written as strings for Base, and upper-case symbolic names for Pay and Transfer. Callers
 * pass a module and a code to one of the two get methods. The int form turns the number into its
 * decimal string and hands it to the String form, which does the two-level lookup and returns a
 * generic message for codes not in the table.
 */
package com.torvoza.wechat;

import java.util.HashMap;
import java.util.Map;

import com.torvoza.wechat.Wechat.Module;

public class ReturnCode {

	/**
	 * Filled by double-brace initialization: each outer and inner map is an anonymous HashMap
	 * subclass whose instance initializer calls put, so every entry is in place once static
	 * initialization of the class finishes. Keys are compared as exact strings, so case and
	 * spelling must match. If a key were put twice in one inner map, the later value would replace
	 * the earlier.
	 */
	private static final Map<Module, Map<String, String>> errMap =
			new HashMap<Module, Map<String, String>>() {{
				// Base keys are decimal codes as strings, including the negative "-1" and
				// seven-digit codes such as "9001001", so the int overload can reach every one of
				// them: get(Base, 40014) looks up "40014".
				put(Module.Base, new HashMap<String, String>() {{
					put("-1",     "系统繁忙");
					put("0",      "请求成功");
					put("40001",  "获取access_token时AppSecret错误，或者access_token无效");
					put("40002",  "不合法的凭证类型");
					put("40003",  "不合法的OpenID");
					put("40004",  "不合法的媒体文件类型");
					put("40005",  "不合法的文件类型");
					put("40006",  "不合法的文件大小");
					put("40007",  "不合法的媒体文件id");
					put("40008",  "不合法的消息类型");
					put("40009",  "不合法的图片文件大小");
					put("40010",  "不合法的语音文件大小");
					put("40011",  "不合法的视频文件大小");
					put("40012",  "不合法的缩略图文件大小");
					put("40013",  "不合法的APPID");
					put("40014",  "不合法的access_token");
					put("40015",  "不合法的菜单类型");
					put("40016",  "不合法的按钮个数");
					put("40017",  "不合法的按钮个数");
					put("40018",  "不合法的按钮名字长度");
					put("40019",  "不合法的按钮KEY长度");
					put("40020",  "不合法的按钮URL长度");
					put("40021",  "不合法的菜单版本号");
					put("40022",  "不合法的子菜单级数");
					put("40023",  "不合法的子菜单按钮个数");
					put("40024",  "不合法的子菜单按钮类型");
					put("40025",  "不合法的子菜单按钮名字长度");
					put("40026",  "不合法的子菜单按钮KEY长度");
					put("40027",  "不合法的子菜单按钮URL长度");
					put("40028",  "不合法的自定义菜单使用用户");
					put("40029",  "不合法的oauth_code");
					put("40030",  "不合法的refresh_token");
					put("40031",  "不合法的openid列表");
					put("40032",  "不合法的openid列表长度");
					put("40033",  "不合法的请求字符，不能包含\\uxxxx格式的字符");
					put("40035",  "不合法的参数");
					put("40038",  "不合法的请求格式");
					put("40039",  "不合法的URL长度");
					put("40050",  "不合法的分组id");
					put("40051",  "分组名字不合法");
					put("41001",  "缺少access_token参数");
					put("41002",  "缺少appid参数");
					put("41003",  "缺少refresh_token参数");
					put("41004",  "缺少secret参数");
					put("41005",  "缺少多媒体文件数据");
					put("41006",  "缺少media_id参数");
					put("41007",  "缺少子菜单数据");
					put("41008",  "缺少oauth code");
					put("41009",  "缺少openid");
					put("42001",  "access_token超时");
					put("42002",  "refresh_token超时");
					put("42003",  "oauth_code超时");
					put("43001",  "需要GET请求");
					put("43002",  "需要POST请求");
					put("43003",  "需要HTTPS请求");
					put("43004",  "需要接收者关注");
					put("43005",  "需要好友关系");
					put("44001",  "多媒体文件为空");
					put("44002",  "POST的数据包为空");
					put("44003",  "图文消息内容为空");
					put("44004",  "文本消息内容为空");
					put("45001",  "多媒体文件大小超过限制");
					put("45002",  "消息内容超过限制");
					put("45003",  "标题字段超过限制");
					put("45004",  "描述字段超过限制");
					put("45005",  "链接字段超过限制");
					put("45006",  "图片链接字段超过限制");
					put("45007",  "语音播放时间超过限制");
					put("45008",  "图文消息超过限制");
					put("45009",  "接口调用超过限制");
					put("45010",  "创建菜单个数超过限制");
					put("45015",  "回复时间超过限制");
					put("45016",  "系统分组，不允许修改");
					put("45017",  "分组名字过长");
					put("45018",  "分组数量超过上限");
					put("45056",  "创建的标签数过多，请注意不能超过100个");
					put("45057",  "该标签下粉丝数超过10w，不允许直接删除");
					put("45058",  "不能修改0/1/2这三个系统默认保留的标签");
					put("45059",  "有粉丝身上的标签数已经超过限制");
					put("45157",  "标签名非法，请注意不能和其他标签重名");
					put("45158",  "标签名长度超过30个字节");
					put("45159",  "非法的tag_id");
					put("46001",  "不存在媒体数据");
					put("46002",  "不存在的菜单版本");
					put("46003",  "不存在的菜单数据");
					put("46004",  "不存在的用户");
					put("47001",  "解析JSON/XML内容错误");
					put("48001",  "api功能未授权");
					put("48004",  "api接口被封禁，请登录mp.weixin.qq.com查看详情");
					put("50001",  "用户未授权该api");
					put("50002",  "用户受限，可能是违规后接口被封禁");

					//以下发送客服信息返回码
					put("61451",  "参数错误(invalid parameter)");
					put("61452",  "无效客服账号(invalid kf_account)");
					put("61453",  "客服帐号已存在(kf_account exsited)");
					put("61454",  "客服帐号名长度超过限制(仅允许10个英文字符，不包括@及@后的公众号的微信号)(invalid kf_acount length)");
					put("61455",  "客服帐号名包含非法字符(仅允许英文+数字)(illegal character in kf_account)");
					put("61456",  "客服帐号个数超过限制(10个客服账号)(kf_account count exceeded)");
					put("61457",  "无效头像文件类型(invalid file type)");
					// The order of puts in a HashMap has no effect on lookup, so this code is
					// found even though it is listed after 61457.
					put("61450",  "系统错误(system error)");
					put("61500",  "日期格式错误");

					//以下创建个性化菜单返回码
					put("65301",  "不存在此menuid对应的个性化菜单");
					put("65302",  "没有相应的用户");
					put("65303",  "没有默认菜单，不能创建个性化菜单");
					put("65304",  "MatchRule信息为空");
					put("65305",  "个性化菜单数量受限");
					put("65306",  "不支持个性化菜单的帐号");
					put("65307",  "个性化菜单信息为空");
					put("65308",  "包含没有响应类型的button");
					put("65309",  "个性化菜单开关处于关闭状态");
					put("65310",  "填写了省份或城市信息，国家信息不能为空");
					put("65311",  "填写了城市信息，省份信息不能为空");
					put("65312",  "不合法的国家信息");
					put("65313",  "不合法的省份信息");
					put("65314",  "不合法的城市信息");
					put("65316",  "该公众号的菜单设置了过多的域名外跳（最多跳转到3个域名的链接）");
					put("65317", "不合法的URL");

					//以下为摇一摇周边相关返回码
					put("9001001", "POST数据参数不合法");
					put("9001002", "远端服务不可用");
					put("9001003", "Ticket不合法");
					put("9001004", "获取摇周边用户信息失败");
					put("9001005", "获取商户信息失败");
					put("9001006", "获取OpenID失败");
					put("9001007", "上传文件缺失");
					put("9001008", "上传素材的文件类型不合法");
					put("9001009", "上传素材的文件尺寸不合法");
					put("9001010", "上传失败");
					put("9001020", "帐号不合法");
					put("9001021", "已有设备激活率低于50%，不能新增设备");
					put("9001022", "设备申请数不合法，必须为大于0的数字");
					put("9001023", "已存在审核中的设备ID申请");
					put("9001024", "一次查询设备ID数量不能超过50");
					put("9001025", "设备ID不合法");
					put("9001026", "页面ID不合法");
					put("9001027", "页面参数不合法");
					put("9001028", "一次删除页面ID数量不能超过10");
					put("9001029", "页面已应用在设备中，请先解除应用关系再删除");
					put("9001030", "一次查询页面ID数量不能超过50");
					put("9001031", "时间区间不合法");
					put("9001032", "保存设备与页面的绑定关系参数错误");
					put("9001033", "门店ID不合法");
					put("9001034", "设备备注信息过长");
					put("9001035", "设备申请参数不合法");
					put("9001036", "查询起始值begin不合法");
				}});

				// Pay keys are names rather than numbers, so only the String overload can reach
				// them; the int overload always produces a digit string, which matches none of
				// these keys.
				put(Module.Pay, new HashMap<String, String>() {{ //微信支付

					put("NOAUTH",                "商户无此接口权限");
					put("NOTENOUGH",             "余额不足");
					put("ORDERPAID",             "商户订单已支付");
					put("ORDERCLOSED",           "订单已关闭");
					put("SYSTEMERROR",           "系统错误");
					put("APPID_NOT_EXIST",       "APPID不存在");
					put("MCHID_NOT_EXIST",       "MCHID不存在");
					put("APPID_MCHID_NOT_MATCH", "appid和mch_id不匹配");
					put("LACK_PARAMS",           "缺少参数");
					put("OUT_TRADE_NO_USED",     "商户订单号重复");
					put("SIGNERROR",             "签名错误");
					put("XML_FORMAT_ERROR",      "XML格式错误");
					put("REQUIRE_POST_METHOD",   "请使用post方法");
					put("POST_DATA_EMPTY",       "post数据为空");
					put("NOT_UTF8",              "编码格式错误");
					put("ORDERNOTEXIST",         "此交易订单号不存在");
					put("USER_ACCOUNT_ABNORMAL", "退款请求失败");
					put("INVALID_TRANSACTIONID", "无效transaction_id");
					put("PARAM_ERROR",           "参数错误");
				}});

				// Transfer reuses several names that also appear under Pay, such as SYSTEMERROR,
				// but gives some of them different text; the module passed to get decides which
				// text comes back.
				put(Module.Transfer, new HashMap<String, String>() {{ //红包 | 企业付款

					put("NOAUTH",                "没有权限");
					put("AMOUNT_LIMIT",          "付款金额不能小于最低限额");
					put("PARAM_ERROR",           "参数错误");
					put("OPENID_ERROR",          "Openid错误");
					put("NOTENOUGH",             "余额不足");
					put("SYSTEMERROR",           "系统繁忙，请稍后再试。");
					put("NAME_MISMATCH",         "姓名校验出错");

					// SIGN_ERROR here and SIGNERROR below are separate keys, so either spelling
					// resolves; the same holds for NOAUTH and NO_AUTH.
					put("SIGN_ERROR",            "签名错误");
					put("XML_ERROR",             "Post内容出错");
					put("FATAL_ERROR",           "两次请求参数不一致");

					put("CA_ERROR",              "证书出错");
					put("ORDERPAID",             "订单已支付");
					put("ORDERNOTEXIST",         "订单不存在");
					put("ORDERCLOSED",           "订单已关闭");
					put("SIGNERROR",             "签名错误");

					put("REQUIRE_POST_METHOD",   "请使用post方法");
					put("XML_FORMAT_ERROR",      "XML格式错误");

					put("NO_AUTH",               "没有权限");

					put("FREQ_LIMIT",            "受频率限制");
					put("NOT_FOUND",             "指定单号数据不存在");
					put("INVALID_TRANSACTIONID", "无效transaction_id");
					put("APPID_NOT_EXIST",       "APPID不存在");
					put("MCHID_NOT_EXIST",       "MCHID不存在");
					put("APPID_MCHID_NOT_MATCH", "appid和mch_id不匹配");
				}});
	}};


	/**
	 * Turns the number into its decimal string with String.valueOf before delegating, e.g. -1
	 * becomes "-1" and matches the Base entry. No padding is added, so a key with leading zeros
	 * could not be reached through this overload.
	 */
	public static String get(Module module, int errCode) {
		return get(module, String.valueOf(errCode));
	}

	public static String get(Module module, String errCode) {
		// The module must be a key of the outer map (Base, Pay or Transfer). For any other value,
		// including null, the outer get returns null and the chained get throws
		// NullPointerException.
		String result = errMap.get(module).get(errCode);
		// A code missing from the module's table returns a fixed prefix followed by the code
		// instead of null, e.g. get(Base, "12345") returns the prefix plus "12345". Callers can
		// therefore print the result without checking for null.
		return result != null? result : "未知返回码：" + errCode;
	}

}
