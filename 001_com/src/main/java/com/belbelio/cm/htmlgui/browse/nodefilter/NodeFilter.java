package com.belbelio.cm.htmlgui.browse.nodefilter;

import com.belbelio.cm.htmlgui.browse.browser.ViewConfig;
import com.belbelio.cm.htmlgui.browse.node.Node;

/**
 * The levels nest: an acceptable node must be selectable, and a selectable node must be showable.
 */
public interface NodeFilter {
  /**
   * Returns true iff the node should be displayed in listings, given the current selection.
   */
  public boolean isShowable(Node node, Node selection, ViewConfig viewConfig);

  /**
   * Returns true iff the node can be selected.
   * Requires: isShowable(node)
   */
  public boolean isSelectable(Node node, ViewConfig viewConfig);

  /**
   * Returns true iff the node is valid to its context, i.e. as a destination
   * for an operation.
   * Requires: isSelectable(node)
   */
  public boolean isAcceptable(Node node, ViewConfig viewConfig);
}
