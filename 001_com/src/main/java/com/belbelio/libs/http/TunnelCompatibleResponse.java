package com.belbelio.libs.http;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

/**
 * Response whose redirects work through HTTP tunnels and reverse proxies. The container turns a
 * redirect to a path into a URL with the scheme, host and port it sees itself, which are not the
 * ones the browser used when a tunnel or proxy stands between them. This response sends such a
 * redirect with a Location that holds only the absolute path, so the browser completes it with
 * its own scheme, host and port. A redirect to a URL with a scheme is left to the container.
 */
public class TunnelCompatibleResponse extends HttpServletResponseWrapper {

	private final HttpServletRequest _request;

	/**
	 * Wraps the response to the given request.
	 */
	public TunnelCompatibleResponse(HttpServletRequest request, HttpServletResponse response) {
		super(response);
		_request = request;
	}

	/**
	 * Redirects to the location. A location without a leading '/' is relative to the request
	 * URI, as for any servlet response.
	 */
	public void sendRedirect(String location) throws IOException {
		if (hasScheme(location)) {
			super.sendRedirect(location);
			return;
		}
		if (isCommitted()) {
			throw new IllegalStateException("Response already committed");
		}
		if (!location.startsWith("/")) {
			String uri = _request.getRequestURI();
			location = uri.substring(0, uri.lastIndexOf('/') + 1) + location;
		}
		resetBuffer();
		setStatus(SC_MOVED_TEMPORARILY);
		setHeader("Location", location);
	}

	/**
	 * Tells whether the location starts with a URI scheme such as "http:".
	 */
	private static boolean hasScheme(String location) {
		for (int i = 0; i < location.length(); i++) {
			char c = location.charAt(i);
			if (c == ':') {
				return i > 0;
			}
			if (!Character.isLetterOrDigit(c) && c != '+' && c != '-' && c != '.') {
				return false;
			}
		}
		return false;
	}
}
