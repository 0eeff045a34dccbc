/*
 * Lets the user pick one content object from a tree rooted at the Rootpub and hands the choice
 * back to the calling page. enteredSelectPage preselects the node for the given initial id and
 * remembers its handle. The OK button returns the current selection when the node filter accepts
 * it and otherwise flags an error, while Cancel returns the handle remembered on entry.
 */
package com.belbelio.cm.htmlgui.browse.object;

import com.belbelio.cm.htmlgui.browse.BrowseManager;
import com.belbelio.cm.htmlgui.browse.BrowseUtil;
import com.belbelio.cm.htmlgui.browse.component.select.SelectPage;
import com.belbelio.cm.htmlgui.browse.node.Node;
import com.belbelio.cm.htmlgui.browse.node.NodeSet;
import com.belbelio.libs.htmlgui.SessionData;
import com.belbelio.libs.i18n.LocalizedMessage;
import com.belbelio.libs.i18n.LocalizedString;
import com.belbelio.libs.oif.OifException;
import com.belbelio.libs.oif.cm.CMObjectHandle;
import com.belbelio.libs.oif.cm.NoReadPermissionException;
import com.belbelio.libs.oif.cm.ObjectDoesNotExistException;
import com.belbelio.libs.page.PageException;
import com.belbelio.libs.page.RequestContext;
import com.belbelio.libs.page.SubmitButtonEvent;

import java.io.IOException;

public class ObjectSelectPage extends SelectPage {

    /**
     * The handle returned on cancel: the initial object's handle when the filter accepts that
     * node, and null otherwise.
     */
    private CMObjectHandle _initialValue;

    public ObjectSelectPage(String name) {
        super(name);
    }

    protected void okButtonPressed(SubmitButtonEvent event) throws IOException, PageException {
        Node node = getBrowseManager().getPrimarySelection();
        if (getNodeFilter().isAcceptable(node, getBrowseManager().getViewConfig())) {
            // A null selection is passed on as a null value when the filter accepts it. Any other
            // selection is cast to ObjectNode.
            CMObjectHandle val = (node == null) ? null : ((ObjectNode)node).getObjectHandle();
            leave(event.getContext(), val, true);
        } else {
            // Stays on the page and shows the error instead of returning a value the filter
            // rejects.
            setShowError(true);
        }
    }

    protected void cancelButtonPressed(SubmitButtonEvent event) throws IOException, PageException {
        // Leaves with the value remembered on entry and false, where OK passes the chosen value
        // and true.
        leave(event.getContext(), _initialValue, false);
    }

    /**
     * Returns a Rootpub as tree root.
     */
    protected Node createTreeRoot(NodeSet set) throws OifException, IOException {
        return new Rootpub(SessionData.getInstance().getUserInfo().getObjectManager());
    }

    /**
     * Sets the initially selected node from the initial object id of the data.
     * @param dataO an ObjectSelectPage.Data
     */
    protected void enteredSelectPage(RequestContext context, SelectPage.Data dataO)
        throws IOException, PageException {

        try {
            BrowseManager navigator = getBrowseManager();
            Data data = (Data)dataO;
            ObjectNode node = null;
            String id = data.getInitialObjectId();
            if (id != null) {
                try {
                    // An id the user may not read, or one that no longer exists, is treated like
                    // no id.
                    node = navigator.getRootpub().fetchById(id);
                } catch (NoReadPermissionException e) {
                    node = null;
                } catch (ObjectDoesNotExistException e) {
                    node = null;
                }
            }
            // A node the filter does not let the user select is dropped, so the tree root gets the
            // selection instead.
            if ((node != null) && !getNodeFilter().isSelectable(node, navigator.getViewConfig())) {
                 node = null;
            }
            if (node == null) {
                _initialValue = null;
                navigator.setPrimarySelection(this, navigator.getTree(), false);
            } else {
                navigator.setPrimarySelection(this, node, false);
                // A node can be selectable without being acceptable; it is then highlighted, but
                // cancel returns null. Example: a readable, selectable but unacceptable initial
                // object puts the selection on that node and leaves _initialValue null.
                if (getNodeFilter().isAcceptable(node, navigator.getViewConfig())) {
                    _initialValue = node.getObjectHandle();
                } else {
                    _initialValue = null;
                }
            }
            // Clears any error left over from an earlier rejected OK.
            setShowError(false);
        } catch (OifException oe) { throw BrowseUtil.createPageException(context, oe); }
    }

    protected LocalizedString getPageTitle() {
        return new LocalizedMessage("object_select_title", "com.belbelio.cm.htmlgui.browse.localizer");
    }

    public static class Data extends SelectPage.Data {

        private String _initialObjectId;

        public Data(
            LocalizedString title,
            String id,
            ObjectNodeFilter filter,
            String callingPage) {
            super(title, filter, callingPage);
            _initialObjectId = id;
        }

        public String getInitialObjectId() {
            return _initialObjectId;
        }
    }
}
