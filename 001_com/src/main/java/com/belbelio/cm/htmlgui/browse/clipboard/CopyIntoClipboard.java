/*
 * Copy action for the browse menu: it gathers the identifiers of the chosen nodes in list order
 * and stores them in the session clipboard in copy mode, replacing whatever was stored before.
 * Object nodes are offered only when readable; any other node is always offered.
 */
package com.belbelio.cm.htmlgui.browse.clipboard;

import com.belbelio.cm.htmlgui.browse.ViewManager;
import com.belbelio.cm.htmlgui.browse.menu.registry.MultiNodeActionItem;
import com.belbelio.cm.htmlgui.browse.node.Node;
import com.belbelio.cm.htmlgui.browse.object.ObjectNode;
import com.belbelio.libs.htmlgui.SessionData;
import com.belbelio.libs.page.RequestContext;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Copies an object node into the user related clipboard.
 *
 */
public class CopyIntoClipboard extends MultiNodeActionItem {

  /**
   * Only identifiers are stored, not nodes, so later lookups find the nodes again in whatever node
   * set is current.
   */
  public void execute(ViewManager manager, RequestContext context, List nodes, boolean tryToKeepSelection) {
    List nodeIds = new ArrayList(nodes.size());
    for (Iterator i = nodes.iterator(); i.hasNext();) {
      Node node = (Node)i.next();
      nodeIds.add(node.getIdentifier());
    }

    Clipboard.getInstance(SessionData.getInstance()).store(nodeIds, Clipboard.COPY);
  }

  protected boolean isAvailable(Node node) {
    if (node instanceof ObjectNode) {
      return ((ObjectNode)node).isReadable();
    }
    return true;
  }

	/**
	 * Returning false makes the action available beyond browse managers.
	 */
	protected boolean isAvailableForBrowseManagersOnly() {
    return false;
  }
}
