/*
 * Test request built on Spring's MockHttpServletRequest. Its GET request URI is context path plus
 * servlet path plus path info, with null path info adding nothing. Scheme, server, port and path
 * parts are set to match that URI.
 */
package com.belbelio.cm.htmlgui.browse.preview;

import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockServletContext;

class TestHttpServletRequest extends MockHttpServletRequest {

    public TestHttpServletRequest(
            final String scheme,
            final String serverName,
            final int serverPort,
            final String contextPath,
            final String servletPath,
            final String pathInfo) {
        super(new MockServletContext(), "GET", new StringBuffer()
                .append(contextPath).append(servletPath).append(
                        pathInfo == null ? "" : pathInfo).toString());
        setScheme(scheme);
        setServerName(serverName);
        setServerPort(serverPort);
        setContextPath(contextPath);
        setServletPath(servletPath);
        setPathInfo(pathInfo);
    }

}
