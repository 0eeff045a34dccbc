/*
 * Menu entry for one object in the user's object history, built by the history inset. Its id,
 * title and availability come from the wrapped object handle, and running it selects that object
 * in the browse tree. It has no icon, window preference or subentries, and it cannot be merged.
 */
package com.belbelio.cm.htmlgui.browse.history;

import com.belbelio.cm.htmlgui.browse.BrowseManager;
import com.belbelio.cm.htmlgui.browse.BrowseUtil;
import com.belbelio.cm.htmlgui.browse.ViewManager;
import com.belbelio.cm.htmlgui.browse.menu.ActionEntry;
import com.belbelio.cm.htmlgui.browse.menu.Context;
import com.belbelio.cm.htmlgui.browse.menu.Entry;
import com.belbelio.cm.htmlgui.browse.menu.EntryBar;
import com.belbelio.cm.htmlgui.browse.object.ObjectNode;
import com.belbelio.cm.htmlgui.browse.object.Rootpub;
import com.belbelio.cm.htmlgui.browse.preference.Role;
import com.belbelio.libs.i18n.LocalizedString;
import com.belbelio.libs.i18n.LocalizedText;
import com.belbelio.libs.oif.OifException;
import com.belbelio.libs.oif.cm.CMObjectHandle;
import com.belbelio.libs.page.PageException;
import com.belbelio.libs.page.RequestContext;

import java.io.IOException;
import java.util.List;

class HistoryEntry implements ActionEntry {

  private final String _idPrefix;

  private final CMObjectHandle _objectHandle;

  HistoryEntry(String parentId, CMObjectHandle objectHandle) {
    // The prefix is built once, and the id then appends the object id, e.g. parent "hist" and
    // object "42" give "hist_42".
    _idPrefix = new StringBuffer().append(parentId).append("_").toString();
    _objectHandle = objectHandle;
  }

  public String getId() {
    return new StringBuffer().append(_idPrefix).append(_objectHandle.getObjectId()).toString();
  }

  public boolean isAvailable(Context currentContext, ViewManager manager) {
    // A browse manager only needs an object tree; other managers require that the object's mini
    // object can still be fetched.
    if (manager instanceof BrowseManager)
      return ((BrowseManager) manager).getTree() instanceof ObjectNode;
    try {
      _objectHandle.fetchMiniObject(true);
      return true;
    } catch (OifException e) {
      return false;
    }
  }

  public boolean isVisible(Role currentRole, Context currentContext) {
    return true;
  }

  public LocalizedString getTitle() {
    try {
      return _objectHandle.fetchMiniObject(true).getLabel();
    } catch (OifException e) {
      // Falls back to the raw object id as the title when the object cannot be fetched.
      return new LocalizedText(_objectHandle.getObjectId());
    }
  }

  public void execute(ViewManager manager, RequestContext requestContext) throws IOException,
      PageException {
    try {
      // Assumes a browse manager whose tree is a Rootpub; an object not found in it leaves the
      // selection unchanged.
      Rootpub root = (Rootpub) ((BrowseManager) manager).getTree();
      ObjectNode target = root.fetchById(_objectHandle.getObjectId());
      if (target != null)
        ((BrowseManager) manager).setPrimarySelection(this, target, false);
    } catch (OifException e) {
      // Repository failures are reported as a page exception built for this request.
      throw BrowseUtil.createPageException(requestContext, e);
    }
  }

  public String getDesiredWindow() {
    return null;
  }

  public String getDesiredWindowType() {
    return null;
  }

  public boolean isSeparated() {
    return false;
  }

  public List getSubentries(ViewManager manager) {
    return null;
  }

  public boolean isReplacedBySubentries() {
    return false;
  }

  public boolean isMainMenu() {
    return false;
  }

  public String getIcon(ViewManager manager) {
    return null;
  }

  public String getName() {
    return null;
  }

  public void merge(Entry otherEntry, EntryBar amalgam) {
    // Merging history entries with other entries is not supported.
    throw new UnsupportedOperationException("merge not implemented");
  }

  public boolean isChecked(ViewManager manager) {
    return false;
  }

  public boolean isExclusive() {
    return false;
  }
}
