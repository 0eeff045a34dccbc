/*
 * Menu action that opens the subpage whose name was set through setSubpage, handing it the chosen
 * nodes and the view manager wrapped in a BasicInputData.
 */
package com.belbelio.cm.htmlgui.browse.object;

import com.belbelio.cm.htmlgui.browse.GuiSubpage;
import com.belbelio.cm.htmlgui.browse.ViewManager;
import com.belbelio.cm.htmlgui.browse.menuaction.AbstractObjectAction;
import com.belbelio.libs.page.PageException;
import com.belbelio.libs.page.RequestContext;
import com.belbelio.libs.page.Subpage;

import java.io.IOException;
import java.util.List;

public class ObjectSubpageAction extends AbstractObjectAction {

    /**
     * Name of the subpage to enter, which stays null until setSubpage is called.
     */
    private String _subpageName;

    public void setSubpage(String value) {
        _subpageName = value;
    }

    protected void execute(
            ViewManager viewManager,
            RequestContext context,
            List nodes,
            boolean useSubselection) throws IOException, PageException {
        Subpage.enter(
            context,
            _subpageName,
            new GuiSubpage.BasicInputData(viewManager, nodes, false, null),
            null);
    }

}
