/*
 * Wraps a servlet request so that its path getters report a visible path in place of an internal
 * one. pathInfo, pathTranslated, requestURI and servletPath have the last occurrence of _path
 * replaced by _visiblePath, and null values stay null. requestURL is rebuilt from the adjusted
 * URI.
 */
package com.belbelio.cm.htmlgui.browse.preview;

import java.net.URI;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

class PathHttpServletRequest extends HttpServletRequestWrapper {

    private final String _path;
    private final String _visiblePath;

    PathHttpServletRequest(
            final HttpServletRequest request,
            String path,
            String visiblePath) {
        super(request);
        _path = path;
        _visiblePath = visiblePath;
    }

    public String getPathInfo() {
        return adjustPath(super.getPathInfo());
    }

    public String getPathTranslated() {
        return adjustPath(super.getPathTranslated());
    }

    public String getRequestURI() {
        return adjustPath(super.getRequestURI());
    }
    
    public StringBuffer getRequestURL() {
        final URI uri = URI.create(super.getRequestURL().toString());
        return new StringBuffer(uri.resolve(getRequestURI()).toString());
    }

    public String getServletPath() {
        return adjustPath(super.getServletPath());
    }

    private String adjustPath(String path) {
        if (path != null) {
            path = replacePath(path);
        }
        return path;
    }

    /**
     * Only the last occurrence is replaced: "/a/p/b/p" with "/p" and "/v" gives "/a/p/b/v". A path
     * without _path is returned unchanged.
     */
    private String replacePath(String path) {
        final int i = path.lastIndexOf(_path);
        if (i >= 0) {
            path = new StringBuffer()
            .append(path.substring(0, i))
            .append(_visiblePath).append(path.substring(i + _path.length()))
            .toString();
        }
        return path;
    }

}
