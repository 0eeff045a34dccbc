/*
 * An iframe page that hosts a single ListView, created in init, and exposes it as the page's
 * component. The view field is set only in init or setView, so the other methods need one of those
 * to have run first. Each change of view or of field determiner resets the view.
 */
package com.belbelio.cm.htmlgui.browse.browser;

import com.belbelio.cm.htmlgui.browse.BrowseComponent;
import com.belbelio.cm.htmlgui.browse.Navigator;
import com.belbelio.cm.htmlgui.browse.ViewManager;
import com.belbelio.cm.htmlgui.browse.component.IframeComponentPage;
import com.belbelio.cm.htmlgui.browse.node.NodeSet;
import com.belbelio.libs.page.Page;

public class ListViewPage extends IframeComponentPage {

    private ListView _view;


    public ListViewPage(String name) throws IllegalArgumentException {
        super(name, false);
    }

    public void setFieldDeterminer(AbstractListView.FieldDeterminer determiner) {
        // The view is reset after the swap so its columns are rebuilt with the new determiner.
        _view.setFieldDeterminer(determiner);
        _view.reset();
    }

    public NodeSet getNodeSet() {
        return _view.getNodeSet();
    }

    public void init(ViewManager manager, Page topLevelPage) {
        super.init(manager, topLevelPage);
        // The default view uses check mode, fetches objects automatically, renders plainly and
        // takes its nodes from the manager.
        setView(new ListView("view", manager, Navigator.Mode.CHECK, true, false, true)); //$NON-NLS-1$
    }

    public void setView(ListView view) {
        _view = view;
        _view.reset();
    }

    public void resetView() {
        _view.reset();
    }

    protected BrowseComponent getComponent() {
        return _view;
    }

}
