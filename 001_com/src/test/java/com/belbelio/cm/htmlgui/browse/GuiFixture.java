package com.belbelio.cm.htmlgui.browse;

import cmstub.CMStandIn;

import com.belbelio.cm.htmlgui.HelpProcessingFilter;
import com.belbelio.cm.htmlgui.SessionDataFilter;
import com.belbelio.cm.htmlgui.browse.menu.MenuAreaPainter;

import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.Servlet;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.IOUtils;

import org.springframework.core.io.FileSystemResourceLoader;
import org.springframework.mock.web.MockFilterConfig;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.mock.web.MockServletConfig;
import org.springframework.mock.web.MockServletContext;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.context.support.XmlWebApplicationContext;

/**
 * The GUI as web.xml joins it, run in the test's JVM against a CM stand-in: the root context of
 * WEB-INF (applicationContext.xml, security.xml), the session data filter, the security filter
 * chain, the page servlet, the menu area servlet, the help filter and servlet and (for the help
 * files) the container's serving of static files. One instance
 * serves all tests of a run; each {@link Browser} is a session of its own.
 */
final class GuiFixture {

	private static GuiFixture _instance;

	private final MockServletContext _servletContext;
	private final Filter _sessionData;
	private final Filter _security;
	private final Filter _help;
	private final Servlet _pages;
	private final Servlet _menuArea;
	private final Servlet _helpPage;

	/**
	 * Returns the fixture, starting the stand-in and the application on first use.
	 */
	static synchronized GuiFixture get() throws Exception {
		if (_instance == null) {
			_instance = new GuiFixture();
		}
		return _instance;
	}

	private GuiFixture() throws Exception {
		CMStandIn standIn = CMStandIn.start(0);
		_servletContext = new MockServletContext("src/main/webapp", new FileSystemResourceLoader());
		_servletContext.addInitParameter("dispatch-servlet-path", "/NPS/p");
		_servletContext.addInitParameter("cmHost", "localhost");
		_servletContext.addInitParameter("cmHttpPort", String.valueOf(standIn.getPort()));
		_servletContext.addInitParameter("logLevel", "WARN");
		_servletContext.addInitParameter("tokenSecret", "");
		XmlWebApplicationContext context = new XmlWebApplicationContext();
		context.setServletContext(_servletContext);
		context.setConfigLocations(new String[] {
			"/WEB-INF/applicationContext.xml", "/WEB-INF/security.xml" });
		context.refresh();
		_servletContext.setAttribute(WebApplicationContext.ROOT_WEB_APPLICATION_CONTEXT_ATTRIBUTE,
				context);

		_sessionData = new SessionDataFilter();
		_sessionData.init(new MockFilterConfig(_servletContext, "sessionData"));
		_security = (Filter) context.getBean("filterChainProxy");
		MockFilterConfig helpConfig = new MockFilterConfig(_servletContext, "help");
		helpConfig.addInitParameter("useOnlineHelp", "false");
		helpConfig.addInitParameter("redirectProperties", "/WEB-INF/config/helpRedirect.properties");
		_help = new HelpProcessingFilter();
		_help.init(helpConfig);
		_pages = new DispatchPageServlet();
		_pages.init(new MockServletConfig(_servletContext, "dispatchPage"));
		_menuArea = new MenuAreaPainter();
		_menuArea.init(new MockServletConfig(_servletContext, "menuArea"));
		MockServletConfig helpPageConfig = new MockServletConfig(_servletContext, "help");
		helpPageConfig.addInitParameter("manualPattern", "(.+)_([a-z]{2})\\.pdf");
		_helpPage = new HelpServlet();
		_helpPage.init(helpPageConfig);
	}

	/**
	 * A browser with a session of its own.
	 */
	Browser newBrowser() {
		return new Browser();
	}

	/**
	 * The answer to a request.
	 */
	static final class Response {
		final int status;
		final String redirect;
		final String content;

		Response(MockHttpServletResponse response) throws IOException {
			status = response.getStatus();
			String location = response.getRedirectedUrl();
			if (location == null) {
				location = (String) response.getHeader("Location");
			}
			redirect = location == null ? null : location.replaceFirst("^https?://[^/]*", "");
			content = response.getContentAsString();
		}
	}

	/**
	 * Sends requests in one session, and follows the redirects it is answered with.
	 */
	final class Browser {
		private final MockHttpSession _session = new MockHttpSession(_servletContext);

		/**
		 * Logs in by the login form and passes the check for JavaScript of the first page.
		 */
		Browser login(String login, String password) throws Exception {
			Map params = new LinkedHashMap();
			params.put("j_username", login);
			params.put("j_password", password);
			Response response = send("POST", "/j_acegi_security_check", params);
			if (response.redirect == null || response.redirect.startsWith("/login")) {
				throw new IllegalStateException("Login refused: " + response.status + " "
						+ response.redirect + " " + response.content);
			}
			return this;
		}

		/**
		 * Requests a path (with a query, if any) and follows the redirects.
		 */
		Response get(String url) throws Exception {
			return send("GET", url, null);
		}

		/**
		 * Sends a request and follows the redirects; a redirect to the check for JavaScript is
		 * answered as a browser with JavaScript does.
		 */
		Response send(String method, String url, Map params) throws Exception {
			Response response = sendOnce(method, url, params);
			for (int i = 0; i < 10 && response.redirect != null; i++) {
				String next = response.redirect;
				if (next.indexOf("/CheckJavaScript") >= 0) {
					next += (next.indexOf('?') < 0 ? "?" : "&") + "jsEnabled=yesSir&npsRootFrameName=main";
				}
				if (!next.startsWith("/NPS/p/") && !next.startsWith("/NPS/doc")) {
					return response;
				}
				response = sendOnce("GET", next, null);
			}
			return response;
		}

		private Response sendOnce(String method, String url, Map params) throws Exception {
			url = url.replace("&amp;", "&");
			int query = url.indexOf('?');
			String path = query < 0 ? url : url.substring(0, query);
			MockHttpServletRequest request = new MockHttpServletRequest(_servletContext, method,
					path);
			request.setSession(_session);
			request.addHeader("User-Agent", "GuiFixture");
			request.setContextPath("");
			if (query >= 0) {
				request.setQueryString(url.substring(query + 1));
				String[] pairs = url.substring(query + 1).split("&");
				for (int i = 0; i < pairs.length; i++) {
					int eq = pairs[i].indexOf('=');
					if (eq > 0) {
						request.addParameter(decode(pairs[i].substring(0, eq)),
								decode(pairs[i].substring(eq + 1)));
					} else if (pairs[i].length() > 0) {
						request.addParameter(decode(pairs[i]), "");
					}
				}
			}
			if (params != null) {
				for (Iterator i = params.entrySet().iterator(); i.hasNext();) {
					Map.Entry entry = (Map.Entry) i.next();
					request.addParameter((String) entry.getKey(), (String) entry.getValue());
				}
			}
			final Servlet servlet;
			final Filter filter;
			if (path.startsWith("/NPS/p/")) {
				request.setServletPath("/NPS/p");
				request.setPathInfo(path.substring("/NPS/p".length()));
				servlet = _pages;
				filter = null;
			} else if (path.equals("/NPS/menuarea")) {
				request.setServletPath(path);
				servlet = _menuArea;
				filter = null;
			} else if (path.equals("/NPS/doc")) {
				request.setServletPath(path);
				servlet = _helpPage;
				filter = _help;
			} else if (path.startsWith("/NPS/doc/")) {
				request.setServletPath(path);
				servlet = new HttpServlet() {
					protected void doGet(HttpServletRequest req, HttpServletResponse res)
							throws IOException {
						InputStream in = _servletContext.getResourceAsStream(req.getServletPath());
						if (in == null) {
							res.sendError(404);
						} else {
							res.getWriter().write(IOUtils.toString(in, "UTF-8"));
						}
					}
				};
				filter = _help;
			} else {
				request.setServletPath(path);
				servlet = null;
				filter = null;
			}
			MockHttpServletResponse response = new MockHttpServletResponse();
			_sessionData.doFilter(request, response, new FilterChain() {
				public void doFilter(ServletRequest req, ServletResponse res)
						throws IOException, ServletException {
					_security.doFilter(req, res, new FilterChain() {
						public void doFilter(ServletRequest req2, final ServletResponse res2)
								throws IOException, ServletException {
							if (filter != null) {
								filter.doFilter(req2, res2, new FilterChain() {
									public void doFilter(ServletRequest req3, ServletResponse res3)
											throws IOException, ServletException {
										servlet.service(req3, res3);
									}
								});
							} else if (servlet != null) {
								servlet.service(req2, res2);
							}
						}
					});
				}
			});
			return new Response(response);
		}
	}

	private static String decode(String s) throws IOException {
		return java.net.URLDecoder.decode(s, "UTF-8");
	}

	/**
	 * Returns the value of the first match of the pattern's first group in the text, with the
	 * entities of URLs decoded; fails the test if there is none.
	 */
	static String find(String text, String regex) {
		Matcher matcher = Pattern.compile(regex, Pattern.DOTALL).matcher(text);
		if (!matcher.find()) {
			throw new AssertionError("Not found: " + regex + " in:\n" + text);
		}
		return matcher.group(1).replace("&amp;", "&");
	}

	/**
	 * Returns the URL that the anchor with the given title leads to (also when the anchor opens
	 * it by script in a window).
	 */
	static String link(String html, String title) {
		return url(find(html, "<a[^>]*href=\"([^\"]*)\"[^>]*>(?:<span class='ie6'></span>)?"
				+ Pattern.quote(title) + "(?:&hellip;)?</a>"));
	}

	/**
	 * Returns the source of the frame with the given name.
	 */
	static String frame(String html, String name) {
		return find(html, "<iframe src=\"([^\"]*)\" name=\"" + name + "\"").replaceFirst("#.*", "");
	}

	/**
	 * Returns the URL of a link, taken out of the script that opens it in a window.
	 */
	static String url(String href) {
		Matcher matcher = Pattern.compile("^javascript:ow\\('([^']*)'").matcher(href);
		return matcher.find() ? matcher.group(1) : href;
	}
}
