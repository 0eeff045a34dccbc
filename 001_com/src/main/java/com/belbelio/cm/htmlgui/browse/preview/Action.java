/*
 * Opens a preview of one selected object in a separate window, reusing the window named in the
 * constructor. Availability is left to Preview. On execution the page registered as "b" is
 * fetched, and its browse manager is pointed at the same object. That manager then switches to
 * browser "pb", hides its menu area and takes the invoking manager's view settings with edit
 * markers off. Finally the client is redirected to that page.
 */
package com.belbelio.cm.htmlgui.browse.preview;

import com.belbelio.cm.htmlgui.browse.BrowseManager;
import com.belbelio.cm.htmlgui.browse.BrowsePage;
import com.belbelio.cm.htmlgui.browse.BrowseUtil;
import com.belbelio.cm.htmlgui.browse.browser.ViewConfig;
import com.belbelio.cm.htmlgui.browse.menu.registry.SingleNodeBrowseManagerAction;
import com.belbelio.cm.htmlgui.browse.node.Node;
import com.belbelio.cm.htmlgui.browse.object.ObjectHandler;
import com.belbelio.libs.htmlgui.SystemInfo;
import com.belbelio.libs.oif.OifException;
import com.belbelio.libs.oif.cm.CMObjectHandle;
import com.belbelio.libs.page.PageException;
import com.belbelio.libs.page.RequestContext;

import java.io.IOException;

public class Action extends SingleNodeBrowseManagerAction {

  public Action() {
    setSingletonWindowName("npspreview");
  }

  protected boolean isAvailable(Node selection, BrowseManager manager) {
    return Preview.isAvailable(manager, selection);
  }

  protected void execute(RequestContext context, BrowseManager bm,
      Node affectedNode, boolean tryToKeepSelection)
      throws PageException, IOException {
    if (affectedNode instanceof ObjectHandler) {
      CMObjectHandle handle = ((ObjectHandler) affectedNode).getObjectHandle();
      try {
        BrowsePage page = (BrowsePage) SystemInfo.getInstance()
            .getPageManager().getPage("b");
        BrowseManager manager = page.getBrowseManager();
        // The selection is looked up again by object id through the target manager's root, so the
        // node from the invoking manager is not shared.
        manager.setPrimarySelection(this, manager.getRootpub()
            .fetchById(handle.getObjectId()), false);
        manager.activateBrowser("pb");
        manager.setHideMenuArea(true);
        ViewConfig viewConfig = manager.getViewConfig();
        // Copying the whole configuration comes first, so that turning edit markers off afterwards
        // is not overwritten by the copied value.
        viewConfig.setFromConfig(bm.getViewConfig());
        viewConfig.setShowEditMarkers(false);
        context.sendRedirect(page.getUri(null));
      } catch (OifException e) {
        // Object-layer failures are converted into a PageException for the page framework.
        throw BrowseUtil.createPageException(context, e);
      }
    } else {
      // Only ObjectHandler nodes carry an object handle, so any other node type is refused here.
      throw new PageException("Wrong node class");
    }
  }

  public String getDesiredWindowType() {
    return "n";
  }
}
