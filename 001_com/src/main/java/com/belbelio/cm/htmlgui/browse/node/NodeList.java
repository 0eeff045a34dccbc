/*
 * Keeps nodes in insertion order in a map keyed by each node's identifier, so adding a node whose
 * identifier is already present replaces the earlier one in place. Replacing the whole collection
 * clears the selection, while single adds and removals reapply the current selection.
 */
package com.belbelio.cm.htmlgui.browse.node;

import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;

public class NodeList extends NodeSet {

  private LinkedHashMap _nodes = new LinkedHashMap();

  public Node searchNode(NodeId id) {
    return (Node) _nodes.get(id);
  }

  public Collection getNodes() {
    return _nodes.values();
  }

  public void setNodes(Collection nodes) {
    _nodes.clear();
    Iterator i = nodes.iterator();
    while (i.hasNext()) {
      Node node = (Node) i.next();
      _nodes.put(node.getIdentifier(), node);
    }
    setSelection(Collections.EMPTY_SET);
  }

  public void addOrReplace(Node node) {
    _nodes.put(node.getIdentifier(), node);
    // Reapplies the current selection, which unmarks everything and marks each selected node's
    // identifier again.
    setSelection(getSelection());
  }

  public void remove(Node node) {
    _nodes.remove(node.getIdentifier());
    setSelection(getSelection());
  }

}
