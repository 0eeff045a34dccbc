/*
 * A menu action that makes a folder the display root of the active tree browser. It is offered
 * only when the active browser is a TreeBrowser and the folder is not already its root.
 */
package com.belbelio.cm.htmlgui.browse.browser;

import com.belbelio.cm.htmlgui.browse.BrowseManager;
import com.belbelio.cm.htmlgui.browse.Browser;
import com.belbelio.cm.htmlgui.browse.menu.registry.SingleNodeBrowseManagerAction;
import com.belbelio.cm.htmlgui.browse.node.Node;
import com.belbelio.libs.page.PageException;
import com.belbelio.libs.page.RequestContext;

import java.io.IOException;

/**
 * Action that sets the display root of the tree browser to the affected node.
 */
public class SetRootAction extends SingleNodeBrowseManagerAction {

    public boolean isAvailable(Node affectedNode, BrowseManager manager) {
        Browser browser = manager.getActiveBrowser();
        // The folder is compared with the display root the browser reports for it, so the action
        // is no longer offered once the folder has become the root.
        return (browser instanceof TreeBrowser) &&
            affectedNode.isFolder() &&
            !affectedNode.equals(((TreeBrowser) browser).getDisplayRoot(affectedNode));
    }

    public void execute(RequestContext context, BrowseManager manager, Node affectedNode,
            boolean tryToKeepSelection) throws PageException, IOException {
        // The unchecked cast relies on isAvailable having confirmed that a TreeBrowser is active.
        TreeBrowser browser = (TreeBrowser) manager.getActiveBrowser();
        browser.setDisplayRoot(affectedNode.getIdentifier(), true);
    }

}
