/*
 * Narrows single-node browse actions to object nodes. Execution rejects any other node with a
 * PageException. Availability first checks that the object can still be fetched, then asks the
 * subclass. Subclasses implement only the ObjectNode-typed execute and isAvailable.
 */
package com.belbelio.cm.htmlgui.browse.menu.registry;

import com.belbelio.cm.htmlgui.browse.BrowseManager;
import com.belbelio.cm.htmlgui.browse.node.Node;
import com.belbelio.cm.htmlgui.browse.object.ObjectNode;
import com.belbelio.libs.oif.OifException;
import com.belbelio.libs.page.PageException;
import com.belbelio.libs.page.RequestContext;

import java.io.IOException;

public abstract class ObjectNodeAction extends SingleNodeBrowseManagerAction {
    public final void execute(RequestContext context, BrowseManager browseManager,
        Node affectedRowNode, boolean tryToKeepSelection) throws IOException, PageException {

        // A null or non-object node falls into the else branch, so subclasses never receive a null
        // objectNode.
        if(affectedRowNode instanceof ObjectNode) {
            ObjectNode objectNode = (ObjectNode) affectedRowNode;
            execute(browseManager, objectNode, context, tryToKeepSelection);
        } else {
            throw new PageException("Got wrong node '" + affectedRowNode +
                "', object node expected.");
        }
    }

    protected abstract void execute(BrowseManager browseManager, ObjectNode objectNode,
        RequestContext context, boolean tryToKeepSelection)
        throws IOException, PageException;

    protected final boolean isAvailable(final Node selection, BrowseManager bm) {
        if (selection instanceof ObjectNode) {
            ObjectNode objectNode = (ObjectNode) selection;
            // Any OifException, from the fetch or from the subclass check, makes the action
            // unavailable instead of propagating.
            try {
                // touch object to throw exception on stale references immediately
                objectNode.getObjectHandle().fetchMiniObject(true);
                return isAvailable(bm, objectNode);
            } catch (final OifException e) {
                return false;
            }
        } else {
            return false;
        }
    }

    protected abstract boolean isAvailable(BrowseManager bm, ObjectNode objectNode);
}
