/*
 * Lists the children of the selected folder, or the siblings of a selected item, as a multi-select
 * table whose columns are derived from that folder. selectionChangedInternal keeps the listed
 * folder's identifier in _rootId, and a change of folder resets the view and clears all marks.
 * prepareForRendering recomputes the columns before the superclass prepares the rows, then picks
 * which empty message to show. Clicking a name selects that node both locally and in the browse
 * manager, then refreshes the page.
 */
package com.belbelio.cm.htmlgui.browse.browser;

import com.belbelio.cm.htmlgui.browse.BrowseManager;
import com.belbelio.cm.htmlgui.browse.Browser;
import com.belbelio.cm.htmlgui.browse.Navigator;
import com.belbelio.cm.htmlgui.browse.node.Node;
import com.belbelio.cm.htmlgui.browse.node.NodeId;
import com.belbelio.cm.htmlgui.browse.preference.BrowserState;
import com.belbelio.libs.i18n.LocalizedMessage;
import com.belbelio.libs.i18n.LocalizedString;
import com.belbelio.libs.oif.OifException;
import com.belbelio.libs.oif.cm.CMObjectManager;
import com.belbelio.libs.page.PageException;
import com.belbelio.libs.page.RequestContext;

import java.io.IOException;
import java.util.List;

public class ListBrowser extends AbstractListView implements Browser {

    public static final LocalizedString LABEL = new LocalizedMessage("browser_listbrowser",
        "com.belbelio.cm.htmlgui.browse.localizer"); //$NON-NLS-1$

    private static final LocalizedString NO_ENTRIES = new LocalizedMessage(
            "listbrowser_no_entries", "com.belbelio.cm.htmlgui.browse.localizer"); //$NON-NLS-1$

    private static final LocalizedString NO_ENTRIES_VISIBLE = new LocalizedMessage(
            "listbrowser_all_entries_hidden", "com.belbelio.cm.htmlgui.browse.localizer"); //$NON-NLS-1$

    /**
     * Identifier of the folder whose children are listed. It is null until the first non-null
     * selection arrives.
     */
    private NodeId _rootId;


    public ListBrowser(BrowseManager myManager, Navigator.Mode mode) {
        super("lb", myManager, mode, true, false, true); //$NON-NLS-1$
    }


    public void fixBrowserState(BrowserState state) {
    }

    public boolean hasMultiSelection() {
        return true;
    }

    protected void handleButton(RequestContext context, NodeId nodeId, String action)
            throws IOException, PageException {
        BrowseManager bm = (BrowseManager) _manager;
        Node node = getNodeSet().searchNode(nodeId);

        // Only the "i" action is handled; any other action does nothing, not even a refresh.
        if ("i".equals(action)) { //$NON-NLS-1$
            // clicked on the name of a node
            if (node != null) {
                // If no node matches the identifier, the selection is left alone but the page is
                // still refreshed.
                bm.getBrowsePage().markAsTargetPage(context);
                selectionChanged(node);
                bm.setPrimarySelection(this, node, false);
            }

            bm.refreshPage(context);
        }
    }

    protected void resetFields() {
        // The columns follow the folder stored in _rootId, which is looked up afresh in the
        // current node set.
        resetFields(getNodeSet().searchNode(_rootId));
    }

    private void resetFields(Node root) {
        setFields(getChildFields(root));
    }

    private void rootChanged(Node root) {
        // The first root, while _rootId is still null, also counts as a change, so the view is
        // reset and marks are cleared on first use. Selecting another item in the same folder
        // keeps the marks.
        boolean changed = _rootId == null || !root.getIdentifier().equals(_rootId);
        if (changed) {
            _rootId = root.getIdentifier();
            reset();
            getNodeSet().getSelectionManager().unmarkAll();
        }
    }

    private List getChildFields(Node node) {
        return determineFields(node);
    }


    public void makeChildrenVisible(Node node) {
    }


    public LocalizedString getLabel() {
        return LABEL;
    }

    public void selectionChangedInternal(Node selection, boolean followNode) {
        // A null selection leaves the current root and marks in place.
        if (selection != null) {
            Node newRoot = selection.isFolder() ? selection : selection.getParent();
            rootChanged(newRoot);
        }
    }

    public boolean hasInspector() {
        return false;
    }

    public boolean isVisible() {
        // Shown only while this is the manager's active browser and it may become active.
        return mayBecomeActive() && ((BrowseManager) _manager).getActiveBrowser() == this;
    }

    public void prepareForRendering(RequestContext context, Node selection) throws PageException,
            IOException {
        // Columns are derived from the root folder whose children are listed, and are set before
        // the superclass prepares rendering.
        resetFields(selection != null && !selection.isFolder() ? selection.getParent() : selection);

        super.prepareForRendering(context, selection);
        // The empty message is chosen after the superclass has prepared the rows, so it can tell a
        // folder with hidden children from one with no children at all.
        setEmptyMessage(hasFilteredOutChildren() ? NO_ENTRIES_VISIBLE : NO_ENTRIES);
    }

    public boolean hasElementWithFocus() {
        return true;
    }

    public String getPreferredFallbackBrowserName() {
        return null;
    }

    protected void fetchMissingHandles(List objHandles, CMObjectManager objectManager)
            throws OifException {
        // Uses the object manager's batch fetch for the handles passed in.
        objectManager.fetchMissingObjects(objHandles, true, true);
    }

}
