/*
 * Rebuilds the full request URL from a servlet request, appending the query string only when it is
 * not blank.
 */
package com.kit;

import javax.servlet.http.HttpServletRequest;

public class PathKit {

	/**
	 * 用户访问的完整 URL, 包含查询字符串
	 */
	public static String getUri(HttpServletRequest request) {
		String url = request.getRequestURL().toString();
		String query = request.getQueryString();
		return StrKit.isBlank(query) ? url : url + "?" + query;
	}
}
