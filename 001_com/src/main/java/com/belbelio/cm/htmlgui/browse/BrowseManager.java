/*
 * Defines the contract through which browse components reach shared browsing state without knowing
 * one another. That state covers the named browsers and the active one, the primary selection, the
 * node tree and filter, menu-area visibility, the editing flag, and the encoding of the state into
 * URL path info and back. Implementations also receive page-return notifications as a
 * PageReturnListener.
 */
package com.belbelio.cm.htmlgui.browse;

import com.belbelio.cm.htmlgui.browse.inspector.ValueInspector;
import com.belbelio.cm.htmlgui.browse.node.Node;
import com.belbelio.cm.htmlgui.browse.nodefilter.NodeFilter;
import com.belbelio.cm.htmlgui.browse.object.Rootpub;
import com.belbelio.cm.htmlgui.browse.preference.UserPreferences;
import com.belbelio.libs.oif.OifException;
import com.belbelio.libs.page.Page;
import com.belbelio.libs.page.PageReturnListener;
import com.belbelio.libs.page.RequestContext;

import java.io.IOException;
import java.util.Set;

/**
 * Hides the internal connection between the single browser components. This way
 * decouples the components from each other.
 */
public interface BrowseManager extends ViewManager, PageReturnListener {

    Set getBrowserNames();

    Browser getBrowser(String name);

    Browser getActiveBrowser();

    ValueInspector getInspector();

    void activateBrowser(String browserName);

    PathLink getPathLink();

    void setHideMenuArea(boolean hideMenuArea);

    boolean hasHiddenMenuArea();

    Node getPrimarySelection();

    boolean getEditingEnabled();

    void setPrimarySelection(Object requester,
                             Node primarySelection,
                             boolean show);

    int getWidth(BrowseComponent browseComponent);

    NodeFilter getNodeFilter();

    void refreshPage(RequestContext context) throws IOException;

    Page getBrowsePage();

    void setTree(Node newTree) throws IOException;

    Node getTree();

    Rootpub getRootpub();

    /**
     * Paired with adjustStateFromPathInfo: BrowsePage returns this value as its path info and
     * feeds the request's path info to the other method on each dispatch.
     */
    String encodeStateInPathInfo();

    /**
     * Parses a given pathInfo for browser states and re-establishes the
     * appropriate state.
     */
    void adjustStateFromPathInfo(String pathInfo) throws OifException;

    void refreshFromPreferences();

    void fixPreferences(UserPreferences userPreferences);
}
