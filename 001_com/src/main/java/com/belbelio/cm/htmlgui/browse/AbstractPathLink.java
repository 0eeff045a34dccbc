/*
 * Renders a breadcrumb bar, a div with a fixed id wrapping path markup that a subclass supplies
 * through renderPath, followed by an empty companion div.
 */
package com.belbelio.cm.htmlgui.browse;

import com.belbelio.libs.page.AbstractContainer;
import com.belbelio.libs.page.HtmlWriter;
import com.belbelio.libs.page.RequestContext;

import java.io.IOException;

public abstract class AbstractPathLink extends AbstractContainer {

    private static final String ID_BREADCRUMB = "nps_breadcrumb";

    public AbstractPathLink(String name) {
        super(name);
    }

    public void render(RequestContext context, HtmlWriter out) throws IOException {
        out.write("<div id='");
        out.write(ID_BREADCRUMB);
        out.write("' class='lbar'>");
        // Subclass output is written between the open and closing div tags, so it must close any
        // tags it opens itself.
        renderPath(context, out);
        out.write("</div>");
        out.write("<div class='lbarlit'> </div>");
    }

    protected abstract void renderPath(RequestContext context, HtmlWriter out) throws IOException;
}
