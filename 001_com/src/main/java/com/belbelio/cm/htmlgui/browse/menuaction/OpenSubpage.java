/*
 * Menu action that opens a named subpage for the nodes selected in the view. The subpage name is
 * set as a bean property, and afterPropertiesSet requires it to be present. On execute, the view
 * manager and the selected nodes are wrapped in a GuiSubpage.BasicInputData and passed to
 * Subpage.enter. Which selections are accepted comes from GenericActionItem's required node type
 * and selection type.
 */
package com.belbelio.cm.htmlgui.browse.menuaction;

import com.belbelio.cm.htmlgui.browse.GuiSubpage;
import com.belbelio.cm.htmlgui.browse.ViewManager;
import com.belbelio.libs.page.PageException;
import com.belbelio.libs.page.RequestContext;
import com.belbelio.libs.page.Subpage;

import java.io.IOException;
import java.util.List;

import org.springframework.beans.factory.InitializingBean;

public class OpenSubpage extends GenericActionItem implements InitializingBean {

    /**
     * The subpage that is used for the action.
     */
    private String _subpageName;

    public void setSubpage(String subpageName) {
        _subpageName = subpageName;
    }

    protected String getSubpageName() {
        return _subpageName;
    }

    /**
     * Sets whether the opened dialog is handled as a singleton window.
     */
    public void setSingletonWindow(boolean switchModeToWindowSame) {
        super.setIsSingletonWindow(switchModeToWindowSame);
    }

    protected void execute(
            ViewManager viewManager,
            RequestContext context,
            List selectedNodes,
            boolean multiSelection) throws IOException, PageException {

        Subpage.enter(
                context,
                getSubpageName(),
                new GuiSubpage.BasicInputData(viewManager, selectedNodes, false, null),
                null);
    }

    /**
     * Spring calls this after injecting properties, so a bean without a subpage name fails with
     * IllegalStateException when it is created, not at the first click.
     */
    public void afterPropertiesSet() throws Exception {
        if (_subpageName == null || _subpageName.length() == 0) {
            throw new IllegalStateException("The property subpageName has not been set!");
        }
    }
}
