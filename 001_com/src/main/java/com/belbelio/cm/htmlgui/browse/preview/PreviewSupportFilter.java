/*
 * Binds each HTTP request and response to the current thread for ProxyPreview and, for preview
 * URLs, stores the link prefix as a request attribute. ProxyPreview constructors read the
 * thread-bound pair, so they work only while this filter's chain call runs; the finally block
 * unbinds the pair so a later request on the same thread does not see it.
 */
package com.belbelio.cm.htmlgui.browse.preview;

import com.belbelio.libs.http.HttpFilter;
import com.belbelio.pm.PortalUrl;

import java.io.IOException;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class PreviewSupportFilter extends HttpFilter {

    protected void doHttpFilter(HttpServletRequest req,
            HttpServletResponse res, FilterChain chain)
            throws IOException, ServletException {
        ProxyPreview.setThread(req, res);
        setUrlPrefix(req, getRequestedPath(req));
        
        try {
            chain.doFilter(req, res);
        }
        finally {
            // Clear the thread-bound request and response once the request is done.
            ProxyPreview.setThread(null, null);
        }
    }

    /**
     * Applies only to preview path info; the prefix is the context path plus the path info without
     * the object path, e.g. "/p/5/a/b.html" with path "/a/b.html" gives context path plus "/p/5".
     */
    private void setUrlPrefix(
            final HttpServletRequest req, final String requestedPath) {
        if (PreviewConfig.isPreviewPathInfo(requestedPath)) {
            String path = PreviewConfig.createFromPathInfo(requestedPath).getPath();
            int end = requestedPath.length() - path.length();
            String urlPrefix = req.getContextPath()
                    + requestedPath.substring(0, end);
            req.setAttribute(PortalUrl.REQUEST_ATTRIBUTE_URL_PREFIX, urlPrefix);
        }
    }
}
