/*
 * Base for browse view components that render themselves, optionally wrapped in an HTML table.
 * render emits table, thead and tbody wrappers only when getTableClass returns a non-null class.
 * It calls renderHeader when shouldRenderHeader says so, and calls renderBody in every case.
 * Before rendering, prepareForRendering fetches the primary selection from the view manager and
 * hands it to the overridable two-argument hook, which does nothing by default.
 */
package com.belbelio.cm.htmlgui.browse;

import com.belbelio.cm.htmlgui.browse.node.Node;
import com.belbelio.libs.page.AbstractContainer;
import com.belbelio.libs.page.HtmlWriter;
import com.belbelio.libs.page.PageException;
import com.belbelio.libs.page.RequestContext;

import java.io.IOException;
import java.util.List;

public abstract class AbstractBrowseComponent extends AbstractContainer
        implements BrowseComponent {

    /**
     * The manager this component reports to, fixed at construction.
     */
    protected final ViewManager _manager;

    protected AbstractBrowseComponent(String name, ViewManager manager) {
        super(name);
        _manager = manager;
    }

    public final ViewManager getViewManager() {
        return _manager;
    }

    /**
     * Passes the primary selection of the manager (or null if the manager
     * is no BrowseManager) on to the two-argument variant.
     */
    public final void prepareForRendering(RequestContext context)
            throws PageException, IOException {
        // Only a BrowseManager has a primary selection, so other view managers yield null, which
        // overriding hooks must accept.
        Node primarySelection =
                _manager instanceof BrowseManager
                        ? ((BrowseManager) _manager).getPrimarySelection() : null;
        prepareForRendering(context, primarySelection);
    }

    public void prepareForRendering(
            RequestContext context, Node primarySelection)
            throws PageException, IOException {
    }

    protected abstract String getTableClass();

    protected boolean shouldRenderHeader() {
        return false;
    }

    protected void renderHeader(
            RequestContext context, HtmlWriter out, List locales)
            throws IOException {
    }

    protected abstract void renderBody(
            RequestContext context, HtmlWriter out, List locales)
            throws IOException;

    public void render(RequestContext context, HtmlWriter out)
            throws IOException {
        List locales = context.getPreferredLocales();
        // A null table class turns every wrapper write below into an empty string, so the header
        // and body are written bare.
        boolean asTable = getTableClass() != null;
        out.write(
                asTable ? "\n<table class=\"" + getTableClass() + "\">\n" : "");
        if (shouldRenderHeader()) {
            out.write(asTable ? "\n<thead>\n" : "");
            renderHeader(context, out, locales);
            out.write(asTable ? "</thead>\n" : "");
        }
        out.write(asTable ? "\n<tbody>\n" : "");
        renderBody(context, out, locales);
        out.write(asTable ? "</tbody>\n\n" : "");
        out.write(asTable ? "</table>\n\n" : "");
    }

    public String toString() {
        return getName();
    }
}
