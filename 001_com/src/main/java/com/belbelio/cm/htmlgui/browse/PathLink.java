/*
 * Renders the primary selection's path as a breadcrumb and lets the user jump to any selectable
 * node on it. All anchors share one link button, and each passes the node's identifier as
 * parameter n. The listener resolves that id through the manager's node set, makes the node the
 * primary selection and refreshes the page unless the request was redirected away.
 */
package com.belbelio.cm.htmlgui.browse;

import com.belbelio.cm.htmlgui.browse.node.Node;
import com.belbelio.cm.htmlgui.browse.node.NodeId;
import com.belbelio.libs.page.AbstractContainer;
import com.belbelio.libs.page.HtmlWriter;
import com.belbelio.libs.page.LinkButton;
import com.belbelio.libs.page.LinkButtonEvent;
import com.belbelio.libs.page.LinkButtonListener;
import com.belbelio.libs.page.PageException;
import com.belbelio.libs.page.RequestContext;
import com.belbelio.libs.page.RequestParameters;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class PathLink extends AbstractContainer {

    private final BrowseManager _manager;
    private final LinkButton _button;

    public PathLink(String name, BrowseManager myManager) {
        super(name);

        _manager = myManager;

        // One button serves every path entry; the node to select travels in the request
        // parameters, not in the button.
        _button = new LinkButton("b");
        _button.addLinkButtonListener(new LinkButtonListener() {

                public void buttonPressed(LinkButtonEvent e)
                throws IOException, PageException {
                    RequestContext context = e.getContext();
                    RequestParameters parameters = context.getParameters();

                    String nodeId = (String)parameters.get("n");
                    Node node = _manager.getNodeSet().searchNode(new NodeId(nodeId));

                    _manager.setPrimarySelection(this, node, false);

                    // After a redirect the refresh is skipped, since the response goes elsewhere.
                    if (!context.isRedirectedAway()) {
                        context.getPage().refresh(context);
                    }
                }
            });
        add(_button);
    }

    protected void renderPathNode(
        RequestContext context,
        HtmlWriter out,
        List locales,
        Node node,
        boolean needsLongLabel,
        boolean linked)
    throws IOException {
        // Linked nodes open an anchor and close with </a>, the others use a span, so the label
        // markup is the same either way.
        if (linked) {
            Map args = new HashMap();
            args.put("n", node.getIdentifier().toString());
            Html.renderAnchor(context, out, _button, args);
        }
        else {
            out.write("<span>");
        }

        Html.renderLabel(out, locales, node, needsLongLabel, _manager.getViewConfig());

        out.write(linked ? "</a>" : "</span>");
    }

    public void render(RequestContext context, HtmlWriter out) throws IOException {
        out.write("<div id='nps_breadcrumb' class='lbar'>");

        List locales = context.getPreferredLocales();
        List path = _manager.getPrimarySelection().getPathOfNodes();

        for (Iterator i = path.iterator(); i.hasNext();) {
            Node node = (Node)i.next();
            boolean select = true;
            // Selectability decides only whether a node is linked; every node on the path is still
            // shown.
            select = _manager.getNodeFilter().isSelectable(node, _manager.getViewConfig());
            renderPathNode(
                context, out, locales, node, _manager.useLongLabels(), select);
            // Separators go only between entries: a path of three nodes gives two slashes.
            if (i.hasNext()) {
                out.write(" / ");
            }
        }

        out.write("</div>");
        out.write("<div class='lbarlit'> </div>");
    }
    
    public String toString() {
        return getName();
    }

}
