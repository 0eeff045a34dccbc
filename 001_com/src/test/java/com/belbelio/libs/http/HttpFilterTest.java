/*
 * Covers the path helpers and dispatch of HttpFilter and the redirects of
 * TunnelCompatibleResponse. A shared anonymous filter records in _filtered the path it saw, so
 * reading the field after doFilter tells whether doHttpFilter ran, and the mock chain's request
 * tells whether the request was passed on instead.
 */
package com.belbelio.libs.http;

import java.io.IOException;
import java.util.Arrays;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletRequestWrapper;
import javax.servlet.ServletResponseWrapper;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import junit.framework.TestCase;

import org.springframework.mock.web.MockFilterChain;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

public class HttpFilterTest extends TestCase {

	/**
	 * Written by the filter below; reset to null before a call that must not reach doHttpFilter.
	 */
	private String _filtered;

	/**
	 * Records the path and never calls the chain, so a null chain request proves the HTTP branch
	 * was taken.
	 */
	private final HttpFilter _filter = new HttpFilter() {
		protected void doHttpFilter(HttpServletRequest request, HttpServletResponse response,
				FilterChain chain) throws IOException, ServletException {
			_filtered = getRequestedPath(request);
		}
	};

	public void testRequestedPath() {
		MockHttpServletRequest request = new MockHttpServletRequest();
		assertEquals("", HttpUtil.getRequestedPath(request));
		request.setServletPath("/NPS");
		assertEquals("/NPS", HttpUtil.getRequestedPath(request));
		request.setPathInfo("/doc/index.html");
		// The result is the servlet path followed by the path info; with neither set it is empty.
		assertEquals("/NPS/doc/index.html", HttpUtil.getRequestedPath(request));
	}

	public void testValuesFromCommaSeparatedList() {
		// Entries are trimmed and empty ones dropped while inner spaces stay: " /a, ,/b c ," gives
		// /a and /b c.
		assertEquals(Arrays.asList(new String[] {"/a", "/b c"}),
				HttpFilter.getValuesFromCommaSeparatedList(" /a, ,/b c ,"));
	}

	public void testOnlyHttpRequestsAreFiltered() throws Exception {
		MockHttpServletRequest request = new MockHttpServletRequest();
		request.setServletPath("/NPS");
		MockFilterChain chain = new MockFilterChain();
		_filter.doFilter(request, new MockHttpServletResponse(), chain);
		assertEquals("/NPS", _filtered);
		assertNull(chain.getRequest());

		_filtered = null;
		ServletRequestWrapper plain = new ServletRequestWrapper(request);
		_filter.doFilter(plain, new ServletResponseWrapper(new MockHttpServletResponse()), chain);
		assertNull(_filtered);
		assertSame(plain, chain.getRequest());
	}

	public void testTunnelCompatibleRedirect() throws Exception {
		MockHttpServletRequest request = new MockHttpServletRequest("GET", "/ctx/NPS/a.jsp");
		MockHttpServletResponse response = new MockHttpServletResponse();
		// An absolute path is answered with status 302 and the Location header set as given.
		new TunnelCompatibleResponse(request, response).sendRedirect("/ctx/NPS/b.jsp?x=1");
		assertEquals(302, response.getStatus());
		assertEquals("/ctx/NPS/b.jsp?x=1", response.getHeader("Location"));

		response = new MockHttpServletResponse();
		// A relative target is resolved against the directory of the request URI, so
		// /ctx/NPS/a.jsp and c.jsp give /ctx/NPS/c.jsp.
		new TunnelCompatibleResponse(request, response).sendRedirect("c.jsp");
		assertEquals("/ctx/NPS/c.jsp", response.getHeader("Location"));

		// a URL with a scheme goes to the container
		response = new MockHttpServletResponse();
		new TunnelCompatibleResponse(request, response).sendRedirect("https://host/x:y");
		assertEquals("https://host/x:y", response.getRedirectedUrl());
	}
}
