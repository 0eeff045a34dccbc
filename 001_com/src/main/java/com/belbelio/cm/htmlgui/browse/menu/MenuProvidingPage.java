package com.belbelio.cm.htmlgui.browse.menu;

import com.belbelio.cm.htmlgui.browse.BrowseManager;
import com.belbelio.libs.page.HtmlWriter;
import com.belbelio.libs.page.RequestContext;

import java.io.IOException;

/**
 * An interface for pages that provide an application menu bar.
 */
public interface MenuProvidingPage {

    /**
     * Renders the menu bar, the toolbar and the path of the page.
     */
    void renderMenu(RequestContext context,
                    HtmlWriter out) throws IOException ;

    /**
     * Used to resolve the requested object and set it as primary selection before renderMenu.
     */
    BrowseManager getBrowseManager();
}
