/*
 * Runs a servlet chosen by request path: `service` reads the include servlet path if the container
 * set one, or else the request's servlet path. It keeps the text after the last slash, drops the
 * last extension and prefixes the fixed package. It then loads that class by reflection and
 * creates a new instance for this request. The instance gets this dispatcher's config, serves the
 * request and is destroyed. `init` must run first, or the config handed on is null.
 */
package com.belbelio.libs.htmlgui;

import java.io.IOException;

import javax.servlet.Servlet;
import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

/**
 * Runs the servlet class named by the last path segment, with its extension removed, from the
 * package in SERVLET_PACKAGE. For example, "/x/PageView.jsp" resolves to
 * "com.belbelio.cm.htmlgui.PageView".
 */
public class DispatchServlet implements Servlet {
    /**
     * The container sets this attribute during a `RequestDispatcher.include`, so an included page
     * resolves by its own path rather than the outer request's path.
     */
    private static final String ATTRIBUTE_SERVLET_PATH = 
        "javax.servlet.include.servlet_path";
    private static final String SERVLET_PACKAGE =
        "com.belbelio.cm.htmlgui";

    private ServletConfig _config = null;

    public void init(ServletConfig config) {
        _config = config;
    }
    
    public ServletConfig getServletConfig() {
        return _config;
    }

    public String getServletInfo() {
        return "";
    }

    public void service(
        ServletRequest request, ServletResponse response)
    throws ServletException, IOException {
        Class servletClass;
        Servlet actualServlet = null;

        // get path
        String path = 
            (String)request.getAttribute(ATTRIBUTE_SERVLET_PATH);
        if (path == null)
            path = ((HttpServletRequest)request).getServletPath();

        // retrieve servlet class name
        path = path.substring(path.lastIndexOf('/') + 1);
        // A name with no dot is used whole, e.g. "a/Report" becomes package + ".Report"; only the
        // text after the last dot is dropped.
        if (path.lastIndexOf('.') < 0)
            path = SERVLET_PACKAGE + "." + path;
        else
            path = SERVLET_PACKAGE + "." +
                path.substring(0, path.lastIndexOf('.'));

        // retrieve servlet instance
        try {
            servletClass = Class.forName(path);
            actualServlet = (Servlet)servletClass.newInstance();
        } catch (Exception e) {
            // Any load failure is wrapped here: a missing class, a class that cannot be
            // instantiated, or a class that is not a `Servlet`. The message joins the exception
            // class name and its message with no separator.
            throw new ServletException(
                e.getClass().getName() + e.getMessage());
        }
        actualServlet.init(getServletConfig());
        try {
            actualServlet.service(request, response);
        } finally {
            // Because this is in `finally`, destroy runs even when `service` throws; if `init`
            // throws, `destroy` is not called.
            actualServlet.destroy();
        }
    }
    
    public void destroy() {}
}
