/*
 * Menu action that changes the edit-marker setting of the view configuration, either by toggling
 * it or by forcing it to the fixed value given through setShowEditMarker.
 */
package com.belbelio.cm.htmlgui.browse.component.preference;

import com.belbelio.cm.htmlgui.browse.ViewManager;
import com.belbelio.cm.htmlgui.browse.browser.ViewConfig;
import com.belbelio.cm.htmlgui.browse.menu.registry.AbstractActionItem;
import com.belbelio.cm.htmlgui.browse.node.Node;
import com.belbelio.libs.page.PageException;
import com.belbelio.libs.page.RequestContext;

import java.io.IOException;

public class EditMarkerAction extends AbstractActionItem {

    /**
     * Null means toggle; TRUE or FALSE means set that value, and a non-null value also makes the
     * item exclusive.
     */
    private Boolean _showEditMarker;

    public void setShowEditMarker(Boolean showEditMarker) {
        _showEditMarker = showEditMarker;
    }

    @Override
    public boolean isChecked(ViewManager viewManager) {
        if (_showEditMarker != null) {
            // With a fixed value, the item shows as checked when the current setting equals that
            // value, so paired items behave like a radio choice.
            return viewManager.getViewConfig().showEditMarkers() == _showEditMarker;
        }
        return viewManager.getViewConfig().showEditMarkers();
    }

    @Override
    public boolean isExclusive() {
        return _showEditMarker != null;
    }

    public void execute(ViewManager viewManager, RequestContext context,
            Node affectedNode, boolean tryToKeepSelection)
            throws IOException, PageException {
        ViewConfig viewConfig = viewManager.getViewConfig();
        if (_showEditMarker == null) {
            // In the toggle case the current setting is inverted.
            viewConfig.setShowEditMarkers(!viewManager.getViewConfig().showEditMarkers());
        } else {
            viewConfig.setShowEditMarkers(_showEditMarker);
        }
    }

}
