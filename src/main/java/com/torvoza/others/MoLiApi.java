/*
 * Sends a question with configured credentials as a GET request and returns the raw reply text.
 */
package com.torvoza.others;

import com.kit.ConfigKit;
import com.kit.HttpKit;

import java.util.HashMap;
import java.util.Map;

public class MoLiApi {

	private static final String url = "http://i.itpk.cn/api.php";

	public static String send(String question){
		Map<String, String> queryParas = new HashMap<>();
		queryParas.put("api_key", ConfigKit.get("moli_api_key"));
		queryParas.put("api_secret", ConfigKit.get("moli_api_secret"));
		// limit falls back to "8" when moli_limit is not configured.
		queryParas.put("limit",ConfigKit.get("moli_limit","8"));
		queryParas.put("question", question);
		return HttpKit.get(url,queryParas);
	}
}
