/*
 * Lists the archived versions of one content object and, when allowed, lets the user restore one
 * of them. On entry, the page stores the affected node and fetchData loads the object and its
 * versions; fetchNodes then wraps each version in a node for the list. Selecting an entry
 * remembers it and opens a question page with this page as listener. A confirmed answer makes the
 * object's handle edit from that version's content id and then continues as if OK had been
 * pressed. Selection mode and the restore subtitle are offered only if the object allows editing
 * and is not already edited or committed.
 */
package com.belbelio.cm.htmlgui.browse.object;

import com.belbelio.cm.htmlgui.browse.BrowseUtil;
import com.belbelio.cm.htmlgui.browse.GuiSubpage;
import com.belbelio.cm.htmlgui.browse.Navigator;
import com.belbelio.cm.htmlgui.browse.QuestionPage;
import com.belbelio.cm.htmlgui.browse.browser.ColumnSpecification;
import com.belbelio.cm.htmlgui.browse.browser.ViewConfig;
import com.belbelio.cm.htmlgui.browse.node.Node;
import com.belbelio.cm.htmlgui.browse.node.NodeSet;
import com.belbelio.libs.htmlgui.SessionData;
import com.belbelio.libs.i18n.LocalizedMessage;
import com.belbelio.libs.i18n.LocalizedString;
import com.belbelio.libs.oif.OifException;
import com.belbelio.libs.oif.cm.CMContentVersionsEntry;
import com.belbelio.libs.oif.cm.CMObject;
import com.belbelio.libs.oif.cm.CMObjectManager;
import com.belbelio.libs.oif.cm.CMObjectType;
import com.belbelio.libs.page.PageException;
import com.belbelio.libs.page.PageReturnEvent;
import com.belbelio.libs.page.RequestContext;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * Presents archived versions of CM Objects.
 * Provides recovery of stored revisions.
 */
public class ContentVersionsViewPage extends ObjectListViewPage implements
        QuestionPage.AnswerListener {
    private static final LocalizedString SUBTITLE_RESTORE =
        new LocalizedMessage("subtitle_revert_content",
                "com.belbelio.cm.htmlgui.browse.localizer");

    /**
     * Set by fetchData. getMode, prepareForRendering and restoreContent all dereference it, so
     * entered must run fetchData first.
     */
    private CMObject _currentObject;
    private List _contentVersions;
    private ObjectNode _node;
    /**
     * Set just before the question opens and read back in questionAnswered.
     */
    private VersionEntryNode _selection;

    public ContentVersionsViewPage(String name) {
        super(name, false);
        setTitle(new LocalizedMessage("content_versions_view_page_title",
                "com.belbelio.cm.htmlgui.browse.localizer"));
    }

    /**
     * The cast relies on the list holding only VersionEntryNode instances, which is all that
     * fetchNodes produces.
     */
    @Override
    public void handleSelection(
            RequestContext context,
            Node selection) throws IOException, PageException {

        ViewConfig viewConfig = ViewConfig.getViewConfig(this);
        VersionEntryNode node = (VersionEntryNode) selection;
        LocalizedString title = node.getLabel(true, viewConfig);
        // The entry's label and its last-modified column value, as text, fill the arguments of the
        // restore question.
        String date = node.getPropertyValue(ColumnSpecification.LAST_MODIFIED,
                context.getPreferredLocales(), viewConfig).toString();

        LocalizedString q = new LocalizedMessage("restore_question_title",
                "com.belbelio.cm.htmlgui.browse.localizer");

        LocalizedString question = new LocalizedMessage("restore_question",
                                "com.belbelio.cm.htmlgui.browse.localizer",
                           true, new Object[] {title, date});
        _selection = node;
        // The question receives the object node, not the selected version, as its affected node.
        // This page gets the answer through questionAnswered.
        QuestionPage.enter(context, q, null, question,
                           Collections.singletonList(_node),
                           this, this);
    }

    public void questionAnswered(PageReturnEvent event, boolean confirmed)
            throws IOException, PageException {
        // A declined answer does nothing and leaves the page as it is.
        if (confirmed) {
            restoreContent(event.getContext(),
                           _selection.getContentVersion().getContentId());
            handleOkButton(event.getContext());
        }
    }

    @Override
    protected void initForm() throws OifException, PageException {
        super.initForm();
        // After the base form is set up, the list view is refined to sort on the last-modified
        // column.
        getListView().refineSortOrder(ColumnSpecification.LAST_MODIFIED,
                                      false);
    }

    @Override
    protected void entered(RequestContext context,
            GuiSubpage.BasicInputData dataObject)
        throws IOException, PageException {
        // Only the first affected node is used. Data is loaded before super.entered so that
        // _currentObject and _contentVersions are already set when the base class continues.
        _node = (ObjectNode) dataObject.getAffectedNodes().get(0);
        fetchData(context);

        super.entered(context, dataObject);
    }

    @Override
    protected Navigator.Mode getMode() {
        return isArchiveRestoreAllowed()
                ? Navigator.Mode.SINGLESELECT : Navigator.Mode.VIEW;
    }

    @Override
    protected List fetchNodes(
        RequestContext context, NodeSet nodeSet) {
        // Every entry node gets the type of the object node being viewed.
        CMObjectType type = _node.getType();
        List nodes = new ArrayList();
        // If no versions were loaded, the result is an empty list.
        if (_contentVersions != null) {
            Iterator i = _contentVersions.iterator();
            while (i.hasNext()) {
                CMContentVersionsEntry entry = (CMContentVersionsEntry) i.next();
                nodes.add(new VersionEntryNode(entry, type));
            }
        }
        return nodes;
    }

    private void restoreContent(RequestContext context, String contentId)
        throws PageException {
        try {
            // Failures surface as a PageException for the page.
            _currentObject.getHandle().edit(contentId, null);
        } catch (OifException e) {
            throw BrowseUtil.createPageException(context, e);
        }
    }

    protected void prepareForRendering(RequestContext context)
        throws IOException, PageException {
        super.prepareForRendering(context);
        setSubtitle(isArchiveRestoreAllowed() ? SUBTITLE_RESTORE : null);
    }

    // Restoring is allowed only if the object may be edited
    // and is not already edited or committed.
    private boolean isArchiveRestoreAllowed() {
        return _currentObject.isEditingAllowed()
                && !_currentObject.isEditedOrCommitted();
    }

    private void fetchData(RequestContext context) throws PageException {
        try {
            _currentObject =
                    _node.getObjectHandle().fetchObject(
                            true
                        );
            CMObjectManager objectManager =
                SessionData.getInstance().getUserInfo().getObjectManager();
            _contentVersions =
                objectManager.fetchContentVersions(_currentObject, true);
            CMContentVersionsEntry.CMContentVersionsEntryComparator
                versionsComparator =
                    new CMContentVersionsEntry.CMContentVersionsEntryComparator(0);
            // Reversing after the sort flips the comparator's order. The list view's own
            // last-modified sort is applied separately in initForm.
            Collections.sort(_contentVersions, versionsComparator);
            Collections.reverse(_contentVersions);
        } catch (OifException e) {
            throw BrowseUtil.createPageException(context, e);
        }
    }

 }
