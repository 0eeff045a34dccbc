/*
 * Value inspector that shows the inspector's overview view; it may always become active and has no
 * main style. Its head row is a single h1 cell holding the primary selection's icon, when that
 * selection exists and is valid, followed by the view title localized for the request's preferred
 * locales. Resetting it does nothing.
 */
package com.belbelio.cm.htmlgui.browse.inspector;

import com.belbelio.cm.htmlgui.browse.BrowseManager;
import com.belbelio.cm.htmlgui.browse.Html;
import com.belbelio.cm.htmlgui.browse.node.Node;
import com.belbelio.libs.page.HtmlWriter;
import com.belbelio.libs.page.RequestContext;

import java.io.IOException;

/**
 * An inspector for viewing overviews.
 *
 */
public class OverviewInspector extends ValueInspector {
    /**
     * Constructs a new overview inspector instance.
     *
     * @param manager the manager to forward event handling to
     */
    public OverviewInspector(final BrowseManager manager) {
        super("vi", manager);
    }

    public boolean mayBecomeActive() {
        return true;
    }

    protected String getMainStyle() {
        return null;
    }

    View getView() {
        return getInspector().getOverview();
    }

    protected void renderHeadRow(
            final RequestContext context,
            final HtmlWriter out
    ) throws IOException {
        out.write("<tr><th class='spezovr'>\n");
        out.write("<h1>");
        final BrowseManager manager = (BrowseManager) getViewManager();
        final Node selection = manager.getPrimarySelection();
        // Without a valid selection the heading shows only the title, with no icon and no
        // separating space.
        if (selection != null && selection.isValid()) {
            Html.renderIcon(out, selection, true, false, manager.getViewConfig());
            out.write(" ");
        }
        out.write(getView().getTitle(), context.getPreferredLocales());
        out.write("</h1>\n");
        out.write("</th></tr>\n");
    }
    
    
    /**
     * Intentionally empty: resetting leaves no state to clear here.
     */
    public void reset() { }

}
