/*
 * Servlet filter that passes each request and response unchanged to the rest of the chain. It
 * suits places where a filter must be configured but no processing is wanted.
 */
package com.belbelio.cm.htmlgui.browse.preview;

import com.belbelio.libs.http.HttpFilter;

import java.io.IOException;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class DoNothingFilter extends HttpFilter {

    public DoNothingFilter() {
        super();
    }

    protected void doHttpFilter(HttpServletRequest request,
                                HttpServletResponse response,
                                FilterChain chain)
            throws IOException, ServletException {
        chain.doFilter(request, response);
    }

}
