package com.belbelio.libs.page;

import com.belbelio.libs.htmlgui.SessionData;
import com.belbelio.libs.htmlgui.SystemInfo;

import java.io.IOException;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.StringTokenizer;
import java.util.TimeZone;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/** 
 * Servlet processing requests in the meta page component application.
 */
abstract public class PageServlet extends HttpServlet {

    private static Log _log = LogFactory.getLog(PageServlet.class);

    public static final String REQUEST_COUNT = "com.belbelio.libs.page.requestCount";
    public static final String DISPATCH_SERVLET_PATH = "dispatch-servlet-path";

    /** The date format needed for the Expires header */
	static final SimpleDateFormat EXPIRATION_DATE_FORMAT = new SimpleDateFormat(
			"EEE, dd MMM yyyy HH:mm:ss", Locale.US);

	static {
		// The pattern has no zone, so dates are formatted in GMT and
		// getNeverModifiedExpirationDate appends " GMT".
		EXPIRATION_DATE_FORMAT.setTimeZone(TimeZone.getTimeZone("GMT"));
	}

	/**
	 * Only the first path segment is the page name, so "/edit_42/foo" yields "edit_42". Missing or
	 * slash-only path info is an error, and null is never returned.
	 */
	protected String getPageName(HttpServletRequest req) throws ServletException {
        String pathInfo = req.getPathInfo();
        if (pathInfo == null) {
            throw new ServletException("The request URL does not contain a page name: "
                    + req.getRequestURI());
        }

        StringTokenizer tokenizer = new StringTokenizer(pathInfo, "/");
        if (!tokenizer.hasMoreTokens()) {
            throw new ServletException("The request URL does not contain a page name: "
                    + req.getRequestURI());
        } else {
            return tokenizer.nextToken();
        }
    }

    public final void doGet(HttpServletRequest req, HttpServletResponse resp) 
    throws ServletException, IOException {
    	doGetOrPost(req,resp);
    }

    public final void doPost(HttpServletRequest req, HttpServletResponse resp) 
    throws ServletException, IOException {
    	doGetOrPost(req,resp);
    }

    private void doGetOrPost(HttpServletRequest req, HttpServletResponse resp) 
    throws ServletException, IOException {

		// Any exception escaping dispatch discards the partial response and sends a 500 with its
		// message. logDispatchingEnd runs only on success.
		try {
			logDispatchingBegin(req);
			doDispatch(req, resp);
			logDispatchingEnd(req);
		} catch (Exception e) {
			_log.fatal("Unhandled exception", e);
            resp.reset();
            resp.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, e.getMessage());
		}
    }
    
    /**
     * This will only be called by {@link #doGet} and {@link #doPost}.  Therefore exceptions will are
     * logged there.
     * @throws IOException 
     * @throws ServletException 
     */
	protected void doDispatch (HttpServletRequest req, HttpServletResponse resp)
			throws ServletException, IOException {
		try {
			dispatch(req, resp);
		} catch (DispatchException e) {
			// Unwraps the cause and rethrows it as the type doGet and doPost may throw. Other
			// checked causes are wrapped in a ServletException.
			Throwable exception = e.getCause();
            _log.error(exception.getMessage());
			if (exception instanceof IOException) {
				throw (IOException) exception;
			} else if (exception instanceof ServletException) {
				throw (ServletException) exception;
			} else if (exception instanceof RuntimeException) {
				throw (RuntimeException) exception;
			} else if (exception instanceof Error) {
				throw (Error) exception;
			} else
				throw new ServletException(exception);

		}
	}
    
    /**
     * Finds or creates the page for <code>pageName</code>.
     * @param pageName the name of the page.
     * @return the page.
     * @throws PageException if the page couldn't be found or created.
     */
    protected Page findOrCreatePage(String pageName) throws PageException {
        return SystemInfo.getInstance().getPageManager().getPage(pageName);        
    }

    /**
     * The method performing the actual request dispatching. Please do not rename / modify the
     * signature this will throw a {@link DispatchException} to notify about an error
     * happening during the dispatch (to prevent it from killing the execution flow of a
     * derived application).
     */
    final protected void dispatch(HttpServletRequest req, HttpServletResponse resp)
    throws DispatchException {

    	Page page = null;
    	RequestContext context = null;
        try {
            String pageName = getPageName(req);
            if (pageName == null) {
                resp.sendError(HttpServletResponse.SC_NOT_FOUND);
                return;
            }

            // A name with an id whose page is no longer cached goes to the start page, unless the
            // short name before the underscore is an accepted entry point.
            boolean pageNameHasIdentifier = pageName.indexOf("_") > -1;
            if (pageNameHasIdentifier 
                    && !SystemInfo.getInstance().getPageManager().isAlive(pageName) 
                    && !isGoodStartTargetPage(pageName.substring(0, pageName.indexOf("_")))) {
                _log.debug("Page was requested with wrong id '" + pageName + "'."
                        + " Redirecting to start page.");
                resp.sendRedirect(SystemInfo.getNpsUri(""));
                return;
            }

            page = findOrCreatePage(pageName);
            synchronized (page) { // not releasing the page for the moment
                SystemInfo.getInstance().getPageManager().ping(page);
            }

            // getPage may return a page with another full name, for example a fresh instance for
            // an unknown id. Only GET is redirected; a POST is handled on the returned instance.
            if (!page.getFullName().equals(pageName) 
                    && "GET".equalsIgnoreCase(req.getMethod())) {
                // page name without id. Redirect, to prevent duplicates in cache

                StringBuffer sb = new StringBuffer();
                sb.append(req.getContextPath());
                sb.append(req.getServletPath());
                // Only the leading segment is swapped, e.g. "/edit/x" becomes "/edit_7/x".
                // Trailing path info and the query string are kept.
                sb.append(req.getPathInfo().replaceFirst("^/" + pageName, "/" + page.getFullName()));
                if (req.getQueryString() != null) {
                    sb.append('?');
                    sb.append(req.getQueryString());
                }
                String uri = resp.encodeRedirectURL(sb.toString());
                _log.debug("Page was requested without or with wrong id '" + pageName 
                        + "'. Redirecting with new id to " + uri);
                resp.sendRedirect(uri);
                return;
            }

            Integer count;
            // The counter is read and updated under the session data's lock, so concurrent
            // requests in one session each get their own count. Pages without an id get the
            // current count unchanged.
            synchronized(SessionData.getInstance()) {
                // get current request count from the session data
                count = (Integer) SessionData.getInstance().get(REQUEST_COUNT);
                if (count == null) {
                    count = new Integer(0);
                }
                // increment when the page name carries an id.
                if (!page.getName().equals(page.getFullName())) {
                    count = new Integer(count.intValue() + 1);
                    _log.debug("The current request count is: " + count);
                    SessionData.getInstance().put(REQUEST_COUNT, count);
                }
            }

            // create bean for page
            synchronized (page) {
                context = createRequestContext(req, resp, page, count);
                
                checkJavaScript(context, page);
                // After each phase, a redirect issued by that phase ends processing without
                // rendering.
                if (context.isRedirectedAway()) return;
                
                // init user
                initUser(context);
                if (context.isRedirectedAway()) return;
    
                // HTML controller stuff
                page.prepareForDispatching(context);
                if (context.isRedirectedAway())
                    return;
                page.dispatch(context);
                if (context.isRedirectedAway())
                    return;
                page.prepareForRendering(context);
                if (context.isRedirectedAway())
                    return;
                
                long lastModification = page.getLastModification();
                // A page that never changes gets an Expires date five days ahead and no
                // If-Modified-Since check.
                if (lastModification == Page.NEVER_MODIFIED) {
                	// If this page is never modified, we tell the browser that it should always deliver the cache.
                	// Use a date in the far future (today plus 5 days)
                	String expirationDate = getNeverModifiedExpirationDate();
                	resp.addHeader("Expires", expirationDate);
                } else {
	                long ifModifiedSince;
	                try {
	                    ifModifiedSince = req.getDateHeader("If-Modified-Since");
	                    // A malformed header is treated like a missing one (-1).
	                } catch (RuntimeException e) {
	                    // A missing or unparsable header is -1, which can never allow a 304.
	                    ifModifiedSince = -1;
	                }
                    // HTTP dates carry whole seconds, so the milliseconds are dropped before
                    // comparing. Example: 12345678 becomes 12345000.
                    if (lastModification > 0) {
                        // break down to seconds precision
                        lastModification -= lastModification % 1000;
                    }
	                if (ifModifiedSince != -1) {
	                    _log.debug("Page requested by browser if is was modified since " 
	                            + new Date(ifModifiedSince) + ".");
	                }
	                // Only a positive modification time can give a 304. Zero or negative values
	                // always deliver the page.
	                if (lastModification > 0 && lastModification <= ifModifiedSince) {
	                    _log.debug("Page has not been modified since then. Sending status 304.");
	                    resp.setStatus(HttpServletResponse.SC_NOT_MODIFIED);
	                    return;
	                }
	                // ALWAYS_MODIFIED forbids caching. Any other value, including 0, is sent as
	                // Last-Modified with private caching.
	                if (lastModification == Page.ALWAYS_MODIFIED) {
	                    _log.debug("Page must not be cached.  Delivering it.");
	                    resp.addHeader("Cache-Control", "no-cache");
	                    resp.addHeader("Expires", "0");
	                } else {
	                    _log.debug("Page is newer. Delivering it  with new timestamp " 
	                                + new Date(lastModification) + ".");
	                    resp.setDateHeader("Last-Modified", lastModification);
	                    resp.addHeader("Cache-Control", "private");
	                }
                }

                resp.setContentType(page.getContentType());
                if (context.isRedirectedAway()) return;
                // Rendering goes to a buffer first. An exception during render writes nothing, so
                // doGetOrPost can still reset and send a 500.
                StringWriter out = new StringWriter();
                page.render(context, out);
                context.getResponse().getWriter().write(out.toString());
            }

        } catch (Throwable e) {
        	// Reports the context's target page once a context exists, otherwise the page found so
        	// far, which may be null.
        	if (context != null) {
        		page = context.getTargetPage();
        	}
        	throw new DispatchException(e, page);
        }

    }
    
    abstract protected boolean isGoodStartTargetPage(String pageName);

	private String getNeverModifiedExpirationDate() {
		Date date = new Date(); 
		// 432000000 ms = 5 days × 24 h × 3600 s × 1000 ms.
		date.setTime(System.currentTimeMillis() + 432000000L); // 5 days from now in millis
		synchronized (EXPIRATION_DATE_FORMAT) {
			return EXPIRATION_DATE_FORMAT.format(date) + " GMT";
		}
	}

    /**
     * Hook for checking whether JavaScript is turned on in the browser.
     * Default implementation does nothing.
     */
    protected void checkJavaScript(RequestContext context, Page page) throws IOException,
            PageException {
    }

    /**
     * Creates a "request context" - object for the current request.
     */
    protected RequestContext createRequestContext(HttpServletRequest request,
            HttpServletResponse response, Page page, int requestCount) throws IOException {
        return new RequestContext(request, response, page, requestCount, true);
    }

    /**
     * Returns the page map to use.
     *  
     */
    abstract protected PageMap getMap();

    /**
     * getSession(true) runs even when debug logging is off, because the message is built first. So
     * every dispatched request ends up with a session.
     */
    private final void logDispatchingBegin(HttpServletRequest request) {
        // only a hash of the session id is logged
        _log.debug("Received request from browser."
                        + " Session='"
                        + Integer.toHexString(request.getSession(true).getId().hashCode()) + "'"
                        + ", thread='"
                        + Thread.currentThread().getName() + "'"
                        + ", requestURI='" + request.getRequestURI()
                        + "'" + ", queryString='"
                        + request.getQueryString() + "'");
    }

    private final void logDispatchingEnd(HttpServletRequest request) {
        _log.debug("Request has been handled. "
                        + " Session='" 
                        + getExistingSessionId(request) + "'"
                        + ", thread='"
                        + Thread.currentThread().getName() + "'");
    }

    /**
     * Returns a hash of the id of the existing session for logging, or null if
     * there is no session.
     */
    private String getExistingSessionId(HttpServletRequest request) {
        // Does not create a session, unlike logDispatchingBegin.
        HttpSession session = request.getSession(false);
        return session == null ? null : Integer.toHexString(session.getId().hashCode());
    }

    /**
     * This method is derived by derived servlet to inites the user if they
     * have a reason to do so.  Default implementation does nothing.
     */
    protected void initUser(RequestContext context) throws ServletException,
            IOException {  
    }

	protected void sessionChanged(HttpServletRequest req, HttpServletResponse resp)
			throws ServletException, IOException {
	}

    /**
     * Concatenates context path, the dispatch-servlet-path init parameter, "/" and the name, e.g.
     * "/app" + "/dispatch" + "/edit_7". Fails if the init parameter is not configured.
     */
    static StringBuffer getRawPageUri(String pageName) {
        StringBuffer sb = new StringBuffer();
        sb.append(SystemInfo.getInstance().getContextPath());
        ServletContext servletContext = SystemInfo.getInstance().getServletContext();
        String servletPath = servletContext.getInitParameter(DISPATCH_SERVLET_PATH);
        if (servletPath == null) {
            throw new IllegalStateException(DISPATCH_SERVLET_PATH + " not configured in the web.xml.");
        }
        sb.append(servletPath);
        sb.append("/");
        sb.append(pageName);
        return sb;
    }

	/**
	 * Only dispatch creates this exception, always with the failure as its cause and the page
	 * involved, which may be null.
	 */
	protected static class DispatchException extends Exception {
	
		private static final long serialVersionUID = -2523003624260980285L;
		private Page _page;
		
		private DispatchException(Throwable cause, Page page) {
			super(cause);
			_page = page;
		}
		
		public Page getPage() {
			return _page;
		}
	}
}
