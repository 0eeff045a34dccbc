package com.belbelio.cm.htmlgui.browse.node;

/**
 * If there are nodes that do not have a path in the tree but what to provide
 * some information about their real path, then they can implement this
 * interface so that the path can be shown in the browser header.
 */
public interface ObjectPathProvidingNode
{
    /**
     * Returns the node path of the original node the current node is pointing
     * to. Implementations of this method should always return the complete
     * path to the original node. If the original path cannot be provided the
     * method should return null.
     */
    public String getPath();
}
