/*
 * Menu action that toggles the user preference for showing inactive files. It is offered only when
 * the browser's filter is an ObjectNodeFilter whose showability depends on that preference and the
 * "browserShowsInactive" preference is not fixed. Its checked state reads the same preference.
 */
package com.belbelio.cm.htmlgui.browse.browser;

import com.belbelio.cm.htmlgui.browse.BrowseManager;
import com.belbelio.cm.htmlgui.browse.ViewManager;
import com.belbelio.cm.htmlgui.browse.menu.registry.AbstractActionItem;
import com.belbelio.cm.htmlgui.browse.node.Node;
import com.belbelio.cm.htmlgui.browse.nodefilter.NodeFilter;
import com.belbelio.cm.htmlgui.browse.object.ObjectNodeFilter;
import com.belbelio.cm.htmlgui.browse.preference.ObjectFilterPreferences;
import com.belbelio.libs.htmlgui.SessionData;
import com.belbelio.libs.page.PageException;
import com.belbelio.libs.page.RequestContext;

import java.io.IOException;

public class ToggleInactiveAction extends AbstractActionItem {

  public boolean isAvailable(ViewManager manager, Node affectedNode) {
    NodeFilter filter = ((BrowseManager) manager).getNodeFilter();
    if (!(filter instanceof ObjectNodeFilter)) return false;
    return ((ObjectNodeFilter) filter).showabilityDependsOnPreference()
        && !SessionData.getInstance().getPreferences().isFixed("browserShowsInactive");
  }

  public boolean isChecked(ViewManager manager) {
    return ObjectFilterPreferences.showInactiveFiles(SessionData.getInstance().getPreferences());
  }

  public void execute(ViewManager manager, RequestContext context, Node affectedNode,
      boolean tryToKeepSelection) throws IOException, PageException {
    // Only the preference changes here; unlike the typed filter toggle, no manager reset follows.
    ObjectFilterPreferences.toggleShowInactiveFiles(SessionData.getInstance().getPreferences());
  }
}
