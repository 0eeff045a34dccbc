/*
 * Preferences page holding a single StyleField. After storing, it updates the page manager's
 * theme-changed timestamp when the users are editing their own preferences, and it also stores
 * when cancelled.
 */
package com.belbelio.cm.htmlgui.browse.component.preference;

import com.belbelio.cm.htmlgui.browse.DialogLayout;
import com.belbelio.libs.i18n.LocalizedMessage;
import com.belbelio.libs.oif.OifException;
import com.belbelio.libs.page.PageException;
import com.belbelio.libs.page.PageManager;
import com.belbelio.libs.page.RequestContext;

public class FontsAndColorsPreferencesPage extends AbstractPreferencesPage {

    public FontsAndColorsPreferencesPage(String name) {
        super(name, true, true);
        setTitle(
                new LocalizedMessage(
                        "preferences_layout_title",
                        "com.belbelio.cm.htmlgui.browse.localizer"));
        setLayout(new DialogLayout(true));
    }

    @Override
    protected void store(RequestContext context) throws OifException, PageException {
        super.store(context);

        if (isCurrentUserEditingHerOwnPreferences()) {
            // Only a change to the signed-in user's own preferences touches the timestamp; editing
            // another user's style leaves it alone.
            PageManager.updateThemeChangedTimestamp();
        }
    }

    @Override
    protected void createFields(RequestContext context) {
        addField(new StyleField(getPreferences()), null);
    }

    @Override
    protected boolean mustStoreOnCancel() {
        // Returning true asks the base page to store this page's values on cancel as well.
        return true;
    }

}
