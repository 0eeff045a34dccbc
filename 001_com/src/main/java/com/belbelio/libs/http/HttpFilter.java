package com.belbelio.libs.http;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Base class of filters for HTTP requests. Subclasses implement
 * {@link #doHttpFilter(HttpServletRequest, HttpServletResponse, FilterChain)}; other requests
 * are passed down the chain unchanged.
 */
public abstract class HttpFilter implements Filter {

	/**
	 * The log of the filter's class.
	 */
	protected final Log _log = LogFactory.getLog(getClass());

	private FilterConfig _filterConfig;

	/**
	 * Keeps the filter's configuration.
	 */
	public void init(FilterConfig filterConfig) throws ServletException {
		_filterConfig = filterConfig;
	}

	/**
	 * Does nothing.
	 */
	public void destroy() {
	}

	/**
	 * Returns the configuration passed to {@link #init(FilterConfig)}.
	 */
	public FilterConfig getFilterConfig() {
		return _filterConfig;
	}

	/**
	 * Returns the servlet context of the filter's configuration.
	 */
	public ServletContext getServletContext() {
		return _filterConfig.getServletContext();
	}

	/**
	 * Calls {@link #doHttpFilter(HttpServletRequest, HttpServletResponse, FilterChain)} for an
	 * HTTP request, and passes any other request down the chain.
	 */
	public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
			throws IOException, ServletException {
		if (request instanceof HttpServletRequest && response instanceof HttpServletResponse) {
			doHttpFilter((HttpServletRequest) request, (HttpServletResponse) response, chain);
		} else {
			chain.doFilter(request, response);
		}
	}

	/**
	 * Filters an HTTP request.
	 */
	protected abstract void doHttpFilter(HttpServletRequest request,
			HttpServletResponse response, FilterChain chain) throws IOException, ServletException;

	/**
	 * Returns the path of the request within the web application.
	 *
	 * @see HttpUtil#getRequestedPath(HttpServletRequest)
	 */
	protected String getRequestedPath(HttpServletRequest request) {
		return HttpUtil.getRequestedPath(request);
	}

	/**
	 * Splits a comma separated list, such as an init parameter, into its trimmed, non-empty
	 * values.
	 */
	protected static List<String> getValuesFromCommaSeparatedList(String list) {
		List<String> values = new ArrayList<String>();
		String[] parts = list.split(",");
		for (int i = 0; i < parts.length; i++) {
			String value = parts[i].trim();
			if (value.length() > 0) {
				values.add(value);
			}
		}
		return values;
	}
}
