/*
 * Opens the live version of the object selected in the browse view by redirecting to the PM
 * context path joined with the object's visible path. Any selection other than an object handler
 * is rejected with a PageException.
 */
package com.belbelio.cm.htmlgui.browse.preview;

import com.belbelio.cm.htmlgui.browse.BrowseManager;
import com.belbelio.cm.htmlgui.browse.BrowseUtil;
import com.belbelio.cm.htmlgui.browse.ViewManager;
import com.belbelio.cm.htmlgui.browse.menu.registry.ActionItem;
import com.belbelio.cm.htmlgui.browse.node.Node;
import com.belbelio.cm.htmlgui.browse.object.ObjectHandler;
import com.belbelio.libs.htmlgui.Application;
import com.belbelio.libs.oif.OifException;
import com.belbelio.libs.oif.cm.CMObject;
import com.belbelio.libs.oif.cm.CMObjectHandle;
import com.belbelio.libs.page.PageException;
import com.belbelio.libs.page.RequestContext;

import java.io.IOException;
import java.net.URI;

/** @exclude */
public class LivePreviewAction extends PreviewAction implements ActionItem {
    public LivePreviewAction() {
    }

    public void execute(ViewManager manager, RequestContext context) throws IOException, PageException {
        Node selection = ((BrowseManager) manager).getPrimarySelection();
        if (!(selection instanceof ObjectHandler)) {
            throw new PageException("Wrong node class");
        }
        CMObjectHandle handle = ((ObjectHandler) selection).getObjectHandle();
        CMObject object;
        try {
            object = handle.fetchObject(true);
            URI uri =
                URI.create(
                    Application.getInstance().getPmContextPath() + object.getVisiblePath());
            context.sendRedirect(uri);
        } catch (OifException e) {
            // Object access failures are turned into a page exception for the request context.
            throw BrowseUtil.createPageException(context, e);
        }
    }
}
