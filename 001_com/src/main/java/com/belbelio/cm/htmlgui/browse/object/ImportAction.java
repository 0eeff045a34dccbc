/*
 * Menu action on an object node that opens the ImportFile upload subpage for that node, passing on
 * whether to keep the selection. It is offered only for nodes that are not mirrors, and never in
 * browsers that allow multiple selection.
 */
package com.belbelio.cm.htmlgui.browse.object;

import com.belbelio.cm.htmlgui.browse.BrowseManager;
import com.belbelio.cm.htmlgui.browse.menu.registry.ObjectNodeAction;
import com.belbelio.cm.htmlgui.browse.upload.AbstractUploadPage;
import com.belbelio.libs.page.PageException;
import com.belbelio.libs.page.RequestContext;
import com.belbelio.libs.page.Subpage;

import java.io.IOException;

public class ImportAction extends ObjectNodeAction {

    protected void execute(
            BrowseManager manager,
            ObjectNode node,
            RequestContext context,
            boolean tryToKeepSelection)
    throws IOException, PageException {
        // The manager, node, a fixed false flag and the selection flag travel to the upload page
        // as its data.
        Subpage.enter(context, "ImportFile", new AbstractUploadPage.Data(manager, node, false, tryToKeepSelection), null);
    }

    public String getDesiredWindowType() {
        return "s";
    }

    protected boolean isAvailable(BrowseManager manager, ObjectNode node) {
        return !node.isMirror();
    }

    protected boolean isAvailableInMultiSelectionBrowsers() {
        return false;
    }

}
