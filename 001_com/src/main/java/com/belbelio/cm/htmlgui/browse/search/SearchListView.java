/*
 * Search-result list whose row buttons send the browser to the browse page, opened on the object
 * behind the clicked row. The row's node is found by id. Object nodes supply their own path, and
 * task nodes supply the path of their object. That path is joined to the browse page's encoded
 * URI.
 */
package com.belbelio.cm.htmlgui.browse.search;

import com.belbelio.cm.htmlgui.browse.Navigator;
import com.belbelio.cm.htmlgui.browse.ViewManager;
import com.belbelio.cm.htmlgui.browse.browser.ListView;
import com.belbelio.cm.htmlgui.browse.node.Node;
import com.belbelio.cm.htmlgui.browse.object.ObjectNode;
import com.belbelio.cm.htmlgui.browse.workflow.TaskNode;
import com.belbelio.libs.page.Page;
import com.belbelio.libs.page.RequestContext;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;

public class SearchListView extends ListView {

    public SearchListView(String name, ViewManager myManager,
            Page openPage,
            Navigator.Mode nm) {
        super(name, myManager, nm);
        _browsePage = openPage;
    }

    /**
     * The id picks the node and buttonId is never read, so every button on a row acts the same; an
     * id with no matching node does nothing.
     */
    protected void handleButton(RequestContext context, String id, String buttonId) throws IOException {
        Node node = getNodeSet().searchNode(id);

        if (node == null) {
            return;
        } else if (node instanceof ObjectNode || node instanceof TaskNode) {
            String path = node instanceof ObjectNode
                    ? ((ObjectNode)node).getPath()
                    : ((TaskNode)node).getObjectPath();
            URI browse = _browsePage.getEncodedUri(context, null);
            String target = Navigator.ObjectRequest.getUrl(browse.toString(), path);

            try {
                _browsePage.markAsTargetPage(context);
            context.sendRedirect(new URI(target));
            }
            catch (URISyntaxException e) {
                // Wrapped unchecked because this method may only throw IOException.
                throw new RuntimeException(e);
            }
        } else {
            // Any other node type fails here.
            throw new IllegalStateException("Not implemented yet for " + node);
        }
    }

    protected String getTargetWindow() {
        return "_npsOp";
    }

    /**
     * Set only in the constructor; serves as both redirect base and marked target page.
     */
    private Page _browsePage;

}
