/*
 * Pastes clipboard objects into a target as mirrors of the originals, rather than as copies or
 * moves.
 */
package com.belbelio.cm.htmlgui.browse.object;

import com.belbelio.cm.htmlgui.browse.BrowseManager;
import com.belbelio.cm.htmlgui.browse.clipboard.Clipboard;
import com.belbelio.libs.htmlgui.SessionData;
import com.belbelio.libs.oif.OifException;
import com.belbelio.libs.oif.cm.CMMiniObject;
import com.belbelio.libs.oif.cm.CMObjectHandle;
import com.belbelio.libs.oif.cm.CMObjectManager;

import java.util.Iterator;

public class PasteAsMirror extends AbstractPasteAction {

    public boolean isAvailable(BrowseManager manager, ObjectNode currentNode) {
        Clipboard clipboard = Clipboard.getInstance(SessionData.getInstance());
        // Mirroring applies only to copied content, so a cut clipboard disables the action.
        if (!super.isAvailable(manager, currentNode) || clipboard.isCut()) {
            return false;
        }
        Iterator i = clipboard.getNodes(manager.getNodeSet()).iterator();
        while (i.hasNext()) {
            Object next = i.next();
            // Every clipboard node must be an ObjectNode that is not itself a mirror, and a single
            // exception disables the action. An empty clipboard passes this loop.
            if (!(next instanceof ObjectNode) || ((ObjectNode)next).isMirror()) {
                return false;
            }
        }
        return true;
    }

    protected CMObjectHandle pasteSingleNode(
            ObjectNode sourceNode,
            CMObjectManager objectManager,
            Clipboard clipboard,
            ObjectNode targetNode)
        throws OifException {
        CMMiniObject source = sourceNode.getObjectHandle().fetchMiniObject();
        try {
            return objectManager.mirrorObject(
                source,
                targetNode.getObjectHandle().fetchMiniObject());
        } finally {
            // Runs in finally so that the target's remembered children are dropped even when
            // mirroring fails.
            targetNode.forgetChildren();
        }
    }

    protected String getErrorMessageKey(Clipboard clipboard) {
        return "mirror_page_error";
    }

}
