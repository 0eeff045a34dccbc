/*
 * A list view for browse results whose buttons open the clicked object in the browse page.
 * handleButton looks the node up by id, builds an object request URL from the browse page's URI
 * and the node's path, marks the browse page as target for this request and redirects there.
 * Results open in the window named by getTargetWindow.
 */
package com.belbelio.cm.htmlgui.browse.search;

import com.belbelio.cm.htmlgui.browse.Navigator;
import com.belbelio.cm.htmlgui.browse.ViewManager;
import com.belbelio.cm.htmlgui.browse.browser.ListView;
import com.belbelio.cm.htmlgui.browse.node.Node;
import com.belbelio.cm.htmlgui.browse.node.NodeId;
import com.belbelio.cm.htmlgui.browse.node.ObjectPathProvidingNode;
import com.belbelio.libs.page.Page;
import com.belbelio.libs.page.RequestContext;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;

public class BrowseListView extends ListView {

    private Page _browsePage;

    public BrowseListView(
            String modelView, ViewManager myManager, Page browsePage, Navigator.Mode mode, boolean autoFetchObjects,
            boolean renderPretty) {
        super(modelView, myManager, mode, autoFetchObjects, renderPretty, true);
        _browsePage = browsePage;
    }

    @Override
    protected void handleButton(RequestContext context, NodeId id, String value)
            throws IOException {
        Node node = getNodeSet().searchNode(id);
        // An id that is not in the current node set is ignored without a response.
        if (node == null) {
            return;
        }
        if (node instanceof ObjectPathProvidingNode) {
            final String pathCreating = ((ObjectPathProvidingNode) node).getPath();
            String urlString = Navigator.ObjectRequest
                    .getUrl(_browsePage.getUri(null).toString(), pathCreating);
            try {
                _browsePage.markAsTargetPage(context);
                context.sendRedirect(new URI(urlString));
            } catch (URISyntaxException e) {
                throw new RuntimeException(e);
            }
        } else {
            // Only nodes that provide an object path can be opened; any other node type fails with
            // an IllegalStateException.
            throw new IllegalStateException(
                    "Not implemented yet for " + node.getClass().getName());
        }
    }

    @Override
    protected String getTargetWindow() {
        return "_npsOp";
    }
}
