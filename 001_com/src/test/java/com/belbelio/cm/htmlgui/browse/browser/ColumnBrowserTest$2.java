package com.belbelio.cm.htmlgui.browse.browser;

import com.belbelio.libs.htmlgui.SessionData;
import com.belbelio.libs.page.Theme;
import com.belbelio.libs.page.test.MockTheme;

class ColumnBrowserTest$2 extends SessionData {
    private final ColumnBrowserTest owner;
    ColumnBrowserTest$2(ColumnBrowserTest owner) {
        super();
        this.owner = owner;
    }
    /**
     * Every call returns a new MockTheme instead of a session theme.
     */
    public synchronized Theme getTheme() {
        return new MockTheme();
    }
}
