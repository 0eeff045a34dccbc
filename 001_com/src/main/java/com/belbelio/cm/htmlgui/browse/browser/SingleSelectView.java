/*
 * A list view in which clicking a node's name selects that node and passes it to a handler
 * supplied by the caller. The default mode is single-click, objects are always fetched
 * automatically, and all other behaviour comes from ListView.
 */
package com.belbelio.cm.htmlgui.browse.browser;

import com.belbelio.cm.htmlgui.browse.Navigator;
import com.belbelio.cm.htmlgui.browse.ViewManager;
import com.belbelio.cm.htmlgui.browse.node.Node;
import com.belbelio.cm.htmlgui.browse.node.NodeId;
import com.belbelio.libs.page.PageException;
import com.belbelio.libs.page.RequestContext;

import java.io.IOException;

public class SingleSelectView extends ListView {

    /**
     * Callback that receives the request together with the node picked by a click.
     */
    public static interface SelectionHandler {

        void handleSelection(RequestContext context, Node node)
                throws IOException, PageException;

    }


    private SelectionHandler _selectionHandler;


    public SingleSelectView(String name, ViewManager myManager, SelectionHandler selectionHandler,
            boolean renderPretty, boolean getNodesFromManager) {

        // Delegates with Navigator.Mode.SINGLECLICK as the mode.
        this(name, myManager, selectionHandler, Navigator.Mode.SINGLECLICK, renderPretty, getNodesFromManager);
    }

    public SingleSelectView(String name, ViewManager myManager, SelectionHandler selectionHandler,
            Navigator.Mode mode, boolean renderPretty, boolean getNodesFromManager) {

        super(name, myManager, mode, true, renderPretty, getNodesFromManager);
        _selectionHandler = selectionHandler;
    }


    protected void handleButton(RequestContext context, NodeId nodeId, String action)
            throws IOException, PageException {

        // Only the "i" action is handled; other actions are ignored.
        if ("i".equals(action)) { //$NON-NLS-1$
            // clicked on the name of a node
            Node node = getNodeSet().searchNode(nodeId);
            if (node != null) {
                selectionChanged(node);
            }
            // The handler is called even when no node matches, and it then receives null. The
            // view's own selection changes only when a node is found.
            _selectionHandler.handleSelection(context, node);
        }
    }

}
