/*
 * Marks a response publicly cacheable when its requested path starts with a configured prefix,
 * then always passes the request down the chain. Prefixes come from the comma-separated init
 * parameter or from the setter; with neither, the list stays empty and no header is set.
 */
package com.belbelio.cm.htmlgui.browse.preview;

import com.belbelio.libs.http.HttpFilter;
import com.belbelio.libs.http.HttpUtil;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class CacheControlFilter extends HttpFilter {

    private static final String INIT_PARAMETER_CACHABLE_PATH_PREFIXES = "cachablePathPrefixes";

    /**
     * Starts as an empty list, so isCachable returns false before any configuration rather than
     * failing on null.
     */
    private List<String> _cachablePathPrefixes = Collections.emptyList();

    @Override
    public void init(FilterConfig config) throws ServletException {
        super.init(config);
        String cachablePathPrefixes = config.getInitParameter(INIT_PARAMETER_CACHABLE_PATH_PREFIXES);
        if (cachablePathPrefixes != null) {
            setCachablePathPrefixes(getValuesFromCommaSeparatedList(cachablePathPrefixes));
        }
    }

    public void setCachablePathPrefixes(List<String> cachablePathPrefixes) {
        _cachablePathPrefixes = cachablePathPrefixes;
    }

    protected void doHttpFilter(
            HttpServletRequest req, HttpServletResponse res, FilterChain chain)
            throws IOException, ServletException {
        String requestedPath = HttpUtil.getRequestedPath(req);
        if (isCachable(requestedPath)) {
            // The header is set before the chain runs, while the response cannot yet be committed;
            // code further down may still overwrite it.
            res.setHeader("Cache-Control", "public");
        }
        chain.doFilter(req, res);

    }

    private boolean isCachable(String requestedPath) {
        for (String prefix : _cachablePathPrefixes) {
            // This is a plain string prefix match: with prefix /static, both /static/a.css and
            // /staticfoo match.
            if (requestedPath.startsWith(prefix)) {
                return true;
            }
        }
        return false;
    }
}
