/*
 * Pastes the session clipboard's nodes under a context object, leaving the actual copy or move of
 * each node to subclasses via pasteSingleNode. execute resolves each clipboard id against the
 * BrowseManager's node set and pastes it. It drops cut nodes from the clipboard once pasted and
 * records per-object failures instead of stopping. Pasted objects are then switched to edit mode,
 * and a single pasted object can become the selection. Any failures are shown together on an Alert
 * page whose text getErrorText builds.
 */
package com.belbelio.cm.htmlgui.browse.object;

import com.belbelio.cm.htmlgui.browse.BrowseManager;
import com.belbelio.cm.htmlgui.browse.BrowseUtil;
import com.belbelio.cm.htmlgui.browse.ConfirmationPage;
import com.belbelio.cm.htmlgui.browse.clipboard.Clipboard;
import com.belbelio.cm.htmlgui.browse.node.Node;
import com.belbelio.cm.htmlgui.browse.node.NodeId;
import com.belbelio.libs.collection.ListUtils;
import com.belbelio.libs.htmlgui.SessionData;
import com.belbelio.libs.oif.OifException;
import com.belbelio.libs.oif.WrappedXMLAPIException;
import com.belbelio.libs.oif.cm.CMMicroObject;
import com.belbelio.libs.oif.cm.CMMiniObject;
import com.belbelio.libs.oif.cm.CMObject;
import com.belbelio.libs.oif.cm.CMObjectHandle;
import com.belbelio.libs.oif.cm.CMObjectManager;
import com.belbelio.libs.page.PageException;
import com.belbelio.libs.page.RequestContext;
import com.belbelio.libs.page.Subpage;

import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public abstract class AbstractPasteAction extends PublicationAction {

    private static Log _log =
        LogFactory.getLog(AbstractPasteAction.class);


    /**
     * Paste is available where the user may create children.
     */
    protected boolean isAvailableOn(final CMObject object) {
        return object.isGrantedPermissionCreateChildren();
    }

    public boolean isAvailable(
            final BrowseManager browseManager,
            final ObjectNode node) {

        Clipboard cp = Clipboard.getInstance(SessionData.getInstance());
        // Offered only when the clipboard holds something for this browser's node set and the
        // inherited availability checks also pass.
        return !cp.isEmpty(browseManager.getNodeSet())
                && super.isAvailable(browseManager, node);
    }

    public String getDesiredWindowType() {
        return null;
    }

    /**
     * Pastes the nodes of the clipboard into <code>contextNode</code>.
     *
     * @param browseManager
     *     The {@link BrowseManager} at hand.
     */
    protected final void execute(
            final BrowseManager browseManager,
            final ObjectNode contextNode,
            final RequestContext context,
            final boolean keepSelection)
        throws IOException, PageException {

        try {
            Clipboard cp =
                Clipboard.getInstance(SessionData.getInstance());
            List nodeIds = cp.getNodeIds();
            _log.debug("paste: " + nodeIds);
            // Maps the mini object of each node that failed to the OifException it raised; this
            // feeds the alert text.
            Map cannotPaste = new HashMap();
            CMObjectManager objectManager = SessionData.getInstance().getUserInfo().getObjectManager();
            boolean pasted = false;
            // A set, so a handle returned twice is switched to edit mode and counted only once.
            Set pastedHandles = new HashSet();
            for (Iterator iter = nodeIds.iterator(); iter.hasNext();) {
                NodeId nodeId = (NodeId) iter.next();
                Node node = browseManager.getNodeSet().searchNode(nodeId);

                // Ids that no longer resolve, or that resolve to non-object nodes, are skipped
                // silently; instanceof is also false for null.
                if (!(node instanceof ObjectNode)) {
                    continue;
                }

                try {
                    CMObjectHandle objectHandle = pasteSingleNode((ObjectNode) node, objectManager, cp, contextNode);
                    pastedHandles.add(objectHandle);
                    pasted = true;
                    // A cut node is removed only after a successful paste, so cut nodes that
                    // failed stay on the clipboard.
                    if (cp.isCut()) {
                        cp.remove(node);
                    }
                } catch(OifException e) {
                    cannotPaste.put(((ObjectNode) node).getObjectHandle().fetchMiniObject(), e);
                }
            }
            if (pasted) {
                for (Iterator i = pastedHandles.iterator(); i.hasNext();) {
                    CMMicroObject object = ((CMObjectHandle) i.next()).fetchMiniObject(true);
                    BrowseUtil.switchToEditMode(browseManager.getViewConfig(), object);
                }
                // Selection moves only when exactly one object was pasted and the caller did not
                // ask to keep the current selection; pasting three objects leaves the selection
                // alone.
                if (!keepSelection && pastedHandles.size() == 1) {
                    BrowseUtil.setSelection(browseManager, (CMObjectHandle) pastedHandles.iterator().next());
                }
            }
            if (cannotPaste.size() > 0) {
                // The headline message key is chosen by the subclass from the clipboard state.
                String errorText = getErrorText(context, cannotPaste, getErrorMessageKey(cp));
                Subpage.enter(
                        context,
                        "Alert",
                        new ConfirmationPage.Data(errorText),
                        null,
                        null,
                        Boolean.FALSE);
            }
        } catch(OifException e) {
            // Oif errors not caught per node, for instance while switching pasted objects to edit
            // mode, end the whole action as a PageException.
            throw BrowseUtil.createPageException(context, e);
        }
    }

    protected abstract CMObjectHandle pasteSingleNode(ObjectNode node,
            CMObjectManager objectManager, Clipboard cp, ObjectNode contextNode) throws OifException;

    protected abstract String getErrorMessageKey(Clipboard cp);

    /**
     * Builds HTML: a headline paragraph, then one list item with the path of each failed object,
     * grouped under error paragraphs. A new paragraph and list open whenever an object's message
     * differs from the previous one, so grouping follows the map's iteration order. For failures
     * A, A, B in that order the result is the headline, then A with two items, then B with one.
     */
    private String getErrorText(RequestContext context, Map cannotPaste, String headlineMessageKey) {
        StringBuffer buffer = new StringBuffer();
        buffer.append("<p>");
        buffer.append(BrowseUtil.getLocalText(context, headlineMessageKey));
        buffer.append("</p>");
        String currentMessage = null;
        for (Iterator iter = cannotPaste.keySet().iterator(); iter
                .hasNext();) {
            CMMiniObject object = (CMMiniObject) iter.next();
            Exception exception = (Exception) cannotPaste.get(object);
            String message;
            // A wrapped XMLAPI error shows its whole error stack joined by line breaks, and falls
            // back to the plain message when it has no stack.
            if (exception instanceof WrappedXMLAPIException) {
                WrappedXMLAPIException e = (WrappedXMLAPIException) exception;
                Collection errorStack = e.getErrorStack();
                if (errorStack != null) {
                    message = ListUtils.join(errorStack, "<br/>");
                } else {
                    message = exception.getMessage();
                }
            } else {
                message = exception.getMessage();
            }
            if (!message.equals(currentMessage)) {
                // Closes the previous list, except before the first group.
                buffer.append(currentMessage == null ? "" : "</ul>\n");
                buffer.append("<br />");
                buffer.append("<p class=\"error-message\">");
                buffer.append(message);
                buffer.append("</p>\n");
                buffer.append("<ul>\n");
                currentMessage = message;
            }
            buffer.append("<li>");
            buffer.append(object.getPath());
            buffer.append("</li>\n");
        }
        buffer.append("</ul>\n");
        return buffer.toString();
    }

}
