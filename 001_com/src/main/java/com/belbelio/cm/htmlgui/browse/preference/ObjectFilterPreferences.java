/*
 * Static helpers that link content object types to the names of boolean preferences deciding
 * whether the browser shows objects of that type, plus one flag for inactive files.
 * createPreferences builds the five boolean preferences with names from the same table; the other
 * helpers look a name up and hand it to UserPreferences to read, check, set or toggle.
 * Publications have no entry and are always treated as shown and fixed.
 */
package com.belbelio.cm.htmlgui.browse.preference;

import com.belbelio.libs.oif.cm.CMObjectType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ObjectFilterPreferences
{
    public static String getPreferenceName(CMObjectType type)
    {
        // Returns null for a type without an entry, such as PUBLICATION.
        return (String) _preferenceNameByType.get(type);
    }

    /**
     * Holds four entries, one each for images, generics, templates and documents; read-only after
     * static setup.
     */
    private static final Map _preferenceNameByType;

    static
    {
        Map preferenceNameByType = new HashMap();

        preferenceNameByType.put(CMObjectType.IMAGE,
                "browserShowsImages");
        preferenceNameByType.put(CMObjectType.GENERIC,
                "browserShowsGenerics");
        preferenceNameByType.put(CMObjectType.TEMPLATE,
                "browserShowsTemplates");
        preferenceNameByType.put(CMObjectType.DOCUMENT,
                "browserShowsDocuments");

        _preferenceNameByType = Collections.unmodifiableMap(preferenceNameByType);
    }


    protected static List createPreferences()
    {
        // Capacity 5 fits the four type flags plus the inactive-files flag.
        List result = new ArrayList(5);

        result.add(new BooleanPreference(getPreferenceName(CMObjectType.IMAGE), false));
        result.add(new BooleanPreference(getPreferenceName(CMObjectType.GENERIC), false));
        result.add(new BooleanPreference(getPreferenceName(CMObjectType.TEMPLATE), false));
        result.add(new BooleanPreference(getPreferenceName(CMObjectType.DOCUMENT), false));
        result.add(new BooleanPreference(SHOW_INACTIVE_FILES, false));

        return result;
    }


    public static final String SHOW_INACTIVE_FILES = "browserShowsInactive";


    public static boolean isToBeShown(
            UserPreferences preferences, CMObjectType objectType)
    {
        // Checked first because PUBLICATION has no table entry, so the lookup below would give
        // null.
        if (objectType == CMObjectType.PUBLICATION)
            return true;

        String preferenceName = getPreferenceName(objectType);
        return preferences.getBoolean(preferenceName);
    }


    public static boolean isFixed(
            UserPreferences preferences, CMObjectType objectType)
    {
        // Same early answer as isToBeShown, so publications count as fixed without a lookup.
        if (objectType == CMObjectType.PUBLICATION)
            return true;

        String preferenceName = getPreferenceName(objectType);
        return preferences.isFixed(preferenceName);
    }


    public static void setToBeShown(
            UserPreferences preferences, CMObjectType objectType,
            boolean toBeShown)
    {
        // Unlike the getters, there is no PUBLICATION case; for a type without an entry the name
        // passed on is null.
        String preferenceName = getPreferenceName(objectType);
        preferences.setBoolean(preferenceName, toBeShown);
    }


    public static void toggleToBeShown(
            UserPreferences preferences, CMObjectType objectType)
    {
        // As in setToBeShown, a type without a table entry hands a null name to toggleBoolean.
        String preferenceName = getPreferenceName(objectType);
        preferences.toggleBoolean(preferenceName);
    }


    public static boolean showInactiveFiles(UserPreferences preferences)
    {
        // Uses the constant directly, as it is not tied to any object type.
        return preferences.getBoolean(SHOW_INACTIVE_FILES);
    }


    public static void toggleShowInactiveFiles(UserPreferences preferences)
    {
        preferences.toggleBoolean(SHOW_INACTIVE_FILES);
    }
}
