/*
 * Holds a tree's root plus a primary selection and a focus, both stored as NodeIds and turned back
 * into nodes by searching from the root. The visible nodes are the children of the primary
 * selection, or of its parent when it is not a folder. If the tree changes so the stored id no
 * longer resolves, repairPrimarySelection must run before getPrimarySelection, which otherwise
 * throws.
 */
package com.belbelio.cm.htmlgui.browse.node;

import java.util.ArrayList;
import java.util.Collection;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class NodeTree extends NodeSet {

  private static Log _log = LogFactory.getLog(NodeTree.class);

  private Node _root = null;
  private NodeId _primarySelectionId = null;
  private NodeId _focusId = null;

  public Node searchNode(NodeId id) {
    return _root == null ? null : _root.search(id, false);
  }

  public Node getRoot() {
    return _root;
  }

  /**
   * Setting the same root object again keeps the current primary selection. A different root moves
   * the primary selection to that root, and the focus is left as it is.
   */
  public void setRoot(Node root) {
    if (root != _root) {
      _root = root;
      _primarySelectionId = root.getIdentifier();
    }
  }

  public Node getFocus() {
    return _focusId == null ? null : _root.search(_focusId, false);
  }

  public void setFocus(Node focus) {
    _focusId = focus == null ? null : focus.getIdentifier();
  }

  public Node getPrimarySelection() {
    Node primarySelection = searchNode(_primarySelectionId);
    if (primarySelection == null) {
      throw new IllegalStateException("The primary selection with id " + _primarySelectionId + " is unknown. This is probably because you changed the underlying tree without calling repairSelection() afterwards.");
    }
    return primarySelection;
  }

  /**
   * A null argument means the root, and an unchanged id returns at once. A lone mark on the old
   * primary selection is cleared, all marks are cleared when the parent changes, and then the new
   * primary selection becomes both marked and focused.
   */
  public void setPrimarySelection(Node primarySelection) {
    if (primarySelection == null) {
      primarySelection = _root;
    }
    if (_primarySelectionId.equals(primarySelection.getIdentifier())) {
      return;
    }
    _log.debug("Setting primary selection to " + primarySelection.getIdentifier());
    if (getSelectionManager().getTotalMarkCount() == 1 && getSelectionManager().isMarked(_primarySelectionId)) {
      getSelectionManager().unmarkAll();
    }
    // Resolves the old primary selection by id, so it throws if the tree was changed without a
    // repair.
    Node oldParent = getPrimarySelection().getParent();
    Node newParent = primarySelection.getParent();
    if (oldParent != newParent) {
      // deselect multiple selection
      getSelectionManager().unmarkAll();
    }
    _primarySelectionId = primarySelection.getIdentifier();
    _focusId = _primarySelectionId;
    getSelectionManager().mark(_primarySelectionId);
  }

  public Collection getNodes() {
    Node parent = getPrimarySelection();
    if (!parent.isFolder()) {
      parent = parent.getParent();
    }
    return new ArrayList(parent.getChildren());
  }

  public Node repairPrimarySelection() {
    // Searches with the second argument true; if the node found has another identifier, the
    // primary selection and focus move to it.
    Node selection = _root.search(_primarySelectionId, true);
    if (!_primarySelectionId.equals(selection.getIdentifier())) {
      _log.debug("Selection repaired: " + _primarySelectionId + " -> " + selection.getIdentifier());
      _primarySelectionId = selection.getIdentifier();
      _focusId = _primarySelectionId;
    }
    return selection;
  }
}
