/*
 * Wraps another page in one full-size iframe. prepareForRendering must run before render: it
 * builds the iframe source from the inner_page parameter plus every other request parameter, and
 * render only reads that result. The iframe sits between the layout's begin and end calls and
 * carries the session's root frame name.
 */
package com.belbelio.cm.htmlgui.browse;

import com.belbelio.cm.htmlgui.browse.component.IframeLayout;
import com.belbelio.libs.htmlgui.SessionData;
import com.belbelio.libs.page.HtmlWriter;
import com.belbelio.libs.page.Page;
import com.belbelio.libs.page.PageManager;
import com.belbelio.libs.page.RequestContext;

import java.io.IOException;
import java.net.URI;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

public class MsieDialogFrame extends Page {
    // Embeds the page named by PARAM_INNER_PAGE in an iframe,
    // passing on the remaining request parameters
    
    public static final String PARAM_INNER_PAGE = "inner_page";
    
    private URI _frameSrc;
    private IframeLayout _layout = new IframeLayout(false);

    public MsieDialogFrame(String name) {
        super(name);
    }
    
    protected void prepareForRendering(RequestContext context) throws IOException {
        String innerPage = context.getRequest().getParameter(PARAM_INNER_PAGE);
        
        // Each name keeps the single value that getParameter returns.
        Map params = new HashMap();
        for (Enumeration e = context.getRequest().getParameterNames(); e.hasMoreElements();) {
            String name = (String) e.nextElement();
            // getPageUri URL-encodes the values.
            params.put(name, context.getRequest().getParameter(name));
        }
        // Removed so the inner page does not receive its own name again.
        params.remove(PARAM_INNER_PAGE);
        
        _frameSrc = PageManager.getPageUri(innerPage, params);
    }

    protected void render(RequestContext context, HtmlWriter out) throws IOException {
        Layout.renderBegin(context, out, _layout, null, 0);
        Html.renderIframe(
            out, _frameSrc, SessionData.getInstance().getRootFrameName(), "100%", "100%", 
            Collections.singletonMap("class", "main"));
        Layout.renderEnd(context, out, _layout, 0, null);
    }
}
