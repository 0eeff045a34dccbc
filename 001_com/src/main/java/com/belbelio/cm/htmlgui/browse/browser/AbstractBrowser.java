/*
 * Base for browser views that extends the node view and reports single selection only. It routes
 * selection changes through the BrowseManager that owns the view. A button action "i" makes the
 * matching node the manager's primary selection and refreshes the page. A browser counts as
 * visible only while it may become active and is the manager's active browser.
 */
package com.belbelio.cm.htmlgui.browse.browser;

import com.belbelio.cm.htmlgui.browse.BrowseManager;
import com.belbelio.cm.htmlgui.browse.Browser;
import com.belbelio.cm.htmlgui.browse.Navigator;
import com.belbelio.cm.htmlgui.browse.node.Node;
import com.belbelio.cm.htmlgui.browse.node.NodeId;
import com.belbelio.cm.htmlgui.browse.object.ObjectNode;
import com.belbelio.libs.page.PageException;
import com.belbelio.libs.page.RequestContext;

import java.io.IOException;
import java.util.List;

public abstract class AbstractBrowser extends AbstractNodeView
    implements Browser {

    public AbstractBrowser(String name, BrowseManager myManager,
            Navigator.Mode mode, boolean getNodesFromManager) {
         super(name, myManager, mode, getNodesFromManager);
    }

    public boolean hasMultiSelection() {
        return false;
    }

    public void reset() {
    }

    /**
     * If action is "i", selects the node and refreshes the page.
     *
     * @throws java.io.IOException
     * @throws com.belbelio.libs.page.PageException
     */
     protected void handleButton(RequestContext context, NodeId nodeId,
             final String action) throws IOException, PageException {
         BrowseManager bm = (BrowseManager)getViewManager();
         Node node = getNodeSet().searchNode(nodeId);
         if ("i".equals(action)) {
             if (node != null) {
                 // The browse page is marked as the target before the selection changes.
                 bm.getBrowsePage().markAsTargetPage(context);
                 selectionChanged(node);
                 bm.setPrimarySelection(this, node, false);
             }
             // The refresh runs for action "i" even when the id matched no node.
             bm.refreshPage(context);
         }
     }

     public boolean isVisible() {
         return mayBecomeActive() &&
             ((BrowseManager)_manager).getActiveBrowser() == this;
     }

     public final void selectionChanged(Node selection, boolean followNode) {
         Node shownSelection = getShownSelection(selection);
         // When the shown selection differs from the requested node, the manager records the
         // requested node as primary before the internal handler runs.
         if (shownSelection != selection) {
             ((BrowseManager)_manager).setPrimarySelection(this, selection, false);
         }
         selectionChangedInternal(selection, followNode);
    }

    List getChildren(Node node) {
        List children;
        if (node instanceof ObjectNode) {
            // Object nodes use the view configuration to choose their children.
            children = ((ObjectNode)node).getChildren(getViewConfig());
        } else {
            children = node.getChildren();
        }
        return children;
    }
}
