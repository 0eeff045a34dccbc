/*
 * Serves a browse view that shows no content of its own: when rendered, it sends the client a
 * redirect to an inline preview URL for the selected object. It offers itself only when the
 * manager's primary selection is a non-template object that has released or edited content. Its
 * other browser hooks are empty or return fixed values.
 */
package com.belbelio.cm.htmlgui.browse.browser;

import com.belbelio.cm.htmlgui.browse.BrowseManager;
import com.belbelio.cm.htmlgui.browse.BrowseUtil;
import com.belbelio.cm.htmlgui.browse.Navigator;
import com.belbelio.cm.htmlgui.browse.node.Node;
import com.belbelio.cm.htmlgui.browse.object.ObjectHandler;
import com.belbelio.cm.htmlgui.browse.preference.BrowserState;
import com.belbelio.cm.htmlgui.browse.preview.InlinePreviewServlet;
import com.belbelio.libs.i18n.LocalizedMessage;
import com.belbelio.libs.i18n.LocalizedString;
import com.belbelio.libs.oif.OifException;
import com.belbelio.libs.oif.cm.CMMiniObject;
import com.belbelio.libs.oif.cm.CMObjectHandle;
import com.belbelio.libs.oif.cm.CMObjectType;
import com.belbelio.libs.page.HtmlWriter;
import com.belbelio.libs.page.Page;
import com.belbelio.libs.page.PageException;
import com.belbelio.libs.page.RequestContext;

import java.io.IOException;
import java.net.URI;
import java.util.List;

public class PreviewBrowser extends AbstractBrowser {

    /**
     * Label message key looked up in the BrowsePage bundle and returned by getLabel.
     */
    public final static LocalizedString LABEL = new LocalizedMessage(
        "browser_previewbrowser", "com.belbelio.cm.htmlgui.browse.BrowsePage");
    
    public PreviewBrowser(BrowseManager myManager, Navigator.Mode mode) {
        super("pb", myManager, mode);
    }
    
    public void fixBrowserState(BrowserState state) {
    }

    protected void init(RequestContext context) {
    }

    /**
     * Runs the superclass preparation first, then casts the selection to ObjectHandler; any other
     * Node type fails with a ClassCastException.
     */
    public void prepareForRendering(RequestContext context, Node selection)
            throws PageException, IOException {
        super.prepareForRendering(context, selection);
        try {
            CMObjectHandle objectHandle = ((ObjectHandler) selection).getObjectHandle();
            Page pageByName = ((BrowseManager) _manager).getBrowsePage();
            // The preview URL combines the browse page's full name, the object handle and whether
            // the current mode allows editing.
            String desiredUrl = InlinePreviewServlet.getEncodedPreviewUrl(
                context, pageByName.getFullName(), objectHandle, getMode().getIsEditingEnabled());
            // Because the response is a redirect, renderBody below writes nothing.
            context.sendRedirect(URI.create(desiredUrl));
        } catch (OifException e) {
            // Failures from the object layer are rethrown as PageException so callers handle only
            // page errors.
            throw BrowseUtil.createPageException(context, e);
        }
    }

    public void makeChildrenVisible(Node selectedNode) {
    }

    protected void renderBody(RequestContext context, HtmlWriter out, List locales) {
    }

    public void selectionChangedInternal(Node newNode, boolean scrollupdate) {
    }

    public boolean hasInspector() {
        return false;
    }

    /**
     * The tree root is shown as-is, with no narrowing.
     */
    public Node getDisplayRoot(Node trueRoot) {
        return trueRoot;
    }

    public void reset() {
    }

    /**
     * Returns false if the selection is not an ObjectHandler, if fetching its mini object fails,
     * or if it is a template. Otherwise it returns true when at least one of the released or
     * edited content handles is non-null.
     */
    public boolean mayBecomeActive() {
        Node n = ((BrowseManager) _manager).getPrimarySelection();
        if (n instanceof ObjectHandler) {
            CMObjectHandle handle = ((ObjectHandler) n).getObjectHandle();
            CMMiniObject mob;
            try {
                mob = handle.fetchMiniObject();
            } catch (OifException e) {
                return false;
            }
            if (mob.getType() == CMObjectType.TEMPLATE) {
                return false;
            }
            return mob.getReleasedContentHandle() != null
                || mob.getEditedContentHandle() != null;
        }
        return false;
    }

    public LocalizedString getLabel() {
        return LABEL;
    }

    public boolean hasElementWithFocus() {
        return false;
    }
}
