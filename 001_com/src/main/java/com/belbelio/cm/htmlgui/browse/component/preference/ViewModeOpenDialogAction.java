/*
 * A menu action that opens the "ViewMode" subpage as a singleton window. It passes the browse
 * manager, its own base icon and the configured mode set to the subpage. Its displayed icon is
 * derived from that base icon and the current view mode.
 */
package com.belbelio.cm.htmlgui.browse.component.preference;

import com.belbelio.cm.htmlgui.browse.BrowseManager;
import com.belbelio.cm.htmlgui.browse.ViewManager;
import com.belbelio.cm.htmlgui.browse.menu.registry.AbstractActionItem;
import com.belbelio.cm.htmlgui.browse.node.Node;
import com.belbelio.libs.page.PageException;
import com.belbelio.libs.page.RequestContext;
import com.belbelio.libs.page.Subpage;

import java.io.IOException;
import java.util.Set;

public class ViewModeOpenDialogAction extends AbstractActionItem {
    private Set _modes;

    public void setModes(Set modes) {
        _modes = modes;
    }

    public ViewModeOpenDialogAction() {
        setIsSingletonWindow(true);
    }

    public String getIcon(ViewManager manager) {
        // The base icon from the superclass is combined with the current mode; the unmodified base
        // icon is what execute hands to the dialog.
        return ViewModePreferencesPage.getIcon(super.getIcon(manager), manager.getViewConfig().getMode());
    }

    public String getDesiredWindowType() {
        return "s";
    }

    @Override
    public void execute(ViewManager manager, RequestContext context, Node affectedNode, boolean tryToKeepSelection)
            throws IOException, PageException {
        // The manager must be a BrowseManager, or the cast throws a ClassCastException.
        Subpage.enter(context,
                "ViewMode",
                new ViewModePreferencesPage.Data(
                        (BrowseManager)manager,
                        super.getIcon(manager),
                        _modes),
                null);

    }
}
