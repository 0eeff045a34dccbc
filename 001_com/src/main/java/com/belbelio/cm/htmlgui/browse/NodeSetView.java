/*
 * A browse component that shows a set of nodes, decides for each node whether it is shown relative
 * to a reference node, and holds the NodeFilter it uses.
 */
package com.belbelio.cm.htmlgui.browse;

import com.belbelio.cm.htmlgui.browse.node.Node;
import com.belbelio.cm.htmlgui.browse.nodefilter.NodeFilter;
import com.belbelio.libs.oif.OifException;

public interface NodeSetView extends BrowseComponent {
    /**
     * Request argument names and the select action value, kept as short strings.
     */
    public static final String ARGUMENT_NODE_ID = "n";
    public static final String ACTION_SELECT = "i";
    public static final String ARGUMENT_ACTION = "f";

    boolean isToBeShown(Node node, Node reference) throws OifException;

    void setNodeFilter(NodeFilter nodeFilter);

    NodeFilter getNodeFilter();
}
