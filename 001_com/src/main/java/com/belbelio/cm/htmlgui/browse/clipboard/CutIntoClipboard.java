/*
 * Cut action for the browse menu: it stores the identifiers of the chosen nodes in the session
 * clipboard in cut mode, replacing earlier content. Availability is stricter than for copying and
 * depends on the node kind, with object permissions read from the fetched object.
 */
package com.belbelio.cm.htmlgui.browse.clipboard;

import com.belbelio.cm.htmlgui.browse.ViewManager;
import com.belbelio.cm.htmlgui.browse.bookmark.MenuNode;
import com.belbelio.cm.htmlgui.browse.menu.registry.MultiNodeActionItem;
import com.belbelio.cm.htmlgui.browse.node.Node;
import com.belbelio.cm.htmlgui.browse.object.ObjectHandler;
import com.belbelio.libs.htmlgui.SessionData;
import com.belbelio.libs.oif.OifException;
import com.belbelio.libs.oif.cm.CMObject;
import com.belbelio.libs.page.RequestContext;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Cuts an object node from the current position into the user related clipboard.
 *
 */
public class CutIntoClipboard extends MultiNodeActionItem {

  public void execute(ViewManager manager, RequestContext context, List nodes, boolean tryToKeepSelection) {
    List nodeIds = new ArrayList(nodes.size());
    for (Iterator i = nodes.iterator(); i.hasNext();) {
      Node node = (Node)i.next();
      nodeIds.add(node.getIdentifier());
    }

    Clipboard.getInstance(SessionData.getInstance()).store(nodeIds, Clipboard.CUT);
  }

  /**
   * Checks run in order: a node without a parent is never offered, a menu node always is, an
   * object handler depends on its object, and any other kind is refused.
   */
  protected boolean isAvailable(Node node) {

    // not for nodes without a parent
    if (node.getParent() == null) {
      return false;
    }

    // no restrictions for menu nodes
    if (node instanceof MenuNode) {
      return true;
    }

    // on object nodes get the object to check permissions
    if (node instanceof ObjectHandler) {
      try {
        // The fetch may fail; then the node is treated as not cuttable instead of passing the
        // exception on.
        CMObject object = ((ObjectHandler)node).getObjectHandle().fetchObject(false);
        // Requires the permission-root grant, and a mirror object qualifies only when it is an
        // explicit mirror.
        return object.isGrantedPermissionRoot() && (!object.isMirror() || object.isExplicitMirror());
      }
      catch (OifException e) {
        return false;
      }
    }

    return false;
  }

	protected boolean isAvailableForBrowseManagersOnly() {
    return false;
  }
}
