/*
 * Opens the ReminderOverview subpage with the acting nodes and view manager as input.
 * tryToKeepSelection is not used, and no return listener is passed.
 */
package com.belbelio.cm.htmlgui.browse.object;

import com.belbelio.cm.htmlgui.browse.GuiSubpage;
import com.belbelio.cm.htmlgui.browse.ViewManager;
import com.belbelio.libs.page.PageException;
import com.belbelio.libs.page.RequestContext;
import com.belbelio.libs.page.Subpage;

import java.io.IOException;
import java.util.List;

public class ShowReminders extends ReminderAction {

    protected void execute(ViewManager manager, RequestContext context,
            List nodes, boolean tryToKeepSelection)
            throws IOException, PageException {
        Subpage.enter(context, "ReminderOverview",
                new GuiSubpage.BasicInputData(manager, nodes, false, null),
                null);
    }

    public String getDesiredWindowType() {
        return "s";
    }
}
