/*
 * Resolves the single node an action works on and passes it, with the manager cast to
 * BrowseManager, to the subclass hooks. Both entry points cast, so any other ViewManager type
 * fails with a ClassCastException before a hook runs.
 */
package com.belbelio.cm.htmlgui.browse.menu.registry;

import com.belbelio.cm.htmlgui.browse.BrowseManager;
import com.belbelio.cm.htmlgui.browse.ViewManager;
import com.belbelio.cm.htmlgui.browse.node.Node;
import com.belbelio.libs.page.PageException;
import com.belbelio.libs.page.RequestContext;

import java.io.IOException;

public abstract class SingleNodeBrowseManagerAction extends AbstractActionItem {
    public final void execute(ViewManager manager, RequestContext context,
        Node affectedRowNode, boolean tryToKeepSelection) throws IOException, PageException {

        BrowseManager bm = (BrowseManager) manager;

        execute(context, bm, getSelection(bm, affectedRowNode), tryToKeepSelection);
    }

    public final boolean isAvailable(ViewManager manager, Node context) {
        BrowseManager bm = (BrowseManager) manager;
        return isAvailable(getSelection(bm, context), bm);
    }

    protected abstract boolean isAvailable(Node selection, BrowseManager bm);

    protected abstract void execute(RequestContext context, BrowseManager bm,
        Node selection, boolean tryToKeepSelection) throws PageException, IOException;

    /**
     * The clicked row wins over the selection: with row node A and primary selection B the result
     * is A, and with no row node it is B.
     */
    protected Node getSelection(final BrowseManager bm, Node affectedRowNode) {
        return affectedRowNode != null ? affectedRowNode : bm.getPrimarySelection();
    }

}
