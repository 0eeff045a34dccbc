/*
 * A list view for general form pages. It shows every node, because its filter lets everything
 * through, and derives its columns from a sample node. It remembers only the identifier of the
 * primary selection and highlights that node when the mode asks for highlighting. As a form
 * component, it passes each request update to the node set's selection manager and performs no
 * validation.
 */
package com.belbelio.cm.htmlgui.browse.browser;

import com.belbelio.cm.htmlgui.browse.Navigator;
import com.belbelio.cm.htmlgui.browse.ViewManager;
import com.belbelio.cm.htmlgui.browse.node.Node;
import com.belbelio.cm.htmlgui.browse.node.NodeId;
import com.belbelio.cm.htmlgui.browse.nodefilter.AllowEverythingFilter;
import com.belbelio.libs.page.FormComponent;
import com.belbelio.libs.page.PageException;
import com.belbelio.libs.page.RequestContext;

import java.io.IOException;
import java.util.Collection;

public class ListView extends AbstractListView implements FormComponent {

    /**
     * Identifier of the last primary selection, null until selectionChangedInternal runs.
     */
    private NodeId _selectionId;


    public ListView(String name, ViewManager myManager, Navigator.Mode mode, boolean autoFetchObjects,
            boolean renderPretty, boolean getNodesFromManager) {

        super(name, myManager, mode, autoFetchObjects, renderPretty, getNodesFromManager);
        setNodeFilter(new AllowEverythingFilter());
        _selectionId = null;
    }


    protected void resetFields() {
        Collection c = getNodeSet().getNodes();
        // The first node of the set serves as the sample for the column layout; an empty set
        // passes null.
        Node sample = c.isEmpty() ? null : (Node) c.iterator().next();
        setFields(determineFields(sample));
    }

    public void selectionChangedInternal(Node selection, boolean followNode) {
        // Expects a non-null selection, since it is dereferenced directly.
        _selectionId = selection.getIdentifier();
    }

    public boolean isVisible() {
        return mayBecomeActive();
    }

    protected boolean isSelected(Node node) {
        // No node is highlighted before a selection exists or when the mode turns highlighting
        // off.
        if (_selectionId == null || !getMode().getHighlightPrimarySelection()) {
            return false;
        }
        return node.getIdentifier().equals(_selectionId);
    }

    /**
     * Clicks are ignored here; subclasses such as SingleSelectView handle them.
     */
    protected void handleButton(RequestContext context, NodeId nodeId, String action)
            throws IOException, PageException {
    }

    public void dispatchSubmitButtons(RequestContext context) {
    }

    public String getFullyQualifiedName(RequestContext context) {
        return context.getPage().getFullyQualifiedName(this);
    }

    public void update(RequestContext context) {
        getNodeSet().getSelectionManager().update(context);
    }

    public boolean validateInput() {
        return true;
    }
}
