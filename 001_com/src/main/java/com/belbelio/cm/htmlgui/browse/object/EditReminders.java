/*
 * Reminder action that opens the "EditReminder" page for the selected nodes, passing the whole
 * node list as input.
 */
package com.belbelio.cm.htmlgui.browse.object;

import com.belbelio.cm.htmlgui.browse.GuiSubpage;
import com.belbelio.cm.htmlgui.browse.ViewManager;
import com.belbelio.libs.page.PageException;
import com.belbelio.libs.page.RequestContext;
import com.belbelio.libs.page.Subpage;

import java.io.IOException;
import java.util.List;

public class EditReminders extends ReminderAction {

    protected void execute(ViewManager manager, RequestContext context, List nodes,
            boolean tryToKeepSelection) throws IOException, PageException {

        // The full node list goes in as the affected data, so one page handles every selected
        // node.
        Subpage.enter(context, "EditReminder", new GuiSubpage.BasicInputData(manager, nodes,
                false, null), null);
    }

    public String getDesiredWindowType() {
        return "s";
    }
}
