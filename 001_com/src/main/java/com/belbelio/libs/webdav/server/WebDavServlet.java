package com.belbelio.libs.webdav.server;

import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * A WebDAV server: passes each request to the listener registered for its HTTP method.
 * OPTIONS is answered here unless a listener is registered for it; a method without a listener
 * is answered with 405. A {@link WebDavException} of a listener is answered with its status and
 * message.
 */
public class WebDavServlet extends HttpServlet {

	private static final long serialVersionUID = 1L;

	private static final Log _log = LogFactory.getLog(WebDavServlet.class);

	/** The listeners by upper case method name, in the order of registration. */
	private final Map _listeners = new LinkedHashMap();

	/**
	 * Registers the listener that handles the requests of an HTTP method, in place of any
	 * listener registered before for it.
	 *
	 * @param method the method, e.g. "PROPFIND"
	 * @param listener the listener
	 */
	protected void addMethodListener(String method, WebDavMethodListener listener) {
		_listeners.put(method.toUpperCase(), listener);
	}

	/**
	 * Passes the request to the listener of its method.
	 */
	protected void service(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		String method = request.getMethod().toUpperCase();
		WebDavMethodListener listener = (WebDavMethodListener) _listeners.get(method);
		try {
			if (listener != null) {
				listener.requestReceived(new WebDavMethodEvent(this, request, response,
						getResourcePath(request)));
			} else if ("OPTIONS".equals(method)) {
				response.setHeader("DAV", "1");
				response.setHeader("MS-Author-Via", "DAV");
				response.setHeader("Allow", getAllowedMethods());
				response.setContentLength(0);
				response.setStatus(HttpServletResponse.SC_OK);
			} else {
				response.setHeader("Allow", getAllowedMethods());
				response.sendError(HttpServletResponse.SC_METHOD_NOT_ALLOWED, method
						+ " not supported");
			}
		} catch (WebDavException e) {
			_log.debug(method + " failed: " + e.getStatusCode() + " " + e.getMessage());
			if (!response.isCommitted()) {
				response.sendError(e.getStatusCode(), e.getMessage());
			}
		}
	}

	private String getAllowedMethods() {
		StringBuffer allow = new StringBuffer("OPTIONS");
		for (Iterator i = _listeners.keySet().iterator(); i.hasNext();) {
			String method = (String) i.next();
			if (!"OPTIONS".equals(method)) {
				allow.append(", ").append(method);
			}
		}
		return allow.toString();
	}

	/**
	 * Returns the requested path after context and servlet path as sent, still URL-encoded.
	 */
	private static String getResourcePath(HttpServletRequest request) {
		return request.getRequestURI().substring(
				request.getContextPath().length() + request.getServletPath().length());
	}
}
