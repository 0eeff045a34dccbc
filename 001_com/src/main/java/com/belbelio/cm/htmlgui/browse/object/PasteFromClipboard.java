/*
 * Pastes each clipboard object into a target, moving it when the clipboard holds a cut and copying
 * it otherwise.
 */
package com.belbelio.cm.htmlgui.browse.object;

import com.belbelio.cm.htmlgui.browse.clipboard.Clipboard;
import com.belbelio.libs.oif.OifException;
import com.belbelio.libs.oif.cm.CMMiniObject;
import com.belbelio.libs.oif.cm.CMObjectHandle;
import com.belbelio.libs.oif.cm.CMObjectManager;

public class PasteFromClipboard extends AbstractPasteAction {

    protected String getErrorMessageKey(Clipboard clipboard) {
        return clipboard.isCut() ? "move_page_error" : "copy_page_error";
    }

    protected CMObjectHandle pasteSingleNode(
            ObjectNode currentNode,
            CMObjectManager objectManager,
            Clipboard clipboard,
            ObjectNode target)
        throws OifException {
        CMMiniObject targetObject = target.fetchMiniObject();
        CMMiniObject sourceObject = currentNode.fetchMiniObject();
        CMObjectHandle handle;
        // A move keeps the object's handle, so that handle is returned after the old parent's tree
        // is refreshed. A copy returns the handle of the new object.
        if (clipboard.isCut()) {
            objectManager.moveObject(currentNode.getObjectHandle(), target.getObjectHandle());
            ((ObjectNode)currentNode.getParent()).updateTreeForChildrenChange();
            handle = currentNode.getObjectHandle();
        } else {
            handle = objectManager.copyObject(sourceObject, targetObject);
        }
        // The target gains a child in both cases, so its tree is refreshed either way.
        target.updateTreeForChildrenChange();
        return handle;
    }

}
