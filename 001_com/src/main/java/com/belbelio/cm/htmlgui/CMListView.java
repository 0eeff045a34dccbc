/*
 * Gives CM list views a page length taken from the user's listDisplayRows preference, with "10"
 * passed as the fallback value.
 */
package com.belbelio.cm.htmlgui;

import com.belbelio.libs.htmlgui.StatelessPage;
import com.belbelio.libs.htmlgui.views.ListView;

public abstract class CMListView extends ListView {

    private static int obtainPreferredLength(StatelessPage page) {
        String lengthString = page.getUserInfo().getPreferences().getValue("listDisplayRows", "10");
        // A preference value that is not an integer raises IllegalStateException instead of
        // falling back to the default.
        try {
            return Integer.parseInt(lengthString);
        } catch (NumberFormatException e) {
            throw new IllegalStateException("Illegal user config listDisplayRows: " + lengthString);
        }
    }

    public CMListView(StatelessPage page) {
        super(obtainPreferredLength(page));
    }

    public CMListView(StatelessPage page, boolean wantDetails) {
        super(obtainPreferredLength(page), wantDetails);
    }
}
