package com.belbelio.cm.htmlgui.auth;

import com.belbelio.cm.htmlgui.SessionDataFilter;
import com.belbelio.cm.htmlgui.WebAppHarness;
import com.belbelio.libs.htmlgui.FatalErrorException;
import com.belbelio.libs.htmlgui.SessionData;
import com.belbelio.libs.htmlgui.UserInfo;
import com.belbelio.libs.xmlapi.XMLAPIAuthenticationException;

import java.util.Arrays;

import junit.framework.TestCase;

import org.acegisecurity.Authentication;
import org.acegisecurity.GrantedAuthorityImpl;
import org.acegisecurity.providers.UsernamePasswordAuthenticationToken;
import org.springframework.mock.web.MockHttpServletRequest;

/**
 * Single sign-on of the user the servlet container authenticated (/sso/remote), and the session
 * handling the remote-user provider shares with the other providers.
 */
public class RemoteUserAuthenticationProviderTest extends TestCase {

	private WebAppHarness _app;

	protected void setUp() throws Exception {
		_app = new WebAppHarness();
	}

	protected void tearDown() {
		_app.stop();
	}

	/** Requests /sso/remote in a new session; returns the session data after it. */
	private SessionData remoteLogin(String remoteUser, int status) throws Exception {
		_app.newSession();
		MockHttpServletRequest request = _app.request("GET", "/sso/remote", null);
		request.setRemoteUser(remoteUser);
		assertEquals(status, _app.service(null, request).getStatus());
		return SessionDataFilter.getSessionData(request.getSession());
	}

	public void testRemoteUser() throws Exception {
		// no password is asked for
		SessionData data = remoteLogin("editor", 200);
		assertEquals("editor", data.getUserInfo().getLogin());
		assertEquals(Boolean.TRUE, data.get("remote_authenticated"));

		assertNull(remoteLogin(null, 403).getUserInfo());
		assertNull(remoteLogin("nobody", 403).getUserInfo());
		// a locked user
		assertNull(remoteLogin("jdoe", 403).getUserInfo());
	}

	public void testSessionHandling() throws Exception {
		AcceptAllProvider provider = new AcceptAllProvider(this);
		SessionData data = new SessionData();
		SessionData.setInstance(data);
		try {
			// the first login of the session makes its user; the authorities are the user's
			// global permissions
			Authentication result = provider.authenticate(new RemoteUserAuthentication("root"));
			assertEquals("root", data.getUserInfo().getLogin());
			assertEquals(Boolean.TRUE, data.get("remote_authenticated"));
			assertTrue(Arrays.asList(result.getAuthorities()).contains(
					new GrantedAuthorityImpl("permissionGlobalRoot")));
			// later logins keep the session's user and flag
			provider.authenticate(new UsernamePasswordAuthenticationToken("editor", "x"));
			assertEquals("root", data.getUserInfo().getLogin());
			assertEquals(Boolean.TRUE, data.get("remote_authenticated"));

			data = new SessionData();
			SessionData.setInstance(data);
			provider.authenticate(new UsernamePasswordAuthenticationToken("editor", "x"));
			assertEquals(Boolean.FALSE, data.get("remote_authenticated"));
		} finally {
			SessionData.setInstance(null);
		}
	}

	/**
	 * Provider that accepts every token type and skips the CM check, so only the base-class session
	 * handling runs.
	 */
	private static class AcceptAllProvider
			extends RemoteUserAuthenticationProvider {

		private final RemoteUserAuthenticationProviderTest test;

		AcceptAllProvider(RemoteUserAuthenticationProviderTest test) {
			this.test = test;
		}

		/**
		 * Empty: every call succeeds without contacting the CM.
		 */
		protected void authenticate(Authentication authentication,
				SessionData sessionData, UserInfo userInfo) throws FatalErrorException,
				XMLAPIAuthenticationException {
		}

		public boolean supports(Class authentication) {
			return true;
		}
	}
}
