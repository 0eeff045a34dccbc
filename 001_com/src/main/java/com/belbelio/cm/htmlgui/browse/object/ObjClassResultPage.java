/*
 * Shows the object classes handed to it in InputData as a completion result list with clipped
 * title and name columns. Each handle is wrapped in an ObjClassNode for display, and picking a
 * node stores its handle in the inherited `_selectedHandle`.
 */
package com.belbelio.cm.htmlgui.browse.object;

import com.belbelio.cm.htmlgui.browse.GuiSubpage;
import com.belbelio.cm.htmlgui.browse.ViewManager;
import com.belbelio.cm.htmlgui.browse.browser.AbstractListView;
import com.belbelio.cm.htmlgui.browse.browser.ColumnSpecification;
import com.belbelio.cm.htmlgui.browse.browser.ListViewPage;
import com.belbelio.cm.htmlgui.browse.node.Node;
import com.belbelio.cm.htmlgui.browse.node.ObjClassNode;
import com.belbelio.cm.htmlgui.browse.search.CompletionResultPage;
import com.belbelio.libs.i18n.LocalizedMessage;
import com.belbelio.libs.i18n.LocalizedString;
import com.belbelio.libs.oif.cm.CMObjClassHandle;
import com.belbelio.libs.page.RequestContext;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ObjClassResultPage extends CompletionResultPage {

    private static final LocalizedString TITLE =
        new LocalizedMessage("objclass_result_page_title", "com.belbelio.cm.htmlgui.browse.localizer");

    private static final LocalizedString SUBTITLE =
        new LocalizedMessage("objclass_result_page_subtitle", "com.belbelio.cm.htmlgui.browse.localizer");

    public ObjClassResultPage(final String name) {
        super(name);
        setTitle(TITLE);
        setSubtitle(SUBTITLE);
    }

    protected void prepareListView(ListViewPage framePage, ViewManager manager) {
        super.prepareListView(framePage, manager);
        // Every row shows the same two columns, whatever node it holds.
        framePage.setFieldDeterminer(new AbstractListView.FieldDeterminer() {
            public List determineFields(Node node) {
                List fields = new ArrayList();
                fields.add(ColumnSpecification.TITLE_CLIPPED);
                fields.add(ColumnSpecification.NAME);
                return fields;
            }
        });
    }

    protected List computeBasicHandles(RequestContext context) {
        return ((InputData) getInputData()).getObjClassHandles();
    }

    protected Object getNodeForHandle(Object handle) {
        return new ObjClassNode((CMObjClassHandle) handle);
    }

    protected void setSelection(Object node) {
        _selectedHandle = ((ObjClassNode) node).getObjClassHandle();
    }

    /**
     * Input for the result page: the view manager and the candidate handles, with an empty list
     * passed to the base class in place of a node.
     */
    public static class InputData extends GuiSubpage.BasicInputData {
        private List _objClassHandles; // of CMObjClassHandle

        public InputData(
            final ViewManager manager, List objClassHandles) {
            super(manager, Collections.EMPTY_LIST, false, null);
            _objClassHandles = objClassHandles;
        }

        public List getObjClassHandles() {
            return _objClassHandles;
        }
    }
}
