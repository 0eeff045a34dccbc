package com.belbelio.cm.htmlgui.browse.object;

import com.belbelio.cm.htmlgui.browse.BrowseManager;
import com.belbelio.cm.htmlgui.browse.menu.registry.ObjectNodeAction;
import com.belbelio.cm.htmlgui.browse.node.Node;
import com.belbelio.libs.oif.OifException;
import com.belbelio.libs.oif.cm.CMObject;
import com.belbelio.libs.oif.cm.CMObjectHandle;

public abstract class PublicationAction extends ObjectNodeAction {

    /**
     * Any failure to fetch the object hides the action instead of raising an error.
     */
    public boolean isAvailable(BrowseManager bm, ObjectNode node) {
        CMObjectHandle handle = node.getObjectHandle();
        try {
            CMObject obj = handle.fetchObject(true);
            return isAvailableOn(obj);
        } catch (OifException oe) {
            return false;
        }
    }

    /**
     * Returns true if the current menu action is available for the given object.
     * @param obj the current object, not null.
     */
    protected abstract boolean isAvailableOn(CMObject obj);

    /**
     * Uses the parent of the selection if the selection is not a folder.
     */
    protected Node getSelection(BrowseManager bm, Node selection) {
        // For a selection that is not a folder, the action works on its parent. This assumes such
        // a node has a parent.
        selection = super.getSelection(bm, selection);
        if (!selection.isFolder()) selection = selection.getParent();
        return selection;
    }

}
