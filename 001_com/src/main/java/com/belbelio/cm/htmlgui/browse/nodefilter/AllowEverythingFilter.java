package com.belbelio.cm.htmlgui.browse.nodefilter;

import com.belbelio.cm.htmlgui.browse.browser.ViewConfig;
import com.belbelio.cm.htmlgui.browse.node.Node;

/**
 * Accepts everything.
 *
 * @see NodeFilter
 */
public class AllowEverythingFilter implements NodeFilter {

    /** Is <code>true</code>, even if <code>selection</code> is <code>null</code>. */
    public boolean isShowable(
            final Node node,
            final Node selection,
            final ViewConfig viewConfig) {

        // None of the arguments are read, so null is accepted for each of them.
        return true;
    }

    /** Is <code>true</code> in general. */
    public boolean isSelectable(
            final Node node,
            final ViewConfig viewConfig) {

        return true;
    }

    /** Is <code>true</code> in general. */
    public boolean isAcceptable(
            final Node node,
            final ViewConfig viewConfig) {

        // Because of this, every node is also selectable and showable here.
        return true;
    }


}
