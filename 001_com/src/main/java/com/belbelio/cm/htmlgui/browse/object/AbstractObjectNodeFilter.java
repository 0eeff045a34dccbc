package com.belbelio.cm.htmlgui.browse.object;

import com.belbelio.cm.htmlgui.browse.browser.ViewConfig;
import com.belbelio.cm.htmlgui.browse.node.Node;
import com.belbelio.libs.oif.OifException;
import com.belbelio.libs.oif.cm.CMObjectHandle;

/**
 * Implements normal ObjectNode filter behaviour.
 *
 */
public abstract class AbstractObjectNodeFilter implements ObjectNodeFilter {
  /**
   * {@inheritDoc}
   */
  public final boolean isAcceptable(final Node node, final ViewConfig viewConfig) {
    // The node must implement ObjectHandler, or the cast throws ClassCastException.
    return isAcceptable(((ObjectHandler) node).getObjectHandle());
  }

  /**
   * Checks whether the given object can be accepted. Use this method,
   * instead of {@link #isAcceptable(Node, ViewConfig)}.
   * @param objectHandle
   *         The CMObjectHandle to be checked
   * @return <code>true</code> if the object from the given handle
   *         can be accepted
   */
  public abstract boolean isAcceptable(CMObjectHandle objectHandle);

  /**
   * {@inheritDoc}
   * @see ObjectNodeFilter#isSelectable(Node,ViewConfig)
   */
  public final boolean isSelectable(final Node node, final ViewConfig viewConfig) {
    Boolean implicitRetval = getImplicitShowableAndSelectable(node, null);
    if (implicitRetval != null) {
      return implicitRetval.booleanValue();
    }
    return isSelectable(((ObjectHandler) node).getObjectHandle());
  }

  /**
   * Checks whether the given object can be selected. Use this method,
   * instead of {@link #isSelectable(Node, ViewConfig)}.
   * @param objectHandle
   *         The CMObjectHandle to be checked
   * @return <code>true</code> if the object from the given handle
   *         can be selected
   */
  public abstract boolean isSelectable(CMObjectHandle objectHandle);

  /**
   * {@inheritDoc}
   * @see ObjectNodeFilter#isShowable(Node,Node,ViewConfig)
   */
  public final boolean isShowable(final Node node, final Node primarySelection,
      final ViewConfig viewConfig) {
    CMObjectHandle objHandle;
    // An OifException raised in this block hides the node instead of propagating.
    try {
      // The handle is fetched before the implicit rules, so a node that isn't an ObjectHandler
      // fails even when it is the root.
      objHandle = ((ObjectHandler) node).getObjectHandle();
      Boolean implicitRetval = getImplicitShowableAndSelectable(node, primarySelection);
      if (implicitRetval != null) return implicitRetval.booleanValue();
      return isShowable(objHandle, viewConfig);
    } catch (OifException e) {
      // something went wrong. Let's be quite restrictive
      return false;
    }
  }

  /**
   * Returns <code>false</code> for invalid nodes and <code>true</code> for the
   * root node, the <code>primarySelection</code>, the nodes leading towards it
   * and nodes having children.
   * Otherwise returns <code>null</code>, leaving the decision to the implementation.
   * @param node The node to check for visibility.
   * @param primarySelectedNode the current primary selection
   * @return the implicit result or <code>null</code>
   */
  private Boolean getImplicitShowableAndSelectable(final Node node, final Node primarySelectedNode) {
    // Validity is checked first, so an invalid node is refused even if it is the root or the
    // selection.
    if (!node.isValid()) {
      return Boolean.FALSE;
    } else if (node.getParent() == null) {
      return Boolean.TRUE;
    } else if (primarySelectedNode != null && (node == primarySelectedNode
        || node.getIdentifier().isParentIdOf(primarySelectedNode.getIdentifier()))) {
      return Boolean.TRUE;
    } else if (node.hasChildren()) {
      return Boolean.TRUE;
    }
    return null;
  }

  /**
   * Checks whether the given object can be shown. Use this method,
   * instead of {@link #isShowable(Node,Node,ViewConfig)}.
   * @param objectHandle
   *         The CMObjectHandle to be checked
   * @param viewConfig
   *         The ViewConfig
   * @return <code>true</code> if the object from the given handle
   *         can be shown
   * @throws OifException if an error is occured during requesting the data for the
   *         checking
   */
  public abstract boolean isShowable(CMObjectHandle objectHandle, ViewConfig viewConfig)
      throws OifException;
}
