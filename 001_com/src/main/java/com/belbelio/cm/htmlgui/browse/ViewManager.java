package com.belbelio.cm.htmlgui.browse;

import com.belbelio.cm.htmlgui.browse.browser.ViewConfig;
import com.belbelio.cm.htmlgui.browse.node.NodeSet;

/**
 * Gives browse views their node set, view configuration and label-length setting.
 */
public interface ViewManager {

    NodeSet getNodeSet();

    ViewConfig getViewConfig();

    boolean useLongLabels();

    void reset();
}
