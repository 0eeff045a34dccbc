/*
 * Tests login by ticket at /ticketLogin. Each case opens a fresh session, sends a GET with an
 * optional ticket parameter, expects a 302 and compares its Location, then reads the login kept in
 * that session's data. Tickets come from the TicketMachine singleton and hold either a password or
 * a TokenManager token. Token logins succeed only when the test's manager signs with the
 * application's secret, WebAppHarness.TOKEN_SECRET.
 */
package com.belbelio.cm.htmlgui.auth;

import com.belbelio.cm.htmlgui.SessionDataFilter;
import com.belbelio.cm.htmlgui.WebAppHarness;
import com.belbelio.libs.auth.TokenManager;
import com.belbelio.libs.ticket.Credential;
import com.belbelio.libs.ticket.TicketMachine;

import junit.framework.TestCase;

import org.acegisecurity.BadCredentialsException;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.web.context.support.WebApplicationContextUtils;

/**
 * Login by a ticket of TicketMachine at /ticketLogin: a ticket for a password, and a ticket for a
 * login token of TokenManager.
 */
public class TicketProcessingFilterTest extends TestCase {

	private WebAppHarness _app;

	protected void setUp() throws Exception {
		_app = new WebAppHarness();
	}

	protected void tearDown() {
		_app.stop();
	}

	/** Logs in with a ticket in a new session; returns where the browser is sent. */
	private String login(String ticket) throws Exception {
		// A new session per login means the user read afterwards can only come from this ticket.
		_app.newSession();
		MockHttpServletRequest request = _app.request("GET", "/ticketLogin", null);
		if (ticket != null) {
			request.setParameter("ticket", ticket);
		}
		MockHttpServletResponse response = _app.service(null, request);
		assertEquals(302, response.getStatus());
		return (String) response.getHeader("Location");
	}

	/**
	 * Reads the user of the current session; if no user was set, getUserInfo() returns null and
	 * getLogin() throws, so call this only after a successful login.
	 */
	private String loggedIn() throws Exception {
		MockHttpServletRequest request = _app.request("GET", "/login", null);
		return SessionDataFilter.getSessionData(request.getSession()).getUserInfo().getLogin();
	}

	private static String ticket(String login, String password, String token) {
		// Either the password or the token may be null; the fourth credential field is always null
		// here.
		return TicketMachine.getInstance().createTicket(new Credential(login, password, token, null));
	}

	public void testTicketAndTokenLogin() throws Exception {
		String ticket = ticket("editor", "editor", null);
		assertEquals("/NPS/Start", login(ticket));
		assertEquals("editor", loggedIn());
		// used up
		assertEquals("/login", login(ticket));
		assertEquals("/login", login(null));
		assertEquals("/login", login(ticket("editor", "wrong", null)));

		TokenManager tokens = new TokenManager();
		tokens.setSecret(WebAppHarness.TOKEN_SECRET);
		assertEquals("/NPS/Start", login(ticket("root", null, tokens.createToken("root"))));
		assertEquals("root", loggedIn());
		// A valid token for editor inside a ticket for root is refused, so the token must belong
		// to the ticket's login.
		assertEquals("/login", login(ticket("root", null, tokens.createToken("editor"))));
		tokens.setSecret("other");
		// The same token signed with a different secret is refused.
		assertEquals("/login", login(ticket("root", null, tokens.createToken("root"))));

		// the empty secret of web.xml: no token is accepted, and the login page says so
		MockHttpServletRequest request = _app.request("GET", "/login", null);
		((TokenManager) WebApplicationContextUtils.getWebApplicationContext(
				request.getSession().getServletContext()).getBean("tokenManager")).setSecret("");
		assertEquals("/login", login(ticket("root", null, tokens.createToken("root"))));
		// The refusal is stored as a BadCredentialsException under Acegi's last-exception session
		// attribute.
		assertTrue(_app.request("GET", "/login", null).getSession()
				.getAttribute("ACEGI_SECURITY_LAST_EXCEPTION") instanceof BadCredentialsException);
	}
}
