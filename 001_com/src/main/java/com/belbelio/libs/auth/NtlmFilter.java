package com.belbelio.libs.auth;

import com.belbelio.libs.http.HttpFilter;

import java.io.IOException;
import java.net.UnknownHostException;
import java.security.Principal;

import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import jcifs.UniAddress;
import jcifs.http.NtlmSsp;
import jcifs.smb.NtlmPasswordAuthentication;
import jcifs.smb.SmbAuthException;
import jcifs.smb.SmbException;
import jcifs.smb.SmbSession;
import jcifs.util.Base64;

/**
 * Single sign-on by NTLM. The filter makes the browser authenticate by NTLM, with a challenge of
 * the domain controller named by the init parameter <code>domainController</code>, and has the
 * controller check the answer. Once that succeeded, the requests of the session go on as the
 * user's: their remote user is the user's name, their principal the user's NTLM credentials.
 * <p>
 * A browser that carries the cookie of {@link #createAuthenticatedCookie()} has logged in by
 * other means: its requests go on unchanged, without the handshake.
 */
public class NtlmFilter extends HttpFilter {

	/** The init parameter naming the domain controller. */
	public static final String PARAM_DOMAIN_CONTROLLER = "domainController";

	private static final String COOKIE_AUTHENTICATED = "ntlmAuthenticated";

	private static final String HEADER_AUTHORIZATION = "Authorization";

	private static final String NTLM_PREFIX = "NTLM ";

	/** Session attribute: the challenge of the handshake going on. */
	private static final String ATTRIBUTE_CHALLENGE = NtlmFilter.class.getName() + ".challenge";

	/** Session attribute: the NTLM credentials of the authenticated user. */
	private static final String ATTRIBUTE_AUTHENTICATION =
			NtlmFilter.class.getName() + ".authentication";

	private UniAddress _domainController;

	/**
	 * Returns the cookie that marks a browser as authenticated, so that this filter leaves its
	 * requests to the login that took place.
	 */
	public static Cookie createAuthenticatedCookie() {
		Cookie cookie = new Cookie(COOKIE_AUTHENTICATED, "true");
		cookie.setPath("/");
		return cookie;
	}

	/**
	 * Resolves the domain controller.
	 *
	 * @throws ServletException if the init parameter is missing or names an unknown host
	 */
	public void init(FilterConfig filterConfig) throws ServletException {
		super.init(filterConfig);
		String host = filterConfig.getInitParameter(PARAM_DOMAIN_CONTROLLER);
		if (host == null) {
			throw new ServletException("init parameter " + PARAM_DOMAIN_CONTROLLER + " is missing");
		}
		try {
			_domainController = UniAddress.getByName(host, false);
		} catch (UnknownHostException e) {
			throw new ServletException("unknown domain controller: " + host, e);
		}
	}

	/**
	 * Passes the request on as the authenticated user's, or unchanged for a browser with the
	 * authenticated cookie; otherwise takes the next step of the handshake.
	 */
	protected void doHttpFilter(HttpServletRequest request, HttpServletResponse response,
			FilterChain chain) throws IOException, ServletException {
		HttpSession session = request.getSession();
		NtlmPasswordAuthentication ntlm =
				(NtlmPasswordAuthentication) session.getAttribute(ATTRIBUTE_AUTHENTICATION);
		if (ntlm == null) {
			if (hasAuthenticatedCookie(request)) {
				chain.doFilter(request, response);
				return;
			}
			ntlm = negotiate(request, response, session);
			if (ntlm == null) {
				// the response asks the browser for the next message
				return;
			}
		}
		chain.doFilter(new NtlmRequest(request, ntlm), response);
	}

	/**
	 * Takes one step of the handshake. Returns the user's credentials once the domain controller
	 * accepted them; otherwise the response has been sent and null is returned.
	 */
	private NtlmPasswordAuthentication negotiate(HttpServletRequest request,
			HttpServletResponse response, HttpSession session) throws IOException, ServletException {
		byte[] challenge = (byte[]) session.getAttribute(ATTRIBUTE_CHALLENGE);
		String header = request.getHeader(HEADER_AUTHORIZATION);
		if (header != null && header.startsWith(NTLM_PREFIX) && isNegotiation(header)) {
			// the browser starts the handshake: the challenge comes from the controller that
			// checks the answer
			challenge = SmbSession.getChallenge(_domainController);
			session.setAttribute(ATTRIBUTE_CHALLENGE, challenge);
		}
		NtlmPasswordAuthentication ntlm = NtlmSsp.authenticate(request, response, challenge);
		if (ntlm == null) {
			return null;
		}
		session.removeAttribute(ATTRIBUTE_CHALLENGE);
		try {
			SmbSession.logon(_domainController, ntlm);
		} catch (SmbAuthException e) {
			_log.info("NTLM authentication failed for " + ntlm.getName() + ": " + e.getMessage());
			response.setHeader("WWW-Authenticate", "NTLM");
			response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
			response.setContentLength(0);
			response.flushBuffer();
			return null;
		} catch (SmbException e) {
			throw new ServletException("domain controller failed", e);
		}
		session.setAttribute(ATTRIBUTE_AUTHENTICATION, ntlm);
		_log.debug("NTLM authenticated: " + ntlm.getName());
		return ntlm;
	}

	/**
	 * Tells whether the NTLM message of the header is the browser's first one (type 1).
	 */
	private static boolean isNegotiation(String header) {
		byte[] message = Base64.decode(header.substring(NTLM_PREFIX.length()));
		return message.length > 8 && message[8] == 1;
	}

	private static boolean hasAuthenticatedCookie(HttpServletRequest request) {
		Cookie[] cookies = request.getCookies();
		if (cookies != null) {
			for (int i = 0; i < cookies.length; i++) {
				if (COOKIE_AUTHENTICATED.equals(cookies[i].getName())) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * A request made as the NTLM-authenticated user.
	 */
	private static class NtlmRequest extends HttpServletRequestWrapper {

		private final NtlmPasswordAuthentication _ntlm;

		NtlmRequest(HttpServletRequest request, NtlmPasswordAuthentication ntlm) {
			super(request);
			_ntlm = ntlm;
		}

		public String getRemoteUser() {
			return _ntlm.getUsername();
		}

		public Principal getUserPrincipal() {
			return _ntlm;
		}

		public String getAuthType() {
			return "NTLM";
		}
	}
}
