/*
 * Preferences page for browsing layout. The browsing group holds the browser choice, the column
 * count, the toolbar, menu hiding and relative dates. A browser-size group is added only when the
 * input data carries a BrowseManager. After the base store, the hideMenu value is passed straight
 * to that manager.
 */
package com.belbelio.cm.htmlgui.browse.component.preference;

import com.belbelio.cm.htmlgui.browse.BrowseManager;
import com.belbelio.libs.htmlgui.SessionData;
import com.belbelio.libs.i18n.LocalizedMessage;
import com.belbelio.libs.oif.OifException;
import com.belbelio.libs.page.PageException;
import com.belbelio.libs.page.RequestContext;

public class LayoutPreferencesPage extends AbstractPreferencesPage {

    private static final String FIELDGROUP_BROWSERSIZE = "browser_size";
    private static final String FIELDGROUP_BROWSING = "browsing";

    public LayoutPreferencesPage(String name) {
        super(name, false, true);
        setTitle(new LocalizedMessage("preferences_view_title", "com.belbelio.cm.htmlgui.browse.localizer"));
    }

    @Override
    protected void createFields(RequestContext context) {
        addField(new EnumPreferenceField(getPreferences(), "browserName",
                "com.belbelio.cm.htmlgui.browse.localizer"), FIELDGROUP_BROWSING);
        addField(new ColumnNumberField(getPreferences()), FIELDGROUP_BROWSING);
        addField(new BooleanPreferenceField(getPreferences(), "enableToolBar",
                "com.belbelio.cm.htmlgui.browse.localizer", false), FIELDGROUP_BROWSING);
        addField(new BooleanPreferenceField(getPreferences(), "hideMenu",
                "com.belbelio.cm.htmlgui.browse.localizer", true), FIELDGROUP_BROWSING);
        addField(new BooleanPreferenceField(getPreferences(), "showRelativeDates",
        		"com.belbelio.cm.htmlgui.browse.localizer", false), FIELDGROUP_BROWSING);
        // The browser-size field needs the live manager; when there is none, the whole
        // browser_size group is left out.
        BrowseManager manager = (BrowseManager) getInputData().getManager();
        if (manager != null) {
            addField(new BrowserField(SessionData.getInstance().getPreferences(),
                    manager), FIELDGROUP_BROWSERSIZE);
        }
    }

    @Override
    protected void store(RequestContext context) throws OifException, PageException {
        super.store(context);
        BrowseManager manager = (BrowseManager) getInputData().getManager();
        if (manager != null) {
            // Runs after super.store, so the hideMenu value read here is the one just stored.
            manager.setHideMenuArea(getPreferences().getBoolean("hideMenu"));
        }
    }

}
