// Stand-in for outside code that cannot be had here: the portal host framework that the GUI's
// preview and help parts plug into. It holds only what the GUI calls.
package com.belbelio.pm.util;

import com.belbelio.libs.util.Path;
import com.belbelio.pm.PortalUrl;

import javax.servlet.http.HttpServletRequest;

/**
 * Reads the portal's view of a request.
 */
public class RequestUtil {

	private RequestUtil() {
	}

	/**
	 * Returns the portal URL of a request: the requested path (context path, servlet path and
	 * path info) without the URL prefix of the request attribute
	 * {@link PortalUrl#REQUEST_ATTRIBUTE_URL_PREFIX}, or without the context path when the
	 * attribute is not set. E.g. /ctx/NPS/preview/b_1/a/b.html with the prefix
	 * /ctx/NPS/preview/b_1 gives the document path /a/b.html.
	 *
	 * @param request the request
	 * @return its portal URL
	 */
	public static PortalUrl getPortalUrl(HttpServletRequest request) {
		String path = request.getServletPath()
				+ (request.getPathInfo() == null ? "" : request.getPathInfo());
		String requested = request.getContextPath() + path;
		String prefix = (String) request.getAttribute(PortalUrl.REQUEST_ATTRIBUTE_URL_PREFIX);
		String documentPath = prefix != null && requested.startsWith(prefix)
				? requested.substring(prefix.length()) : path;
		return new PortalUrl(new Path(documentPath));
	}
}
