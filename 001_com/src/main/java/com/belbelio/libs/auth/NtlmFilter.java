package com.belbelio.libs.auth;

import com.belbelio.libs.http.HttpFilter;

import dcstub.DomainController;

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

import jcifs.UniAddress;
import jcifs.http.NtlmSsp;
import jcifs.smb.NtlmPasswordAuthentication;

/**
 * The NTLM handshake of a single sign-on. The filter makes the browser authenticate by NTLM, with
 * the challenge of the domain controller named by the init parameter <code>domainController</code>
 * (here the stand-in <code>dcstub.DomainController</code>), and passes the request on as the
 * user's: its remote user is the user's name, its principal the user's NTLM credentials, that is
 * the domain, the name and the answers to the challenge. The filter does not check the answers:
 * the login that takes the credentials has the domain controller check them.
 * <p>
 * A browser that carries the cookie of {@link #createAuthenticatedCookie()} has logged in by
 * other means: its requests go on unchanged, without the handshake.
 */
public class NtlmFilter extends HttpFilter {

	/** The init parameter naming the domain controller. */
	public static final String PARAM_DOMAIN_CONTROLLER = "domainController";

	private static final String COOKIE_AUTHENTICATED = "ntlmAuthenticated";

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
	 * Passes the request on unchanged for a browser with the authenticated cookie; otherwise
	 * takes the next step of the handshake, and once the browser has answered the challenge,
	 * passes the request on as the user's.
	 */
	protected void doHttpFilter(HttpServletRequest request, HttpServletResponse response,
			FilterChain chain) throws IOException, ServletException {
		if (hasAuthenticatedCookie(request)) {
			chain.doFilter(request, response);
			return;
		}
		// the challenge is the controller's, in each step of the handshake
		NtlmPasswordAuthentication ntlm = NtlmSsp.authenticate(request, response,
				DomainController.getChallenge(_domainController));
		if (ntlm != null) {
			_log.debug("NTLM credentials of " + ntlm.getName());
			chain.doFilter(new NtlmRequest(request, ntlm), response);
		}
		// otherwise the response asks the browser for the next message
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
	 * A request made with the user's NTLM credentials.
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
