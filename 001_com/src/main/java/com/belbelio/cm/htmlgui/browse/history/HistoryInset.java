/*
 * Menu inset that lists the session's object history as history entries, only where the tree root
 * is an object node. It prefetches mini objects for every stored id in one batch, then builds an
 * entry for each object that can be fetched.
 */
package com.belbelio.cm.htmlgui.browse.history;

import com.belbelio.cm.htmlgui.browse.ViewManager;
import com.belbelio.cm.htmlgui.browse.menu.Entry;
import com.belbelio.cm.htmlgui.browse.menu.registry.AbstractItem;
import com.belbelio.cm.htmlgui.browse.menu.registry.InsetItem;
import com.belbelio.cm.htmlgui.browse.menu.registry.MenuItem;
import com.belbelio.cm.htmlgui.browse.node.NodeTree;
import com.belbelio.cm.htmlgui.browse.object.ObjectNode;
import com.belbelio.libs.htmlgui.SessionData;
import com.belbelio.libs.oif.OifException;
import com.belbelio.libs.oif.cm.CMObjectHandle;
import com.belbelio.libs.oif.cm.CMObjectManager;
import com.belbelio.libs.oif.cm.ObjectDoesNotExistException;
import com.belbelio.libs.util.History;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class HistoryInset extends AbstractItem implements InsetItem, MenuItem {

  public boolean isAvailable(ViewManager manager) {
    if (super.isAvailable(manager)) {
      NodeTree tree = (NodeTree) manager.getNodeSet();
      return tree.getRoot() instanceof ObjectNode;
    } else
      return false;
  }

  public List getEntries(Entry creator, ViewManager manager) {
    History hist = (History) SessionData.getInstance().getPreferences().get("objectHistory");
    // The history is shared session state, and locking it guards the iteration and removals below.
    synchronized (hist) {
      CMObjectManager om = SessionData.getInstance().getUserInfo().getObjectManager();
      try {
        fetchMissingObjects(hist, om);
      } catch (OifException e) {
        // If the batch fetch fails, no entries are shown and the history is left as it is.
        return Collections.EMPTY_LIST;
      }
      List result = new ArrayList(hist.size());
      for (Iterator i = hist.iterator(); i.hasNext();) {
        CMObjectHandle handle = om.getObjectHandle((String) i.next());
        try {
          handle.fetchMiniObject(true);
          result.add(new HistoryEntry(creator.getId(), handle));
        } catch (ObjectDoesNotExistException e) {
          // Ids of deleted objects are dropped from the stored history; other fetch errors only
          // skip the entry.
          i.remove();
        } catch (OifException e) {}
      }
      return result;
    }
  }

  private void fetchMissingObjects(History hist, CMObjectManager om) throws OifException {
    // Collects a handle for each id so the object manager can fetch all missing mini objects in a
    // single call.
    List handles = new ArrayList(hist.size());
    for (Iterator i = hist.iterator(); i.hasNext();)
      handles.add(om.getObjectHandle((String) i.next()));
    om.fetchMissingMiniObjects(handles);
  }
}
