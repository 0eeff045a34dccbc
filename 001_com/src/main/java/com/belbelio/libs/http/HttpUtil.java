package com.belbelio.libs.http;

import javax.servlet.http.HttpServletRequest;

/**
 * Helpers for servlet requests.
 */
public class HttpUtil {

	private HttpUtil() {
	}

	/**
	 * Returns the path of the request within the web application: the servlet path followed by
	 * the path info, if any. For example "/NPS" and "/doc/index.html" give "/NPS/doc/index.html".
	 */
	public static String getRequestedPath(HttpServletRequest request) {
		String path = request.getServletPath();
		if (request.getPathInfo() != null) {
			path += request.getPathInfo();
		}
		return path;
	}
}
