package com.belbelio.cm.htmlgui.browse.menu;

import com.belbelio.cm.htmlgui.browse.BrowseManager;
import com.belbelio.cm.htmlgui.browse.object.ObjectNode;
import com.belbelio.libs.page.HtmlWriter;
import com.belbelio.libs.page.RequestContext;

import java.io.IOException;

/**
 * An interface for pages that provide an application menu bar.
 */
public interface MenuProvidingPage {

    /**
     * node is null when the requested path could not be resolved; the menu is rendered anyway.
     */
    void renderMenu(RequestContext context,
                    HtmlWriter out,
                    ObjectNode node) throws IOException ;

    /**
     * Used to resolve the requested object and set it as primary selection before renderMenu.
     */
    BrowseManager getBrowseManager();
}
