package com.belbelio.cm.htmlgui.browse.menu.registry;

import com.belbelio.cm.htmlgui.browse.BrowseManager;
import com.belbelio.cm.htmlgui.browse.ViewManager;
import com.belbelio.cm.htmlgui.browse.node.Node;
import com.belbelio.libs.page.PageException;
import com.belbelio.libs.page.RequestContext;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * Abstract base class for actions that accept multiple nodes for execution.
 */
public abstract class MultiNodeActionItem extends AbstractActionItem {
    /**
     * Returns if this action is available in the given context.
     */
    protected abstract boolean isAvailable(Node context);

    /**
     * Returns <code>true</code> iff this action can operate on the given node. Default implementation
     * delegates to {@link #isAvailable(Node)}.
     */
    protected boolean isExecutable(Node node) {
        return isAvailable(node);
    }

    /**
     * This implementation checks the node, the browser and the current selection
     */
    public boolean isAvailable(ViewManager manager, Node affectedRowNode) {
        if (affectedRowNode != null)
            return isAvailable(affectedRowNode);

        if (useExtendedSelection(manager)) {
            return !manager.getNodeSet().getNodes().isEmpty();
        }
        if (useSingleSelection(manager)) {
            BrowseManager browseManager = (BrowseManager) manager;
            return isAvailable(browseManager.getPrimarySelection());
        } else {
            return worksWithoutSelection();
        }
    }

    /**
     * If this method returns <code>true</code>, {@link BrowseManager#getPrimarySelection()}
     * is given as parameter <code>nodes</code> to {@link #execute}.
     *
     * The default implementation checks if manager is instance of BrowseManager.
     */
    protected boolean useSingleSelection(ViewManager manager) {
        return (manager instanceof BrowseManager);
    }

    protected boolean worksWithoutSelection() {
        return false;
    }

    /**
     * If this method returns <code>false</code> then the browser
     * {@link #useSingleSelection will never use a list} as parameter <code>nodes</code> to
     * {@link #execute} but just the selection in the primary view.
     *
     * The default implementation checks if manager is instance of BrowseManager
     * and if the current browser has multi selection
     */
    protected boolean useExtendedSelection(ViewManager manager) {
        return !(manager instanceof BrowseManager) ||
            ((BrowseManager) manager).getActiveBrowser().hasMultiSelection();
    }

    /**
     * Subclasses implement this methods to execute an action.
     *
     * @param manager the ViewManager for display.
     * @param context the context to work with.
     * @param nodes The nodes the action has to operate on.
     *               The list will be empty if no node is involved.
     *               Never <code>null</code>.
     * @param tryToKeepSelection false if the invoked action will probably perform a complete reload.
     */
    protected abstract void execute(ViewManager manager, RequestContext context,
        List nodes, boolean tryToKeepSelection) throws IOException, PageException;

    /**
     * Collects the nodes to operate on and passes them to
     * {@link #execute(ViewManager, RequestContext, List, boolean)}.
     */
    public final void execute(ViewManager manager, RequestContext context,
        final Node affectedRowNode, boolean tryToKeepSelection) throws IOException, PageException  {

        List nodes = Collections.EMPTY_LIST;
        if (affectedRowNode != null) {
            nodes = Collections.singletonList(affectedRowNode);
        } else if (useExtendedSelection(manager)) {
            nodes = new ArrayList(manager.getNodeSet().getSelection());

            for (Iterator i = nodes.iterator(); i.hasNext();) {
                Node node = (Node) i.next();
                if (!isExecutable(node)) {
                    _log.info("Unexecutable node '" + node.getIdentifier() +
                                "' ignored for action " + getId());
                    i.remove();
                }
            }
        } else if (useSingleSelection(manager)) {
            nodes = Collections.singletonList(((BrowseManager) manager).getPrimarySelection());
        }

        execute(manager, context, nodes, tryToKeepSelection);
    }

    /**
     * Always returns <code>false</code>.
     */
    public final boolean isChecked(ViewManager manager) {
        return false;
    }
}
