package com.belbelio.cm.htmlgui.browse.nodefilter;

import com.belbelio.cm.htmlgui.browse.node.Node;
import com.belbelio.cm.htmlgui.browse.node.NodeSet;

import java.util.Collection;

/**
 * The levels nest: an acceptable node must be selectable, and a selectable node must be showable.
 */
public interface NodeFilter {
  /**
   * Returns true iff the node should be displayed in listings.
   */
  public boolean isShowable(Node node);

  /**
   * Returns true iff the node can be selected.
   * Requires: isShowable(node)
   */
  public boolean isSelectable(Node node);

  /**
   * Returns true iff the node is valid to its context, i.e. as a destination
   * for an operation.
   * Requires: isSelectable(node)
   */
  public boolean isAcceptable(Node node);

  /**
   * Returns the node to be displayed at the root of the tree.  (Can be null)
   */
  public Node getPrimaryNode(NodeSet nodeSet);

  /**
   * True if any of the nodes would be shown. Implementations may answer without looking at the
   * nodes.
   */
  public boolean isAnyShowable(Collection nodes);
}
