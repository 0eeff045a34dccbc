/*
 * Provides the subpage for editing the links of a LinkListField. initForm fills a working list
 * `_links` from the field's value and builds the link field, the list view shown inside an iframe
 * box, and the buttons. Apply is always created, while add, remove and reorder are created only
 * for extensible fields. Picking a list entry loads it into the link field; apply, add, remove and
 * a return from the reorder page all go through changeValue, which rebuilds the list and then
 * calls updateView to regenerate the nodes. updateAndLeave hands the working list back as
 * OutputData.
 */
package com.belbelio.cm.htmlgui.browse.object;

import com.belbelio.cm.htmlgui.browse.GuiPages;
import com.belbelio.cm.htmlgui.browse.GuiSubpage;
import com.belbelio.cm.htmlgui.browse.Html;
import com.belbelio.cm.htmlgui.browse.Navigator;
import com.belbelio.cm.htmlgui.browse.ViewManager;
import com.belbelio.cm.htmlgui.browse.browser.ListView;
import com.belbelio.cm.htmlgui.browse.browser.SingleSelectView;
import com.belbelio.cm.htmlgui.browse.browser.ViewConfig;
import com.belbelio.cm.htmlgui.browse.component.IframeBox;
import com.belbelio.cm.htmlgui.browse.component.LinkField;
import com.belbelio.cm.htmlgui.browse.component.LinkListField;
import com.belbelio.cm.htmlgui.browse.node.ContentLinkNode;
import com.belbelio.cm.htmlgui.browse.node.Node;
import com.belbelio.cm.htmlgui.browse.node.NodeList;
import com.belbelio.libs.i18n.LocalizedMessage;
import com.belbelio.libs.i18n.LocalizedString;
import com.belbelio.libs.oif.OifException;
import com.belbelio.libs.oif.cm.CMModifableLinkData;
import com.belbelio.libs.page.HtmlWriter;
import com.belbelio.libs.page.InvalidRequestException;
import com.belbelio.libs.page.OutOfSequenceException;
import com.belbelio.libs.page.PageReturnEvent;
import com.belbelio.libs.page.PageReturnListener;
import com.belbelio.libs.page.PageException;
import com.belbelio.libs.page.RequestContext;
import com.belbelio.libs.page.Subpage;
import com.belbelio.libs.page.SubmitButton;
import com.belbelio.libs.page.SubmitButtonEvent;
import com.belbelio.libs.page.SubmitButtonListener;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class LinkListPage
    extends ObjectNodeSubpage
    implements SubmitButtonListener, SingleSelectView.SelectionHandler, PageReturnListener {

    public static final LocalizedString TITLE_APPLY_LINK =
        new LocalizedMessage("link_apply", "com.belbelio.cm.htmlgui.browse.localizer");
    private static final LocalizedString LINKLIST_EMPTY =
        new LocalizedMessage("link_list_empty", "com.belbelio.cm.htmlgui.browse.localizer");
    private static final LocalizedString ADD_LINK_TITLE =
        new LocalizedMessage("link_add", "com.belbelio.cm.htmlgui.browse.localizer");
    private static final LocalizedString DELETE_LINK_TITLE =
        new LocalizedMessage("link_delete", "com.belbelio.cm.htmlgui.browse.localizer");
    private static final LocalizedString REORDER_LINKS_TITLE =
        new LocalizedMessage("link_reorder", "com.belbelio.cm.htmlgui.browse.localizer");

    // Submit-Buttons

    private SubmitButton _addButton = null;
    private SubmitButton _applyButton = null;
    private SubmitButton _removeButton = null;
    private SubmitButton _reorderButton = null;
    /**
     * Working list of CMModifableLinkData entries; changeValue swaps in a new list after every
     * edit, so no caller should hold on to an older reference.
     */
    private List _links;
    /**
     * The entry of `_links` that the link field is editing, or null when the field holds a link to
     * be added; it is compared by identity, so it must be an element of the current `_links`.
     */
    private CMModifableLinkData _selectedLink;

    private ListView _listView;

    private LinkField _linkField;

    private IframeBox _iframeBox;

    public LinkListPage(final String name) {
        super(name, true, false, OK_BUTTON | CANCEL_BUTTON);
    }

    /**
     * Called by the single-select list view; nodes other than ContentLinkNode are ignored.
     */
    public void handleSelection(RequestContext context, Node selection) {
        if ((selection instanceof ContentLinkNode)) {
            ContentLinkNode linkNode = (ContentLinkNode) selection;
            updateLinkField(linkNode);
        }
    }

    /**
     * Handles the OK button by applying whatever is pending in the link field: with no selection
     * and an add button it is appended as a new link, and with a selection it replaces that entry.
     * For a non-extensible list with nothing selected, nothing happens.
     */
    protected final void accept(RequestContext context) throws IOException, PageException {
        if (_selectedLink == null && _addButton != null) {
            doAdd();
        } else if (_selectedLink != null) {
            doApply();
        }
    }

    public void buttonPressed(SubmitButtonEvent event) throws IOException, PageException {
        if (_addButton != null && event.getButtonName().equals(_addButton.getName())) {
            doAdd();
        } else if (_removeButton != null && event.getButtonName().equals(_removeButton.getName())) {
            // The nodes checked in the list view; dispatch has already loaded them from the
            // request.
            Set selection = _listView.getNodeSet().getSelection();
            for (Iterator i = selection.iterator(); i.hasNext();) {
                ContentLinkNode node = (ContentLinkNode) i.next();
                CMModifableLinkData linkData = node.getLinkData();
                // Links not yet stored are simply dropped from the working list; stored ones stay
                // in it and have delete() called on them.
                if (!linkData.isNew()) {
                    linkData.delete();
                } else {
                    _links.remove(linkData);
                }
            }
            // Rebuilds the list from the modified entries so the view reflects the removal.
            changeValue(_links);
        } else if (_reorderButton != null && event.getButtonName().equals(_reorderButton.getName())) {
            // Opens the reorder page with the current list; this page is passed as the return
            // listener, so returning receives its result.
            Subpage.enter(event.getContext(), GuiPages.LINK_LIST_REORDER_PAGE, new LinkListReorderPage.InputData(
                getAffectedNode(), _links, getField().getLabel()), this, event.getContext().getPage(), null);
        } else if (event.getButtonName().equals(_applyButton.getName())) {
            doApply();
        }
    }

    /**
     * Takes the links in the order the reorder page returns.
     */
    public void returning(PageReturnEvent event) {
        // Any result that is not OutputData leaves the list unchanged.
        if (event.getResult() instanceof OutputData) {
            changeValue(((OutputData) event.getResult()).getLinks());
        }
    }

    /**
     * Tells whether links can be removed from the list, so that the list view selects several.
     */
    public boolean listIsModifiable() {
        return _removeButton != null;
    }

    /**
     * Tells whether the list view sorts the links; a list that can be reordered shows its order.
     */
    public boolean listViewIsSortable() {
        return _reorderButton == null;
    }

    /**
     * Renders two table rows followed by the base page's bottom row. The first row holds the link
     * field with its add and apply buttons, and the second, full-height row holds the iframe
     * containing the link list.
     */
    public void renderMainPart(RequestContext context, HtmlWriter out)
        throws IOException, PageException {
        List locales = context.getPreferredLocales();
        out.write("<tr><td");
        Html.renderParam(out, "class", "margin-lr");
        out.write(">");
        out.write("<div class='outset' style='margin-bottom:0.8em;padding:0.8em'>");
        _linkField.render(context, out);
        out.write("<div class='panelButtonArea'>");
        if (_addButton != null) {
            Html.renderButton(context, out, _addButton, ADD_LINK_TITLE.get(locales), "npsAddSelectionFromButton");
        }
        Html.renderButton(context, out, _applyButton, TITLE_APPLY_LINK.get(locales), "npsAddSelectionFromButton");
        out.write("</div>");
        out.write("</div>");
        out.write("</td></tr>");

        out.write("<tr style='height:100%'><td");
        Html.renderParam(out, "class", "spez");
        out.write(">");
        // The list view writes into the iframe box's own writer, which is flushed before the box
        // itself is rendered into the page.
        HtmlWriter listOut = _iframeBox.openHtmlWriter(context);
        _listView.setRenderIconColumn(Boolean.TRUE);
        _listView.render(context, listOut);
        listOut.flush();
        _iframeBox.render(context, out);
        out.write("</td></tr>");

        renderBottomRow(context, out);
    }

    public synchronized void dispatch(
        String action,
        RequestContext context)
        throws InvalidRequestException, IOException, OutOfSequenceException, PageException {
        // Loads the selection from the request into the node set before the base dispatch runs, so
        // button handlers such as remove see the current checkboxes.
        _listView.getNodeSet().getSelectionManager().update(context);
        super.dispatch(action, context);
    }

    protected boolean influencesMirrors(GuiSubpage.BasicInputData data) {
        return true;
    }

    /**
     * Remove and reorder are created together in initForm, so checking one of them covers both.
     */
    protected void renderBottomArea(RequestContext context, HtmlWriter out) throws IOException {
        if (_removeButton != null) {
            out.write("<div class='dialognfo'>");
            Html.renderButton(
                context,
                out,
                _removeButton,
                DELETE_LINK_TITLE.get(context.getPreferredLocales()),
                "npsAddSelectionFromButton");
            Html.renderButton(context, out, _reorderButton,
                REORDER_LINKS_TITLE.get(context.getPreferredLocales()), "npsAddSelectionFromButton");
            out.write("</div>");
        }
    }

    protected void prepareForRendering(RequestContext context) throws IOException, PageException {
        super.prepareForRendering(context);

        setTitle(
            new LocalizedMessage(
                "linklist_edit_title",
                "com.belbelio.cm.htmlgui.browse.localizer",
                new LocalizedString[] { getField().getLabel()}));

        _listView.prepareForRendering(context, null);

        // Apply is possible only while an entry is selected. The link field is editable when links
        // can be added or one is selected, and it is required only while editing a selection.
        boolean enabled = _selectedLink != null;
        _applyButton.setEnabled(enabled);
        _linkField.setEnabled(_addButton != null || enabled);
        _linkField.setRequired(enabled);

        _iframeBox.prepareForRendering(context);
    }

    @SuppressWarnings("unchecked")
    protected void initForm() throws OifException, PageException {
        super.initForm();

        getField().validateInput(); // pre-load field value

        // The working list is built by passing each entry of the field's value through
        // CMModifableLinkData.copy.
        List<CMModifableLinkData> value = (List<CMModifableLinkData>) getField().getFieldValue();
        _links = new ArrayList<CMModifableLinkData>(value.size());
        for (Iterator<CMModifableLinkData> i = value.iterator(); i.hasNext();) {
            _links.add(CMModifableLinkData.copy(i.next()));
        }

        _applyButton = new SubmitButton("ap");
        _applyButton.addSubmitButtonListener(this);
        getForm().add(_applyButton);

        // Only extensible fields can gain, lose or reorder links; otherwise existing entries can
        // only be edited through apply.
        if (getField().isExtensible()) {
            _addButton = new SubmitButton("al");
            _addButton.addSubmitButtonListener(this);
            getForm().add(_addButton);

            _removeButton = new SubmitButton("rl");
            _removeButton.addSubmitButtonListener(this);
            getForm().add(_removeButton);

            _reorderButton = new SubmitButton("ol");
            _reorderButton.addSubmitButtonListener(this);
            getForm().add(_reorderButton);
        } else {
            _removeButton = null;
            _addButton = null;
        }

        // Falls back to a DummyViewManager when no view manager is configured for this page.
        ViewManager viewManager = ViewConfig.getViewManager(this);
        if (viewManager == null) {
            viewManager = new ObjectListViewPage.DummyViewManager();
        }

        _listView = new LinkListView(this);
        _listView.setEmptyMessage(LINKLIST_EMPTY);

        // Sorts the list by the link URI.
        _listView.refineSortOrder(ContentLinkNode.URI, true);
        // The list lives inside the iframe box, so a redisplay targets the parent window.
        _listView.setRedisplayWindow("_parent");

        add(_listView);

        _iframeBox = new IframeBox("nps_browser_frame");
        // The list view's onload script runs when the iframe loads.
        _iframeBox.setOnloadScript(_listView.getOnLoadScript());

        // The link field selects a destination, and the LinkListField decides whether external
        // links are allowed.
        setLinkField(
            new LinkField(
                "link",
                getField().getObjectManager(),
                null,
                LinkField.SELECT_DESTINATION,
                getField().allowsExternalLinks()));
        _linkField.setRenderCompact(true);
        getForm().add(_linkField);

        // Relies on `_linkField` having been set just above, because clearSelection uses it.
        clearSelection();
        updateView();
    }

    protected final void setLinkField(LinkField field) {
        _linkField = field;
    }

    protected void updateAndLeave(RequestContext context) throws IOException, PageException {
        // Returns the working list, not the field's original value, to the opener.
        leave(context, new OutputData(_links), true);
    }

    /**
     * Replaces the list view's nodes with one ContentLinkNode per working entry, named by position
     * ("0", "1", ...). A non-extensible list keeps the node of `_selectedLink` selected. An
     * extensible list always clears the selection, so after an add the link field is empty again.
     */
    private void updateView() {
        NodeList nodeList = (NodeList) _listView.getNodeSet();
        List nodes = new ArrayList(_links.size());
        ContentLinkNode selection = null;
        int name = 0;
        for (Iterator i = _links.iterator(); i.hasNext();) {
            CMModifableLinkData linkData = (CMModifableLinkData) i.next();
            ContentLinkNode node = new ContentLinkNode(String.valueOf(name++), linkData);
            nodes.add(node);
            // Identity check; changeValue moves `_selectedLink` to the new entry, so it still
            // matches here.
            if (_selectedLink == linkData) {
                selection = node;
            }
        }
        nodeList.setNodes(nodes);
        _listView.reset();
        if (_addButton == null && selection != null) {
            _listView.selectionChanged(selection);
        } else {
            clearSelection();
        }
    }

    /**
     * Returns the page to its "nothing selected" state: the link field is emptied and no longer
     * required.
     */
    protected void clearSelection() {
        _selectedLink = null;
        _linkField.setRequired(false);
        _linkField.clear();
    }

    /**
     * `_selectedLink` keeps the list entry itself so doApplyValue can find its position, while the
     * field receives the result of CMModifableLinkData.copy.
     */
    private void updateLinkField(ContentLinkNode selection) {
        CMModifableLinkData linkData = selection.getLinkData();
        _selectedLink = linkData;
        _linkField.setFieldValue(CMModifableLinkData.copy(linkData));
    }

    private LinkListField getField() {
        return ((InputData) getInputData()).getField();
    }

    /**
     * Replaces `_links` with CMModifableLinkData.copy of each entry of value, in the same order,
     * and moves the selection along. For example, value [A, B] with B selected yields [A', B']
     * with B' selected. The view is then rebuilt.
     */
    private void changeValue(List value) {
        List links = new ArrayList(value.size());
        for (Iterator i = value.iterator(); i.hasNext();) {
            CMModifableLinkData old = (CMModifableLinkData) i.next();
            CMModifableLinkData copy = CMModifableLinkData.copy(old);
            links.add(copy);
            if (_selectedLink == old) {
                _selectedLink = copy;
            }
        }
        _links = links;
        updateView();
    }

    /**
     * Making the field required means an empty field fails validation and nothing is applied; on
     * success the selection is cleared afterwards.
     */
    protected void doApply() {
        _linkField.setRequired(true);
        if (_linkField.validateInput()) {
            doApplyValue();
            clearSelection();
        }
    }

    /**
     * Puts the field's value at the position of the selected entry, found by indexOf. For example,
     * with C selected in [A, B, C], the list becomes [A, B, X].
     */
    protected void doApplyValue() {
        CMModifableLinkData linkData = (CMModifableLinkData) _linkField.getFieldValue();
        _links.set(_links.indexOf(_selectedLink), linkData);
        _selectedLink = linkData;
        changeValue(_links);
    }

    /**
     * Builds a new entry with CMModifableLinkData.create from the field value, appends it, and
     * selects it before the list is rebuilt.
     */
    private void doAdd() {
        _linkField.setRequired(true);
        if (_linkField.validateInput()) {
            CMModifableLinkData data = (CMModifableLinkData) _linkField.getFieldValue();
            _selectedLink = CMModifableLinkData.create(data);
            _links.add(_selectedLink);
            changeValue(_links);
        }
    }

    /**
     * Input for this page: the object node and the LinkListField to edit, with a null view manager
     * passed to the base class.
     */
    public static class InputData extends GuiSubpage.BasicInputData {

        private final LinkListField _parent;

        public InputData(ObjectNode node, LinkListField parent, Collection errors) {
            super(null, node, false, errors);
            _parent = parent;
        }

        public final LinkListField getField() {
            return _parent;
        }
    }

    /**
     * Result carrying the link list; both updateAndLeave and the reorder page's return use it.
     */
    public static class OutputData {

        private List _links;

        public OutputData(List links) {
            _links = links;
        }

        public final List getLinks() {
            return _links;
        }
    }
}
