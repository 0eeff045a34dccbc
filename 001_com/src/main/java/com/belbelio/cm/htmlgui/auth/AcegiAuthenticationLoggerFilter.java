/*
 * Logs each request on its way into and out of the filter chain: the URI, the request attributes
 * if enabled, and the authentication held in the security context at that moment. An exception
 * from the chain is logged and then rethrown unchanged. The exit logging sits in a finally block,
 * so it also runs when the chain fails. Each line is written at info level with an optional
 * bracketed identifier and an arrow that shows direction.
 */
package com.belbelio.cm.htmlgui.auth;

import com.belbelio.libs.http.HttpFilter;

import java.io.IOException;
import java.util.Enumeration;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.acegisecurity.Authentication;
import org.acegisecurity.AuthenticationException;
import org.acegisecurity.context.SecurityContextHolder;

/**
 * Logs the request and its authentication state before and after the
 * filter chain, as well as exceptions thrown by the chain.
 */
public class AcegiAuthenticationLoggerFilter extends HttpFilter {
	/**
	 * Direction flags: message() compares against ENTERING, so true prints ">>> " and false prints
	 * "<<< ".
	 */
	private boolean ENTERING = true;
	private boolean RETURNING = false;
	private String _identifier;
	private boolean _logRequestAttributes;

	public void setIdentifier(String id) {
		_identifier = id;
	}

	public void setLogRequestAttributes(boolean enableLogging) {
		_logRequestAttributes = enableLogging;
	}

	public void doHttpFilter(HttpServletRequest request,
			HttpServletResponse response, FilterChain chain) throws IOException,
			ServletException, AuthenticationException {

		logRequest(request, ENTERING);

		// Only runtime exceptions are logged here; IOException and ServletException pass through
		// without their own log line.
		try {
			chain.doFilter(request, response);
		} catch (AuthenticationException e) {
			// Caught before the general RuntimeException handler so authentication failures get
			// their own message.
			log("Authentication exception occured", RETURNING, e);
			throw e;
		} catch (RuntimeException e) {
			log("Exception occured", RETURNING, e);
			throw e;
		} finally {
			// Runs on success and failure alike, so the log shows the authentication state left by
			// later filters.
			logRequest(request, RETURNING);
		}
	}

	private String message(String message, boolean direction) {
		StringBuffer buffer = new StringBuffer();
		// With no identifier there is no prefix; with identifier "main", entering, the line reads
		// "[main] >>> Request: /x".
		if (_identifier != null) {
			buffer.append("[");
			buffer.append(_identifier);
			buffer.append("] ");
		}
		buffer.append(ENTERING == direction ? ">>> " : "<<< ");
		buffer.append(message);
		return buffer.toString();
	}

	private void logRequest(HttpServletRequest request, boolean direction) {
		// Read per call from the current thread's context, so the entry and exit values can
		// differ.
		Authentication authentication = SecurityContextHolder
				.getContext().getAuthentication();

		log("Request: " + request.getRequestURI(), direction);
		if (_logRequestAttributes)
			logRequestAttributes(request, direction);
		log("Authentication: " + authentication, direction);

		// Details are logged only when an authentication is present.
		if (authentication != null) {
			log("authenticated: " + authentication.isAuthenticated(), direction);
			log("principal: " + authentication.getPrincipal(), direction);
			log("authorities: " + authentication.getAuthorities(), direction);
		}
	}

	private void log(String message, boolean direction, Throwable t) {
		_log.info(message(message, direction), t);
	}

	private void log(String message, boolean direction) {
		_log.info(message(message, direction));
	}

	private void logRequestAttributes(HttpServletRequest request,
			boolean direction) {
		Enumeration<?> names = request.getAttributeNames();
		log("Request attributes:", direction);
		while (names.hasMoreElements()) {
			String name = (String) names.nextElement();
			log("  " + name + " => " + request.getAttribute(name), direction);
		}
	}
}
