/*
 * Shows a link list page's links in a browser view, in SELECT mode when the list is modifiable and
 * SINGLESELECT mode otherwise. Sorting is applied only when the page says its list view is
 * sortable.
 */
package com.belbelio.cm.htmlgui.browse.object;

import com.belbelio.cm.htmlgui.browse.Navigator;
import com.belbelio.cm.htmlgui.browse.ViewManager;
import com.belbelio.cm.htmlgui.browse.browser.SingleSelectView;
import com.belbelio.cm.htmlgui.browse.browser.ViewConfig;
import com.belbelio.cm.htmlgui.browse.node.NodePropertyValues;

public class LinkListView extends SingleSelectView {
    boolean _sortNodes;

    /**
     * Falls back to a dummy manager when ViewConfig has none for the page, so the superclass
     * always gets a non-null manager.
     */
    private static ViewManager getViewManager(final LinkListPage page) {
        ViewManager viewManager = ViewConfig.getViewManager(page);
        if (viewManager == null) {
            viewManager = new ObjectListViewPage.DummyViewManager();
        }
        return viewManager;
    }

    public LinkListView(LinkListPage page) {
        super(
                "links",
                getViewManager(page),
                page,
                page.listIsModifiable() ?
                    Navigator.Mode.SELECT : Navigator.Mode.SINGLESELECT,
                true,
                true
        );
        _sortNodes = page.listViewIsSortable();
    }

    /**
     * Returns no sort criteria when the page's list view is not sortable.
     */
    public NodePropertyValues.SortCriteria getSortField() {
        return _sortNodes ? super.getSortField() : null;
    }
}
