package com.belbelio.cm.htmlgui.auth;

import com.belbelio.cm.htmlgui.SessionDataFilter;
import com.belbelio.cm.htmlgui.WebAppHarness;
import com.belbelio.libs.htmlgui.SessionData;

import jcifs.ntlmssp.Type1Message;
import jcifs.ntlmssp.Type2Message;
import jcifs.ntlmssp.Type3Message;
import jcifs.util.Base64;

import junit.framework.TestCase;

import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

/**
 * NTLM single sign-on at /sso/ntlm: the handshake with the domain controller's challenge, the
 * domain controller's check of the answer, then the CM's check of the login.
 */
public class NtlmProcessingFilterTest extends TestCase {

	private WebAppHarness _app;

	protected void setUp() throws Exception {
		_app = new WebAppHarness();
	}

	protected void tearDown() {
		_app.stop();
	}

	/** Goes through the handshake in a new session; returns where the browser is sent. */
	private String ntlmLogin(String user, String password) throws Exception {
		_app.newSession();
		MockHttpServletRequest negotiate = _app.request("GET", "/sso/ntlm", null);
		negotiate.addHeader("Authorization",
				"NTLM " + Base64.encode(new Type1Message().toByteArray()));
		MockHttpServletResponse challenge = _app.service(null, negotiate);
		assertEquals(401, challenge.getStatus());
		Type2Message type2 = new Type2Message(
				Base64.decode(((String) challenge.getHeader("WWW-Authenticate")).substring(5)));
		MockHttpServletRequest answer = _app.request("GET", "/sso/ntlm", null);
		answer.addHeader("Authorization", "NTLM " + Base64.encode(
				new Type3Message(type2, password, "", user, "test", 0).toByteArray()));
		MockHttpServletResponse response = _app.service(null, answer);
		assertEquals(302, response.getStatus());
		return (String) response.getHeader("Location");
	}

	private SessionData sessionData() {
		return SessionDataFilter.getSessionData(_app.request("GET", "/login", null).getSession());
	}

	public void testNtlmLogin() throws Exception {
		assertEquals("/NPS/Start", ntlmLogin("editor", "editor"));
		assertEquals("editor", sessionData().getUserInfo().getLogin());
		assertEquals(Boolean.TRUE, sessionData().get("remote_authenticated"));
		// the domain controller refuses a wrong answer
		assertEquals("/login", ntlmLogin("editor", "wrong"));
		assertNull(sessionData().getUserInfo());
		// the domain controller knows jdoe, the CM refuses him (locked)
		assertEquals("/login", ntlmLogin("jdoe", "jdoe"));
		assertNull(sessionData().getUserInfo());
	}
}
