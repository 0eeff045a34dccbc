package com.belbelio.cm.htmlgui.browse;

import com.belbelio.libs.htmlgui.SessionData;
import com.belbelio.libs.page.RequestContext;
import com.belbelio.libs.page.Style;
import com.belbelio.libs.page.StyleSheetPage;

/**
 * Style sheet page that takes its style from the user's preferences.
 */
public class CMStyleSheetPage extends StyleSheetPage {

    public CMStyleSheetPage(String name) throws IllegalArgumentException {
        super(name);
    }

    /**
     * Returns the "userStyle" preference directly. A null value passes through, and a value that
     * is not a Style fails with ClassCastException.
     */
    protected Style getStyle(RequestContext context) {
        return (Style) SessionData.getInstance().getPreferences().get("userStyle");
    }
}
