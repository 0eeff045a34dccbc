package com.belbelio.cm.htmlgui.browse;

import com.belbelio.cm.htmlgui.browse.node.Node;
import com.belbelio.cm.htmlgui.browse.preference.BrowserState;
import com.belbelio.libs.i18n.LocalizedString;
import com.belbelio.libs.oif.OifException;

import java.io.IOException;

/**
 * Node set view that takes selection changes, has a label and can be brought into line with a
 * saved BrowserState.
 */
public interface Browser extends NodeSetView {
    /**
     * One-letter action codes; each value differs from the others, so they can be told apart.
     */
    String ACTION_EXECUTE = "p";
    String ACTION_REFRESH = "f";
    String ACTION_ROOT = "r";

    void makeChildrenVisible(Node node);

    boolean hasInspector();

    void selectionChanged(Node selection, boolean selected)
            throws OifException, IOException;

    LocalizedString getLabel();

    boolean mayBecomeActive();

    /**
     * Returns whether this browser supports the selection of multiple nodes.
     */
    boolean hasMultiSelection();

    /**
     * Applies the browser state to the browser.
     */
    void fixBrowserState(BrowserState browserState);

    boolean hasElementWithFocus();
}
