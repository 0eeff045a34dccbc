/*
 * Deletes the selected nodes through the "Delete" subpage, which returns to the manager when the
 * manager listens for page returns. Availability adds object checks on top of the superclass. An
 * object with explicit mirrors, or one that is not an explicit mirror and has children, cannot be
 * deleted. Otherwise the object's own deletion permission decides.
 */
package com.belbelio.cm.htmlgui.browse.menuaction;

import com.belbelio.cm.htmlgui.browse.GuiSubpage;
import com.belbelio.cm.htmlgui.browse.ViewManager;
import com.belbelio.cm.htmlgui.browse.node.Node;
import com.belbelio.cm.htmlgui.browse.object.ObjectHandler;
import com.belbelio.libs.oif.OifException;
import com.belbelio.libs.oif.cm.CMObject;
import com.belbelio.libs.page.PageException;
import com.belbelio.libs.page.PageReturnListener;
import com.belbelio.libs.page.RequestContext;
import com.belbelio.libs.page.Subpage;

import java.io.IOException;
import java.util.List;

public class Delete extends GenericActionItem {
    protected void execute(ViewManager manager, RequestContext context, List nodes, boolean tryToKeepSelection)
    throws IOException, PageException {
        GuiSubpage.BasicInputData data = new GuiSubpage.BasicInputData(manager, nodes, false, null);

        Subpage.enter(context, "Delete", data,
                        manager instanceof PageReturnListener ?
                            (PageReturnListener) manager : null,
                        null, null);
    }

    public boolean isAvailable(Node node) {
        if (!super.isAvailable(node)) {
            return false;
        }
        // Nodes that are not ObjectHandlers only need the superclass check, and a fetch error
        // counts as unavailable.
        if (node instanceof ObjectHandler) {
            try {
                CMObject obj = ((ObjectHandler) node).getObjectHandle().fetchObject(false);
                // For example, an explicit mirror that has children but no explicit mirrors of its
                // own falls through to isDeletionAllowed.
                return ((!obj.isExplicitMirror() && obj.hasChildren())
                            || ((obj.hasExplicitMirrors())))
                       ? false
                       : obj.isDeletionAllowed();
            } catch (final OifException e) {
                return false;
            }
        }
        return true;
    }

    protected boolean isAvailableForBrowseManagersOnly() {
        return false;
    }

    protected boolean isAvailableInMultiSelectionBrowsers() {
        return true;
    }
}
