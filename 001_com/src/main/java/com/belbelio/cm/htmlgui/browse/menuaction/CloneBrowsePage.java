/*
 * Offers to reopen the current browse page. It is available only when the manager's page is a
 * BrowsePage. Execution redirects to a URI built from that page's name and path info. Both methods
 * cast the manager to BrowseManager.
 */
package com.belbelio.cm.htmlgui.browse.menuaction;

import com.belbelio.cm.htmlgui.browse.BrowseManager;
import com.belbelio.cm.htmlgui.browse.BrowsePage;
import com.belbelio.cm.htmlgui.browse.ViewManager;
import com.belbelio.cm.htmlgui.browse.menu.registry.AbstractActionItem;
import com.belbelio.cm.htmlgui.browse.node.Node;
import com.belbelio.libs.page.PageManager;
import com.belbelio.libs.page.RequestContext;

import java.io.IOException;

public class CloneBrowsePage extends AbstractActionItem {
    public CloneBrowsePage() {
    }

    /**
     * Fixed window type "n", independent of the node or the selection.
     */
    public String getDesiredWindowType() {
        return "n";
    }

    public boolean isAvailable(ViewManager manager, Node affectedRowNode) {
        BrowseManager browseManager = (BrowseManager) manager;
        return browseManager.getBrowsePage() instanceof BrowsePage;
    }

    public void execute(ViewManager manager, RequestContext context, Node affectedRowNode,  boolean tryToKeepSelection)
    throws IOException {

        BrowseManager browseManager = (BrowseManager) manager;
        BrowsePage oldPage = (BrowsePage)browseManager.getBrowsePage();

        // Only the page name and path info are passed on, so the redirect addresses the same page
        // that oldPage represents.
        context.sendRedirect(PageManager.getPageUri(oldPage.getName(),
                                                    oldPage.getPathInfo(),
                                                    null));
    }
}
