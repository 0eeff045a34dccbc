package com.belbelio.cm.htmlgui.browse.browser;

import com.belbelio.libs.page.LinkButton;
import com.belbelio.libs.page.Page;

import java.util.Map;

class ColumnBrowserTest$1 extends LinkButton {
    private final ColumnBrowserTest owner;
    ColumnBrowserTest$1(ColumnBrowserTest owner, String name) {
        super(name);
        this.owner = owner;
    }
    /**
     * Returns a fixed URI, so rendered anchors do not depend on the page or parameters.
     */
    public String getHrefUri(Page page, Map parameters) {
        return "Uri";
    }
}
