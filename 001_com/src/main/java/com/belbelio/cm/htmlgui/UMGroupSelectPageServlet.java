package com.belbelio.cm.htmlgui;

import com.belbelio.libs.htmlgui.FatalErrorException;
import com.belbelio.libs.htmlgui.SystemInfo;
import com.belbelio.libs.htmlgui.views.ListView;
import com.belbelio.libs.htmlgui.views.SearchFormView;
import com.belbelio.libs.jif.um.UMGroupAccessor;
import com.belbelio.libs.util.LocalizableException;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

/**
 * Die UMGroupSelectPageServlet-Klasse.
 *
 */
public abstract class UMGroupSelectPageServlet extends UMSelectPage {

    /**
     * Der LCL_SEARCH_QUESTION_GROUP_LIST-Schlüssel.
     */
    protected final static String LCL_SEARCH_QUESTION_GROUP_LIST =
        "search_question_group_list";

    /**
     * Der LCL_HEADER_TITLE_GROUP_LIST-Schlüssel.
     */
    protected final static String LCL_HEADER_TITLE_GROUP_LIST =
        "header_title_group_list";

    /**
     * Der LCL_HEADER_SUBTITLE_GROUP_LIST-Schlüssel.
     *
     */
    protected final static String LCL_HEADER_SUBTITLE_GROUP_LIST =
        "header_subtitle_group_select";

    /**
     * Virtueller Konstruktor. Erzeugt eine neue ListView-Instanz.
     *
     * @return  a ListView view to manipulate the search result.
     *
     */
    protected ListView getListView() {
        // Each call returns a new view bound to this page. The group list view takes the place of
        // the generic list view.
        return new UMGroupListView(this);
    }

    /**
     * Erzeugung von darzustellenden Objekten.
     *
     * @param key  a string defining the object
     *
     * @return      the object as produced by the objects delivered by the
     *              DataSource
     *
     */
    protected Object get(String key) {

        // Keys are checked in this order, and any other key falls through to super.get. The key
        // must not be null, since equals is called on it.
        if (key.equals("selectedLocalNavigationTabView"))
            return "viewTabGroupList";
        if (key.equals("headerTitle"))
            return getLocalizedString(LCL_HEADER_TITLE_GROUP_LIST);
        if (key.equals("headerSubtitle"))
            return getLocalizedString(LCL_HEADER_SUBTITLE_GROUP_LIST);
        if (key.equals(SearchFormView.KEY_SEARCH_QUESTION))
            return getLocalizedString(LCL_SEARCH_QUESTION_GROUP_LIST);

        return super.get(key);
    }

    /**
     * Executes a search and returns the result as a List of HashMaps
     * containing the key-value-pairs of the objects.
     *
     * @param  dataSource  a Map
     *
     * @return             a List containing the data
     *
     * @throws FatalErrorException
     *                     if anything went wrong while search
     *
     */
    protected List performSearch(Map dataSource) throws FatalErrorException {
        String searchTextFieldValue =
            (String) dataSource.get(SearchFormView.KEY_SEARCH_TEXT);

        // A new accessor is built for each search, for the client of the current user.
        UMGroupAccessor accessor =
          new UMGroupAccessor(SystemInfo.getInstance().getXmlapiConfig(),
                              getUserInfo().getClient());
        List results = null;

        try {

            Vector properties = new Vector();
            HashMap conditions = new HashMap();

            // Only these properties are fetched. "name" must stay among them because sortSearch
            // sorts by getPrimaryKeyOfListedObjects, which returns "name" unless overridden.
            properties.add("name");
            properties.add("realName");
            properties.add("displayTitle");

            // The search text is passed on unchanged as the condition, including null when the
            // field is missing from the data source.
            conditions.put("groupText", searchTextFieldValue);

            results = accessor.mgetWhere(conditions, properties);

        } catch (LocalizableException e) {

            // Server errors are rethrown as fatal, so an unsorted or partial list is never
            // returned.
            throw new FatalErrorException(e);

        }

        sortSearch(results);

        return results;

    }

    /**
     * Localization goes to the page's localizer with this page as context. The three other
     * overloads do the same.
     */
    public String getLocalizedString(String key) {
        return getLocalizer().getLocalizedString(key, this);
    }

    public String getLocalizedString(String key, Object[] params) {
        return getLocalizer().getLocalizedString(key, params, this);
    }

    public List getLocalizedList(List keyList) {
        return getLocalizer().getLocalizedList(keyList, this);
    }

    public List getLocalizedList(List keyList, List paramsList) {
        return getLocalizer().getLocalizedList(keyList, paramsList, this);
    }
}
