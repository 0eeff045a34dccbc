/*
 * Action that pastes clipboard entries from the browse manager's node set into a bookmark folder.
 * execute copies each entry's subtree into the target folder; for a cut it also deletes the
 * originals and turns the clipboard into a copy of the new nodes. isAvailable allows the action
 * only when the clipboard is not empty, the target is a menu node and no clipboard entry lies on
 * the target's own path.
 */
package com.belbelio.cm.htmlgui.browse.bookmark;

import com.belbelio.cm.htmlgui.browse.BrowseManager;
import com.belbelio.cm.htmlgui.browse.clipboard.Clipboard;
import com.belbelio.cm.htmlgui.browse.menu.registry.SingleNodeBrowseManagerAction;
import com.belbelio.cm.htmlgui.browse.node.Node;
import com.belbelio.cm.htmlgui.browse.node.NodeId;
import com.belbelio.libs.htmlgui.SessionData;
import com.belbelio.libs.page.PageException;
import com.belbelio.libs.page.RequestContext;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class PasteFromClipboard extends SingleNodeBrowseManagerAction {

  private static Log _log = LogFactory.getLog(Clipboard.class);

  public void execute(
      RequestContext context,
      BrowseManager browseManager,
      Node affectedNode,
      boolean isAffectedNodesMode) throws IOException, PageException {
    // Pasting onto a non-folder node targets the folder that holds it.
    if (!affectedNode.isFolder()) {
      affectedNode = affectedNode.getParent();
    }

    Clipboard clipboard = Clipboard.getInstance(SessionData.getInstance());
    List nodeIds = clipboard.getNodeIds();

    _log.debug("paste: " + nodeIds);

    List newNodeIds = new ArrayList(nodeIds.size());
    for (Iterator iter = nodeIds.iterator(); iter.hasNext();) {
      NodeId id = (NodeId) iter.next();
      // Clipboard entries that are no longer in the node set are skipped, so a stale id does not
      // stop the other entries from being pasted.
      MenuNode node = (MenuNode) browseManager.getNodeSet().searchNode(id);
      if (node == null) {
        continue;
      }

      MenuNode newNode = node.importSubtreeIntoUserMenu((BookmarkFolderNode) affectedNode);
      newNodeIds.add((newNode.getIdentifier()));

      if (clipboard.isCut()) {
        // The original is deleted only after its subtree has been imported, so the copy is made
        // from an intact node.
        node.delete();
      }
    }

    if (clipboard.isCut()) {
      // After a cut, the originals are gone, so the clipboard is rewritten to the new ids in copy
      // mode; a second paste then copies the moved nodes. If no entry was found, the clipboard is
      // left holding an empty list.
      clipboard.store(newNodeIds, Clipboard.COPY);
    }
  }

  /**
   * Returns true as soon as one element of content is found in container; an empty content gives
   * false.
   */
  private static boolean containsAny(Collection container, Collection content) {
    for (Iterator i = content.iterator(); i.hasNext(); ) {
      if (container.contains(i.next())) {
        return true;
      }
    }
    return false;
  }

  public boolean isAvailable(Node affectedNode, BrowseManager browseManager) {
    Node targetNode = affectedNode.isFolder() ? affectedNode : affectedNode.getParent();
    Clipboard clipboard = Clipboard.getInstance(SessionData.getInstance());
    return !clipboard.isEmpty(browseManager.getNodeSet()) &&
        targetNode instanceof MenuNode &&
        !containsAny(clipboard.getNodeIds(), targetNode.getPathOfIdentifiers());
  }

}
