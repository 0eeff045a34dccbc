/*
 * Sets up per-session GUI state around every HTTP request that passes this filter. For each
 * request it copies an optional license file path from the filter's init parameters into the
 * servlet context. It then requires Initializer.initIfNecessary to succeed, fetches or creates the
 * session's SessionData and installs it through SessionData.setInstance while the rest of the
 * chain runs. If the Spring web application context lookup or the SystemInfo update throws, the
 * request is forwarded to an error page instead. The installed instance is reset to null once the
 * chain returns, throws or is forwarded.
 */
package com.belbelio.cm.htmlgui;

import com.belbelio.libs.htmlgui.Initializer;
import com.belbelio.libs.htmlgui.SessionData;
import com.belbelio.libs.htmlgui.SystemInfo;
import com.belbelio.libs.http.HttpFilter;
import com.belbelio.libs.http.TunnelCompatibleResponse;

import java.io.IOException;

import javax.servlet.FilterChain;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.web.context.support.WebApplicationContextUtils;

public class SessionDataFilter extends HttpFilter {

    /**
     * The Class object is loaded through loadClass on first use and kept in
     * sessionDataFilterClass, so later uses of that field skip the lookup.
     */
    private static Log _log = LogFactory.getLog(SessionDataFilter.sessionDataFilterClass == null
            ? (SessionDataFilter.sessionDataFilterClass = loadClass("com.belbelio.cm.htmlgui.SessionDataFilter"))
            : SessionDataFilter.sessionDataFilterClass);

    /**
     * Session attribute key is "gui.session." plus the fully qualified SessionData class name,
     * giving "gui.session.com.belbelio.libs.htmlgui.SessionData".
     */
    private static final String KEY_SESSION_DATA = new StringBuffer().append("gui.session.")
            .append((SessionDataFilter.sessionDataClass == null
            ? (SessionDataFilter.sessionDataClass = loadClass("com.belbelio.libs.htmlgui.SessionData"))
            : SessionDataFilter.sessionDataClass).getName()).toString();

    public static final String PARAM_LICENSE_FILE = "licenseFile";
    /**
     * Hold Class objects filled in by the ternaries that call loadClass; null means the class has
     * not been loaded yet.
     */
    static Class sessionDataFilterClass;
    static Class sessionDataClass;
    static Class licenseListenerClass;

    /**
     * Returns null until fetchOrCreateSessionData has stored data in this session.
     */
    public static SessionData getSessionData(HttpSession session) {
        return (SessionData) session.getAttribute(KEY_SESSION_DATA);
    }

    protected void doHttpFilter(HttpServletRequest req, HttpServletResponse res,
            FilterChain chain) throws IOException, ServletException {
        ServletContext context = getServletContext();
        // Runs on every request, before the initialization check, so the context attribute is
        // rewritten each time the init parameter is present.
        setLicensePathToContext(context);
        // When initialization does not succeed, no session data is installed and the request fails
        // with IllegalStateException.
        if (Initializer.initIfNecessary(context)) {
            SessionData.setInstance(fetchOrCreateSessionData(req));
            try {
                try {
                    // The returned context is not used. Only whether this call or the next line
                    // throws decides between continuing and forwarding.
                    WebApplicationContextUtils.getWebApplicationContext(context);
                    SystemInfo.getInstance().setContextPath(req.getContextPath());
                } catch (Throwable t) {
                    _log.debug("cm not available", t);
                    // The forward and return happen inside the outer try, so the finally block
                    // still resets the SessionData instance.
                    forward(req, res, "/NPS/WebAppNotInitialized.jsp");
                    return;
                }
                chain.doFilter(req, new TunnelCompatibleResponse(req, res));
            } finally {
                SessionData.setInstance(null);
            }
        } else {
            throw new IllegalStateException("Webapp context has not been initialized!");
        }
    }

    private void setLicensePathToContext(ServletContext context) {
        // With no such init parameter, the context attribute is left as it is.
        String path = getFilterConfig().getInitParameter(PARAM_LICENSE_FILE);
        if (path != null) {
            // The attribute key is the LicenseListener class name, and the value is the raw path
            // string.
            context.setAttribute((licenseListenerClass == null
                    ? (licenseListenerClass = loadClass("com.belbelio.libs.licensekey.LicenseListener"))
                    : licenseListenerClass).getName(), path);
        }
    }

    private void forward(HttpServletRequest req, HttpServletResponse res,
            String path) throws ServletException, IOException {
        getServletContext().getRequestDispatcher(path).forward(req, res);
    }

    private SessionData fetchOrCreateSessionData(HttpServletRequest req) {
        HttpSession session = req.getSession(true);
        SessionData data = getSessionData(session);
        if (data == null) {
            // Double-checked creation: the first read takes no lock, and the read is repeated
            // under the session's lock so two requests that see this session object do not each
            // store a new SessionData.
            synchronized (session) {
                data = getSessionData(session);
                if (data == null) {
                    data = new SessionData();
                    _log.debug("created new session data: " + data);
                    session.setAttribute(KEY_SESSION_DATA, data);
                }
            }
        }
        return data;
    }

    /**
     * A ClassNotFoundException becomes a NoClassDefFoundError carrying it as the cause, and any
     * throwable is rethrown unchecked. The RuntimeException cast is never reached because
     * rethrowUnchecked always throws.
     */
    static Class loadClass(String className) {
        try {
            try {
                return Class.forName(className);
            } catch (ClassNotFoundException e) {
                throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(e);
            }
        } catch (Throwable thrown) {
            throw (RuntimeException) rethrowUnchecked(thrown);
        }
    }

    /**
     * The cast to the type parameter T is unchecked, so the original throwable, checked or not,
     * leaves this method without a matching throws clause.
     */
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown)
            throws T {
        throw (T) thrown;
    }
}
