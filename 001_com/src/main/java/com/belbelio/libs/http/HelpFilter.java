package com.belbelio.libs.http;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Properties;

import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Sends a request for help on a context to the help page of that context. The help context is
 * the request parameter that {@link #addHelpContext(String, String)} adds. The redirect
 * properties map each help context to its page; the init parameter
 * <code>redirectProperties</code> names them (a resource beside this filter's class, unless a
 * subclass loads them from elsewhere). A request without a help context goes down the chain.
 */
public class HelpFilter extends HttpFilter {

	/** Request parameter carrying the help context. */
	private static final String PARAM_HELP_CONTEXT = "context";

	/** Init parameter naming the redirect properties. */
	private static final String INIT_PARAM_REDIRECT_PROPERTIES = "redirectProperties";

	/**
	 * The redirect properties, loaded on first use by {@link #adjustProperties(String)}.
	 */
	protected Properties _properties;

	private String _propertiesPath;

	/**
	 * Adds the help context to the given URL as a request parameter.
	 *
	 * @param helpContext the help context, or null for none
	 * @param url the URL, with or without a query
	 * @return the URL with the help context, or the URL itself for a null context
	 */
	public static String addHelpContext(String helpContext, String url) {
		if (helpContext == null) {
			return url;
		}
		try {
			return url + (url.indexOf('?') == -1 ? '?' : '&') + PARAM_HELP_CONTEXT + "="
					+ URLEncoder.encode(helpContext, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e.toString());
		}
	}

	/**
	 * Reads the path of the redirect properties from the init parameters.
	 */
	public void init(FilterConfig filterConfig) throws ServletException {
		super.init(filterConfig);
		_propertiesPath = filterConfig.getInitParameter(INIT_PARAM_REDIRECT_PROPERTIES);
	}

	/**
	 * Loads the redirect properties unless they are loaded already. This version reads them as a
	 * resource of the filter's class.
	 *
	 * @throws FileNotFoundException if there is no such resource
	 */
	protected void adjustProperties(String propertiesPath) throws IOException {
		if (_properties == null) {
			InputStream in = getClass().getResourceAsStream(propertiesPath);
			if (in == null) {
				throw new FileNotFoundException("Redirect properties not found: " + propertiesPath);
			}
			try {
				Properties properties = new Properties();
				properties.load(in);
				_properties = properties;
			} finally {
				in.close();
			}
		}
	}

	/**
	 * Returns the help context of the request, or null if it has none.
	 */
	protected String getHelpContext(HttpServletRequest request) {
		return request.getParameter(PARAM_HELP_CONTEXT);
	}

	/**
	 * Returns the page that the redirect properties give for the key, or an empty string if they
	 * give none.
	 */
	protected String getRedirect(HttpServletRequest request, String redirectKey)
			throws IOException {
		if (_propertiesPath != null) {
			synchronized (this) {
				adjustProperties(_propertiesPath);
			}
		}
		String redirect = _properties == null ? null : _properties.getProperty(redirectKey);
		return redirect == null ? "" : redirect;
	}

	/**
	 * Redirects a request with a help context to {@link #getRedirect(HttpServletRequest, String)}
	 * for that context, and passes any other request down the chain.
	 */
	protected void doHttpFilter(HttpServletRequest request, HttpServletResponse response,
			FilterChain chain) throws IOException, ServletException {
		String helpContext = getHelpContext(request);
		if (helpContext == null) {
			chain.doFilter(request, response);
		} else {
			response.sendRedirect(getRedirect(request, helpContext));
		}
	}
}
