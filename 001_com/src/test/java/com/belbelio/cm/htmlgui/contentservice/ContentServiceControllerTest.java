/*
 * Calls the content service through a Spring DispatcherServlet that a web-app harness sets up for
 * each test and stops afterwards. Every call logs in as root by HTTP Basic with the given password
 * and may carry an HTML body. The test reads the edited and released indexes and files, writes and
 * deletes edited content, and checks the status codes for a refused deactivation, a new object, a
 * missing object, a wrong method and wrong credentials.
 */
package com.belbelio.cm.htmlgui.contentservice;

import com.belbelio.cm.htmlgui.WebAppHarness;

import javax.servlet.Servlet;

import junit.framework.TestCase;

import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.web.servlet.DispatcherServlet;

/**
 * The content service of /contentservice/*, with HTTP Basic credentials of the CM users.
 */
public class ContentServiceControllerTest extends TestCase {

	private WebAppHarness _app;

	private Servlet _servlet;

	protected void setUp() throws Exception {
		_app = new WebAppHarness();
		// The servlet is initialised under the name contentservice inside the harness.
		_servlet = _app.init(new DispatcherServlet(), "contentservice");
	}

	protected void tearDown() {
		_app.stop();
	}

	private MockHttpServletResponse call(String method, String path, String password, String body)
			throws Exception {
		// Only the password varies between calls; the login is always root.
		MockHttpServletRequest request = WebAppHarness.basic(
				_app.request(method, "/contentservice", path), "root", password);
		if (body != null) {
			// The body is sent as text/html encoded in UTF-8.
			request.setContentType("text/html");
			request.setContent(body.getBytes("UTF-8"));
		}
		return _app.service(_servlet, request);
	}

	public void testJobs() throws Exception {
		// The index lists one object path per line, so a path followed by a newline matches a
		// whole entry.
		assertTrue(call("GET", "/edited/index", "root", null).getContentAsString().indexOf("/news/draft\n") >= 0);
		assertTrue(call("GET", "/released/index", "root", null).getContentAsString().indexOf("/about\n") >= 0);
		assertTrue(call("GET", "/released/file/about", "root", null).getContentAsString().indexOf("Our team") > 0);

		assertEquals(200, call("PUT", "/edited/file/news/launch", "root", "<p>put</p>").getStatus());
		// The body of the PUT comes back unchanged from the edited file.
		assertEquals("<p>put</p>", call("GET", "/edited/file/news/launch", "root", null).getContentAsString());
		assertEquals(200, call("DELETE", "/edited/file/about", "root", null).getStatus());
		// no released content to deactivate: the CM's refusal
		assertEquals(500, call("DELETE", "/edited/file/news/draft", "root", null).getStatus());

		// putEdited creates no object
		assertEquals(409, call("PUT", "/edited/file/news/other", "root", "<p>x</p>").getStatus());
		assertEquals(404, call("GET", "/edited/file/no/such", "root", null).getStatus());
		assertEquals(405, call("POST", "/released/file/news/launch", "root", null).getStatus());
		MockHttpServletResponse response = call("GET", "/edited/index", "wrong", null);
		assertEquals(401, response.getStatus());
		// The challenge names the realm ContentService, so a client can ask for credentials and
		// retry.
		assertEquals("Basic realm=\"ContentService\"", response.getHeader("WWW-Authenticate"));
		// a write gets the same answer
		response = call("PUT", "/edited/file/news/launch", "wrong", "<p>x</p>");
		assertEquals(401, response.getStatus());
		assertEquals("Basic realm=\"ContentService\"", response.getHeader("WWW-Authenticate"));
	}
}
