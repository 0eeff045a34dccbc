/*
 * Defines the general preferences page with both Apply and Defaults enabled. Its fields are
 * registered in this order: start area, starting publication, language order, workflow
 * confirmation and reminder emails, under the groups start, start, locale, workflow and reminder.
 * Because the two start fields are consecutive, they render in one fieldset. Storing additionally
 * updates the theme change timestamp when users edit their own preferences.
 */
package com.belbelio.cm.htmlgui.browse.component.preference;

import com.belbelio.cm.htmlgui.CMDeployer;
import com.belbelio.cm.htmlgui.browse.component.StringSelectionItem;
import com.belbelio.libs.htmlgui.SessionData;
import com.belbelio.libs.htmlgui.SystemInfo;
import com.belbelio.libs.i18n.LocalizedMessage;
import com.belbelio.libs.i18n.LocalizedString;
import com.belbelio.libs.i18n.LocalizedText;
import com.belbelio.libs.oif.OifException;
import com.belbelio.libs.page.PageException;
import com.belbelio.libs.page.PageManager;
import com.belbelio.libs.page.RequestContext;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

/**
 * Subpage for editing basic user preferences.
 */
public class BasicPreferencesPage extends AbstractPreferencesPage {

    /**
     * Constructor for <code>BasicPreferencesPage</code>.
     */
    public BasicPreferencesPage(String name) {
        // Enables both the Apply button and the Defaults button.
        super(name, true, true);
        // Replaces the generic title set by the superclass.
        setTitle(
            new LocalizedMessage(
                "preferences_general_title",
                "com.belbelio.cm.htmlgui.browse.localizer"));
    }

    /**
     * Overriden from {@link AbstractPreferencesPage#createFields}.
     */
    protected void createFields(RequestContext context) throws PageException {
        // The start area field is added first and the starting publication second, so they share
        // the start fieldset.
        initStartAreaView();

        addField(new ObjectPreferenceField(getPreferences(), "startingPublication",
            "com.belbelio.cm.htmlgui.browse.localizer",
            SessionData.getInstance().getUserInfo().getObjectManager()),
            "start");

        initLanguagesView();

        // With negateValue false the checkbox shows the stored Boolean directly.
        addField(new BooleanPreferenceField(getPreferences(),
            "wantWorkflowConfirmation",
            "com.belbelio.cm.htmlgui.browse.localizer", false),
            "workflow");

        addField(new BooleanPreferenceField(getPreferences(),
            "wantReminderEmails",
            "com.belbelio.cm.htmlgui.browse.localizer", false),
            "reminder");
    }
    
    /**
     * Overriden from {@link AbstractPreferencesPage#store}.
     */
    protected void store(RequestContext context) throws OifException, PageException {
        // The superclass persists first; the timestamp is updated only when users change their own
        // preferences.
        super.store(context);
        if (isCurrentUserEditingHerOwnPreferences()) {
            PageManager.updateThemeChangedTimestamp();
        }
    }

    private void initLanguagesView() {
        Collection languages = SystemInfo.getInstance().getInstalledLanguages();
        List options = new ArrayList(languages.size());
        for (Iterator i = languages.iterator(); i.hasNext();) {
            String localeName = (String) i.next();
            Locale locale;
            // indexOf finds the first underscore. For example, "de" gives Locale("de"), "en_US"
            // gives en plus US, and "no_NO_NY" gives en… no, it gives no, NO and NY; everything
            // after the second underscore becomes the variant.
            int lastUnderline = localeName.indexOf('_');
            if (lastUnderline < 0) {
                locale = new Locale(localeName);
            } else {
                String language = localeName.substring(0, lastUnderline);
                String countryAndVariant = localeName.substring(lastUnderline + 1);
                int secondUnderline = countryAndVariant.indexOf('_');
                if (secondUnderline < 0) {
                    locale = new Locale(language, countryAndVariant);
                } else {
                    String country = countryAndVariant.substring(0, secondUnderline);
                    String variant = countryAndVariant.substring(secondUnderline + 1);
                    locale = new Locale(language, country, variant);
                }
            }
            // The label is the locale's name in its own language, for example Deutsch for de,
            // fixed as LocalizedText so it does not follow the UI language.
            String localeString = locale.getDisplayName(locale);            
            // The option value is the raw installed name, not the parsed Locale.
            options.add(new StringSelectionItem(localeName, new LocalizedText(localeString), null));
        }
        addField(
                new OrderPreferenceField(getPreferences(),
                "languages",
                "com.belbelio.cm.htmlgui.browse.localizer",
                options),
            "locale");
    }

    private void initStartAreaView() {
        // Each start area id becomes an option whose label is looked up under the key start_area_
        // followed by the id.
        List startAreas = CMDeployer.getDeployer().getStartAreas();
        List fieldsData = new ArrayList(startAreas.size());
        for (Iterator i = startAreas.iterator(); i.hasNext();) {
            String selectId = (String)i.next();
            LocalizedString label =
                new LocalizedMessage("start_area_" + selectId, "com.belbelio.cm.htmlgui.browse.localizer");
            fieldsData.add(new StringSelectionItem(selectId, label, null));
        }
        addField(
            new StringPreferenceField(getPreferences(),
                "startArea",
                "com.belbelio.cm.htmlgui.browse.localizer",
                fieldsData),
                "start");
    }
}
