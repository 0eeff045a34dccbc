/*
 * A menu action that sets one or both of the view config's two "prefer edited" flags; a flag left
 * null is never touched. Setters inject the target values. The action is available only when at
 * least one is set, and it shows as checked when every set flag matches the current config.
 */
package com.belbelio.cm.htmlgui.browse.component.preference;

import com.belbelio.cm.htmlgui.browse.ViewManager;
import com.belbelio.cm.htmlgui.browse.browser.ViewConfig;
import com.belbelio.cm.htmlgui.browse.menu.registry.AbstractActionItem;
import com.belbelio.cm.htmlgui.browse.node.Node;
import com.belbelio.libs.page.PageException;
import com.belbelio.libs.page.RequestContext;

import java.io.IOException;

public class ViewModeAction extends AbstractActionItem {
    private Boolean _preferEditedContents;
    private Boolean _preferEditedTemplates;

    public void setPreferEditedContents(Boolean preferEditedContents) {
        _preferEditedContents = preferEditedContents;
    }

    public void setPreferEditedTemplates(Boolean preferEditedTemplates) {
        _preferEditedTemplates = preferEditedTemplates;
    }

    /**
     * For example, contents set to true and templates left null is checked exactly when the config
     * prefers edited contents, whatever its templates flag is.
     */
    public boolean isChecked(ViewManager manager) {
        if (_preferEditedContents == null && _preferEditedTemplates== null)
            return false;

        if (_preferEditedContents != null &&
            _preferEditedContents.booleanValue() != manager.getViewConfig().preferEditedContents())
            return false;

        if (_preferEditedTemplates != null &&
            _preferEditedTemplates.booleanValue() != manager.getViewConfig().preferEditedTemplates())
            return false;

        return true;
    }

    public boolean isExclusive() {
        return true;
    }

    @Override
    public boolean isAvailable(ViewManager manager, Node affectedNode) {
        return _preferEditedContents != null || _preferEditedTemplates != null;
    }

    @Override
    public void execute(ViewManager manager, RequestContext context, Node affectedNode, boolean tryToKeepSelection)
            throws IOException, PageException {
        // Only non-null targets are applied, so one action can change a single flag and leave the
        // other as it is.
        ViewConfig viewConfig = manager.getViewConfig();
        if (_preferEditedContents != null)
            viewConfig.setPreferEditedContents(_preferEditedContents);
        if (_preferEditedTemplates != null)
            viewConfig.setPreferEditedTemplates(_preferEditedTemplates);
    }

}
