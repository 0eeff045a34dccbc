/*
 * Base for node collections. Each instance owns a SelectionManager created with the name "select"
 * and this set, and the selection is held there as marked node identifiers.
 */
package com.belbelio.cm.htmlgui.browse.node;

import com.belbelio.cm.htmlgui.browse.menuaction.SelectionManager;

import java.util.Collection;
import java.util.Iterator;
import java.util.Set;

public abstract class NodeSet {

  private SelectionManager _selectionManager;

  public NodeSet() {
    _selectionManager = new SelectionManager("select", this);
  }

  public SelectionManager getSelectionManager() {
    return _selectionManager;
  }

  public abstract Node searchNode(NodeId id);

  public Set getSelection() {
    return _selectionManager.getSelection();
  }

  /**
   * Unmarks everything, then marks each node's identifier. Elements must be Node, and an empty set
   * clears the selection.
   */
  public void setSelection(Set selectedNodes) {
    _selectionManager.unmarkAll();
    Iterator i = selectedNodes.iterator();
    while (i.hasNext()) {
      _selectionManager.mark(((Node) i.next()).getIdentifier());
    }
  }

  public abstract Collection getNodes();

}
