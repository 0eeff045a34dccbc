/*
 * Checks the two jobs of HelpFilter: the static addHelpContext, which appends a context query
 * parameter to a help URL, and doFilter, which redirects by the context parameter using the
 * properties file named in the filter config, or passes the request on when no context is given.
 */
package com.belbelio.libs.http;

import junit.framework.TestCase;

import org.springframework.mock.web.MockFilterChain;
import org.springframework.mock.web.MockFilterConfig;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

public class HelpFilterTest extends TestCase {

	public void testAddHelpContext() {
		assertEquals("/ctx/NPS/doc", HelpFilter.addHelpContext(null, "/ctx/NPS/doc"));
		assertEquals("/ctx/NPS/doc?context=CMUserEditPage.Create",
				HelpFilter.addHelpContext("CMUserEditPage.Create", "/ctx/NPS/doc"));
		// The value is form-encoded, space as '+' and '&' as %26, and joined with '&' because the
		// URL already has a query.
		assertEquals("/doc?lang=de&context=a+b%26c", HelpFilter.addHelpContext("a b&c", "/doc?lang=de"));
	}

	public void testRedirectByHelpContext() throws Exception {
		HelpFilter filter = new HelpFilter();
		MockFilterConfig config = new MockFilterConfig();
		config.addInitParameter("redirectProperties", "HelpFilterTest.properties");
		filter.init(config);

		MockHttpServletRequest request = new MockHttpServletRequest();
		request.addParameter("context", "toolbarhelp");
		MockHttpServletResponse response = new MockHttpServletResponse();
		filter.doFilter(request, response, new MockFilterChain());
		assertEquals("/en/toolbar.html", response.getRedirectedUrl());

		request.setParameter("context", "unknown");
		response = new MockHttpServletResponse();
		filter.doFilter(request, response, new MockFilterChain());
		// An unknown context still redirects, to an empty URL, instead of reaching the chain.
		assertEquals("", response.getRedirectedUrl());

		// without a help context the request goes on
		request.removeAllParameters();
		MockFilterChain chain = new MockFilterChain();
		filter.doFilter(request, new MockHttpServletResponse(), chain);
		assertSame(request, chain.getRequest());
	}
}
