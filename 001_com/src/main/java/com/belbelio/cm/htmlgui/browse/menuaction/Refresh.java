/*
 * Menu action, available only inside a BrowseManager, that drops cached data and redraws the
 * current page.
 */
package com.belbelio.cm.htmlgui.browse.menuaction;

import com.belbelio.cm.htmlgui.browse.BrowseManager;
import com.belbelio.cm.htmlgui.browse.ViewManager;
import com.belbelio.cm.htmlgui.browse.menu.registry.AbstractActionItem;
import com.belbelio.cm.htmlgui.browse.node.Node;
import com.belbelio.libs.htmlgui.SessionData;
import com.belbelio.libs.htmlgui.SystemInfo;
import com.belbelio.libs.page.RequestContext;

import java.io.IOException;

public class Refresh extends AbstractActionItem {

    public boolean isAvailable(ViewManager viewManager, Node focalNode) {
        return viewManager instanceof BrowseManager;
    }

    public void execute(
            ViewManager viewManager,
            RequestContext context,
            Node node,
            boolean multiActionAvailable) throws IOException {

        // Caches are cleared before the reset: first the system-wide managers, then the session's
        // object manager, then the tree's children. This way viewManager.reset rebuilds the view
        // from fresh data.
        SystemInfo.getInstance().getRtcManager().forget();
        SystemInfo.getInstance().getUserManager().forget();
        SessionData.getInstance().getUserInfo().getObjectManager().forget();
        ((BrowseManager) viewManager).getTree().forgetChildren();
        viewManager.reset();

        // Skips the page refresh when the response is already redirected elsewhere.
        if (!context.isRedirectedAway()) {
            context.getPage().refresh(context);
        }
    }
}
