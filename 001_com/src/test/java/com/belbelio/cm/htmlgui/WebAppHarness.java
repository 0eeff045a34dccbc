package com.belbelio.cm.htmlgui;

import cmstub.CMStandIn;

import com.belbelio.libs.auth.NtlmFilter;
import com.belbelio.libs.htmlgui.SessionData;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.Servlet;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

import org.acegisecurity.util.FilterToBeanProxy;
import org.apache.commons.codec.binary.Base64;
import org.springframework.core.io.FileSystemResourceLoader;
import org.springframework.mock.web.MockFilterConfig;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.mock.web.MockServletConfig;
import org.springframework.mock.web.MockServletContext;
import org.springframework.web.context.ContextLoaderListener;

/**
 * The web application as web.xml joins it, in-process against the CM stand-in: the root context
 * of applicationContext.xml and security.xml, the session data filter, the NTLM handshake filter
 * (for /sso/ntlm only) and the Acegi filter chain in front of the servlet a test names. Requests
 * of one harness share one HTTP session until {@link #newSession()}.
 */
public class WebAppHarness {

	/** The secret of the token manager. */
	public static final String TOKEN_SECRET = "test-secret";

	private final CMStandIn _cm;

	private final MockServletContext _servletContext;

	private final ContextLoaderListener _loader = new ContextLoaderListener();

	private final Filter[] _filters;

	private final Filter[] _ntlmFilters;

	private MockHttpSession _session;

	/**
	 * Starts the stand-in and the application.
	 */
	public WebAppHarness() throws Exception {
		_cm = CMStandIn.start(0);
		_servletContext = new MockServletContext("src/main/webapp", new FileSystemResourceLoader());
		_servletContext.addInitParameter("contextConfigLocation",
				"/WEB-INF/applicationContext.xml /WEB-INF/security.xml");
		_servletContext.addInitParameter("dispatch-servlet-path", "/NPS/p");
		_servletContext.addInitParameter("cmHost", "localhost");
		_servletContext.addInitParameter("cmHttpPort", String.valueOf(_cm.getPort()));
		_servletContext.addInitParameter("logLevel", "WARN");
		_servletContext.addInitParameter("tokenSecret", TOKEN_SECRET);
		_loader.contextInitialized(new ServletContextEvent(_servletContext));
		SessionDataFilter sessionData = new SessionDataFilter();
		sessionData.init(new MockFilterConfig(_servletContext, "sessionData"));
		FilterToBeanProxy acegi = new FilterToBeanProxy();
		MockFilterConfig acegiConfig = new MockFilterConfig(_servletContext, "acegi");
		acegiConfig.addInitParameter("targetClass", "org.acegisecurity.util.FilterChainProxy");
		acegi.init(acegiConfig);
		_filters = new Filter[] {sessionData, acegi};
		NtlmFilter ntlm = new NtlmFilter();
		MockFilterConfig ntlmConfig = new MockFilterConfig(_servletContext, "ntlm");
		ntlmConfig.addInitParameter(NtlmFilter.PARAM_DOMAIN_CONTROLLER, "localhost");
		ntlm.init(ntlmConfig);
		_ntlmFilters = new Filter[] {sessionData, ntlm, acegi};
		newSession();
	}

	/**
	 * Stops the application and the stand-in.
	 */
	public void stop() {
		_loader.contextDestroyed(new ServletContextEvent(_servletContext));
		_cm.stop();
	}

	/**
	 * Starts a new HTTP session for the following requests.
	 */
	public void newSession() {
		_session = new MockHttpSession(_servletContext);
	}

	/**
	 * Logs a user in by the login form, in a new session.
	 *
	 * @return the session data of the session
	 */
	public SessionData formLogin(String login, String password) throws Exception {
		newSession();
		MockHttpServletRequest request = request("POST", "/j_acegi_security_check", null);
		request.setParameter("j_username", login);
		request.setParameter("j_password", password);
		service(null, request);
		return SessionDataFilter.getSessionData(_session);
	}

	/**
	 * Initialises a servlet as the container does.
	 */
	public Servlet init(Servlet servlet, String name) throws ServletException {
		servlet.init(new MockServletConfig(_servletContext, name));
		return servlet;
	}

	/**
	 * Makes a request of the current session.
	 *
	 * @param method the HTTP method
	 * @param servletPath the servlet path of the mapping
	 * @param pathInfo the rest of the path, as sent (URL-encoded), or null
	 */
	public MockHttpServletRequest request(String method, String servletPath, String pathInfo) {
		MockHttpServletRequest request = new MockHttpServletRequest(_servletContext, method,
				servletPath + (pathInfo == null ? "" : pathInfo));
		request.setServletPath(servletPath);
		request.setPathInfo(pathInfo);
		request.setSession(_session);
		return request;
	}

	/**
	 * Adds HTTP Basic credentials to a request.
	 */
	public static MockHttpServletRequest basic(MockHttpServletRequest request, String login,
			String password) {
		request.addHeader("Authorization",
				"Basic " + new String(Base64.encodeBase64((login + ":" + password).getBytes())));
		return request;
	}

	/**
	 * Runs a request through the filters to the servlet.
	 */
	public MockHttpServletResponse service(final Servlet servlet, MockHttpServletRequest request)
			throws IOException, ServletException {
		MockHttpServletResponse response = new MockHttpServletResponse();
		final Filter[] filters = "/sso/ntlm".equals(request.getServletPath()) ? _ntlmFilters : _filters;
		new FilterChain() {
			private int _next;

			public void doFilter(ServletRequest req, ServletResponse res)
					throws IOException, ServletException {
				if (_next < filters.length) {
					filters[_next++].doFilter(req, res, this);
				} else if (servlet != null) {
					servlet.service(req, res);
				}
			}
		}.doFilter(request, response);
		return response;
	}

	/**
	 * Returns the stand-in.
	 */
	public CMStandIn getCM() {
		return _cm;
	}
}
