package com.belbelio.libs.webdav.server;

import java.util.EventObject;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * One request to a {@link WebDavServlet}, passed to the listener of its method.
 */
public class WebDavMethodEvent extends EventObject {

	private static final long serialVersionUID = 1L;

	private final transient HttpServletRequest _request;

	private final transient HttpServletResponse _response;

	private final String _resourcePath;

	/**
	 * @param source the servlet that received the request
	 * @param request the request
	 * @param response the response
	 * @param resourcePath the requested path after context and servlet path, still URL-encoded
	 */
	public WebDavMethodEvent(Object source, HttpServletRequest request,
			HttpServletResponse response, String resourcePath) {
		super(source);
		_request = request;
		_response = response;
		_resourcePath = resourcePath;
	}

	/**
	 * Returns the request.
	 */
	public HttpServletRequest getRequest() {
		return _request;
	}

	/**
	 * Returns the response.
	 */
	public HttpServletResponse getResponse() {
		return _response;
	}

	/**
	 * Returns the requested path after the context and servlet path, as sent, i.e. still
	 * URL-encoded; "" for the servlet's root.
	 */
	public String getResourcePath() {
		return _resourcePath;
	}

	/**
	 * Returns the method and the resource path.
	 */
	public String toString() {
		return _request.getMethod() + " " + _resourcePath;
	}
}
