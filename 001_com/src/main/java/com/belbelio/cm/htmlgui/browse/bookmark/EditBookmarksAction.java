/*
 * Menu action that opens the bookmark editor: it has the browse manager update the session's user
 * preferences, then enters the "EditBookmarks" subpage with no affected nodes.
 */
package com.belbelio.cm.htmlgui.browse.bookmark;

import com.belbelio.cm.htmlgui.browse.BrowseManager;
import com.belbelio.cm.htmlgui.browse.GuiSubpage;
import com.belbelio.cm.htmlgui.browse.ViewManager;
import com.belbelio.cm.htmlgui.browse.menu.registry.AbstractActionItem;
import com.belbelio.cm.htmlgui.browse.node.Node;
import com.belbelio.libs.htmlgui.SessionData;
import com.belbelio.libs.page.PageException;
import com.belbelio.libs.page.RequestContext;
import com.belbelio.libs.page.Subpage;

import java.io.IOException;
import java.util.Collections;

public class EditBookmarksAction extends AbstractActionItem {

  /**
   * Tying the action to the editor page's window name means the editor opens in that one named
   * window each time.
   */
  public EditBookmarksAction() {
    setSingletonWindowName(EditBookmarksPage.WINDOW_NAME);
  }

  public String getDesiredWindowType() {
    return "xs";
  }

  public void execute(
      ViewManager manager,
      RequestContext context,
      Node affectedNode,
      boolean tryToKeepSelection) throws IOException, PageException {
    // The cast requires the caller to pass a BrowseManager; any other ViewManager fails here with
    // a ClassCastException.
    BrowseManager browseManager = (BrowseManager) manager;
    browseManager.fixPreferences(SessionData.getInstance().getPreferences());
    // The affected node is not passed on: the subpage gets an empty node list and builds its own
    // tree from the "userMenu" preference when entered.
    Subpage.enter(
        context,
        "EditBookmarks",
        new GuiSubpage.BasicInputData(manager, Collections.EMPTY_LIST, true, null),
        null);
  }

}
