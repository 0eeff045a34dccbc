/*
 * Menu action for a single object node that opens the "DebugExport" page for it. It is offered
 * only when the node's type allows template usage and the node has content under the manager's
 * view config; it is never offered in multi-selection browsers.
 */
package com.belbelio.cm.htmlgui.browse.object;

import com.belbelio.cm.htmlgui.browse.BrowseManager;
import com.belbelio.cm.htmlgui.browse.GuiSubpage;
import com.belbelio.cm.htmlgui.browse.menu.registry.ObjectNodeAction;
import com.belbelio.libs.oif.OifException;
import com.belbelio.libs.page.PageException;
import com.belbelio.libs.page.RequestContext;
import com.belbelio.libs.page.Subpage;

import java.io.IOException;

public class DebugExportAction extends ObjectNodeAction {

    public String getDesiredWindowType() {
        return "s";
    }

    protected void execute(BrowseManager manager, ObjectNode node,
            RequestContext context, boolean tryToKeepSelection)
            throws IOException, PageException {
        GuiSubpage.BasicInputData data = new GuiSubpage.BasicInputData(manager,
                node, false, null);
        Subpage.enter(context, "DebugExport", data, null);
    }

    protected boolean isAvailable(BrowseManager manager, ObjectNode node) {
        try {
            return node.getType().allowsTemplateUsage()
                    && node.fetchContent(manager.getViewConfig()) != null;
        } catch (OifException e) {
            return false;
        }
    }

    protected boolean isAvailableInMultiSelectionBrowsers() {
        return false;
    }
}
