package com.belbelio.cm.htmlgui;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.HttpURLConnection;
import java.net.URL;

import junit.framework.TestCase;

import org.apache.commons.io.IOUtils;


/**
 * Starts the web application as it is deployed (web.xml, Spring and Acegi configuration, compiled
 * JSPs) in Jetty against the CM stand-in, and logs in.
 */
public class WebAppStartTest extends TestCase {

	private static String _base;

	protected void setUp() throws Exception {
		if (_base != null) {
			return;
		}
		_base = WebAppServer.start();
		CookieHandler.setDefault(new CookieManager(null, CookiePolicy.ACCEPT_ALL));
	}

	private HttpURLConnection request(String path, String form) throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL(_base + path).openConnection();
		connection.setInstanceFollowRedirects(false);
		if (form != null) {
			connection.setDoOutput(true);
			OutputStream out = connection.getOutputStream();
			out.write(form.getBytes("UTF-8"));
			out.close();
		}
		connection.getResponseCode();
		return connection;
	}

	private static String body(HttpURLConnection connection) throws Exception {
		InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream()
				: connection.getErrorStream();
		return in == null ? "" : IOUtils.toString(in, "UTF-8");
	}

	public void testLogin() throws Exception {
		((CookieManager) CookieHandler.getDefault()).getCookieStore().removeAll();
		// Before the login, the start page sends the browser to the login form.
		HttpURLConnection start = request("/NPS/Start", null);
		assertEquals(302, start.getResponseCode());
		assertTrue(start.getHeaderField("Location").indexOf("/htmlgui/login") >= 0);
		String form = body(request("/login", null));
		assertTrue(form.indexOf("j_acegi_security_check") >= 0);

		// A wrong password brings the form back with the user name and a message.
		HttpURLConnection wrong = request("/j_acegi_security_check", "j_username=root&j_password=wrong");
		assertTrue(wrong.getHeaderField("Location").endsWith("/login"));
		String refused = body(request("/login", null));
		assertTrue(refused.indexOf("value=\"root\"") >= 0);
		assertTrue(refused.indexOf("<p class=\"error\">") >= 0);

		// The right password reaches the start page, which leads on to the browse page.
		HttpURLConnection right = request("/j_acegi_security_check", "j_username=root&j_password=root");
		assertTrue(right.getHeaderField("Location").endsWith("/NPS/Start"));
		HttpURLConnection started = request("/NPS/Start", null);
		assertEquals(302, started.getResponseCode());
		assertTrue(started.getHeaderField("Location").indexOf("/NPS/p/b") >= 0);
		// The browse page gets an instance name, which its keep-alive ping names.
		String browse = request("/NPS/p/b", null).getHeaderField("Location");
		String page = browse.substring(browse.lastIndexOf('/') + 1);
		assertTrue(page.startsWith("b_"));
		HttpURLConnection ping = request("/NPS/ping?p=" + page, null);
		assertEquals(200, ping.getResponseCode());
		assertTrue(body(ping).indexOf("<meta name=\"date\"") >= 0);
		// An internal error ends the session; its page is sent whole.
		String failed = request("/NPS/UMUserViewPage.jsp?pageAction=submitAction&objectId=guest", null)
				.getHeaderField("Location");
		String error = body(request(failed.substring("/htmlgui".length()), null));
		assertTrue(error, error.indexOf("Your session has been ended.") > 0 && error.trim().endsWith("</html>"));
	}
}
