package com.belbelio.cm.htmlgui;

import com.belbelio.libs.htmlgui.FatalErrorException;
import com.belbelio.libs.htmlgui.SystemInfo;
import com.belbelio.libs.htmlgui.views.ListView;
import com.belbelio.libs.htmlgui.views.SearchFormView;
import com.belbelio.libs.jif.cache.CMCachedUserData;
import com.belbelio.libs.jif.um.UMUserAttributeAccessor;
import com.belbelio.libs.util.LocalizableException;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

/**
 * Die UMUserAttributeListPageServlet-Klasse.
 *
 */
public abstract class UMUserAttributeListPageServlet extends UMListPage {

    /**
     * The name for the 'new' page.
     */
    protected final static String  PAGE_USER_ATTRIBUTE_NEW =
        "UMUserAttributeEditPage.jsp";

    /**
     * The name for the 'view' page.
     */
    protected final static String PAGE_USER_ATTRIBUTE_VIEW =
        "UMUserAttributeViewPage.jsp";

    /**
     * The name for the 'delete' page.
     */
    protected final static String PAGE_USER_ATTRIBUTE_DELETE =
        "UMUserAttributeDeletePage.jsp";

    /**
     * The LCL_HEADER_TITLE_USER_ATTRIBUTE_LIST-Schlüssel.
     */
    protected final static String LCL_HEADER_TITLE_USER_ATTRIBUTE_LIST =
        "header_title_user_attribute_list";

    /**
     * The LCL_HEADER_SUBTITLE_USER_ATTRIBUTE_LIST-Schlüssel.
     */
    protected final static String LCL_HEADER_SUBTITLE_USER_ATTRIBUTE_LIST =
        "header_subtitle_user_attribute_list";

    /**
     * The LCL_SEARCH_QUESTION_USER_ATTRIBUTE_LIST-Schlüssel.
     */
    protected final static String LCL_SEARCH_QUESTION_USER_ATTRIBUTE_LIST =
        "search_question_user_attribute_list";

    /**
     * Liefert den Namen der Seite zum Anlegen eines User-Attributs.
     *
     * @return   the name of the 'new' page.
     */
    protected String getNewPageName() {
        // Creating an attribute reuses the edit page.
        return PAGE_USER_ATTRIBUTE_NEW;
    }

    /**
     * Liefert den Namen der Seite zum Anzeigen eines User-Attributs.
     *
     * @return   the name of the 'view' page.
     */
    protected String getViewPageName() {
        return PAGE_USER_ATTRIBUTE_VIEW;
    }

    /**
     * Liefert den Namen der Seite zum Löschen eines User-Attributs.
     *
     * @return   the name of the 'delete' page.
     */
    protected String getDeletePageName() {
        return PAGE_USER_ATTRIBUTE_DELETE;
    }

    /**
     * Virtueller Konstruktor. Erzeugt eine neue ListView-Instanz.
     *
     * @return   a ListView view to manipulate the search result.
     */
    protected ListView getListView() {
        // Each call returns a new list view bound to this page.
        return new UMUserAttributeListView(this);
    }

    /**
     * Erzeugung von darzustellenden Objekten.
     *
     * @param  key   a definition string.
     *
     * @return       the defined object.
     *
     * @see #getLocalizedString(String)
     */
    protected Object get(String key) {

        // Keys are checked in order, and unknown keys go to super.get. The key must not be null.
        if (key.equals("selectedLocalNavigationTabView"))
            return "viewTabUserAttributeList";
        if (key.equals("headerTitle"))
            return getLocalizedString(LCL_HEADER_TITLE_USER_ATTRIBUTE_LIST);
        if (key.equals("headerSubtitle"))
            return getLocalizedString(LCL_HEADER_SUBTITLE_USER_ATTRIBUTE_LIST);
        if (key.equals(SearchFormView.KEY_SEARCH_QUESTION))
            return
                getLocalizedString(LCL_SEARCH_QUESTION_USER_ATTRIBUTE_LIST);

        return super.get(key);
    }

    /**
     * Executes a search and returns the result as a List of HashMaps
     * containing the key-value pairs of the objects.
     *
     * @param  dataSource   a Map
     *
     * @return              a List containing the data.
     *
     * @throws FatalErrorException
     *                      if anything went wrong while searching.
     */
    protected List performSearch(Map dataSource)
        throws FatalErrorException {

        String searchTextFieldValue =
            (String) dataSource.get(SearchFormView.KEY_SEARCH_TEXT);

        // A new accessor is built for each search, for the current user's client.
        UMUserAttributeAccessor accessor =
            new UMUserAttributeAccessor(SystemInfo.getInstance().getXmlapiConfig(),
                                        getUserInfo().getClient());
        List results = null;

        try {

            Vector properties = new Vector();
            HashMap conditions = new HashMap();

            // Only name and type are fetched. "name" is also the sort key used by sortSearch.
            properties.add("name");
            properties.add("type");

            // The search text is passed unchanged as the "nameLike" condition, including null when
            // the field is missing.
            conditions.put("nameLike", searchTextFieldValue);

            results = accessor.mgetWhere(conditions, properties);

        } catch (LocalizableException e) {

            // Server errors become fatal, so an unsorted list is never returned.
            throw new FatalErrorException(e);
        }

        sortSearch(results);

        return results;
    }

    /**
     * Ermittelt, ob der aktuelle Benutzer das globale Recht zum Bearbeiten
     * von User-Attributen hat.
     */
    protected boolean retrieveIfCurrentUserHasPermToPerformEdit() {

        // This overrides the user-edit check of UMListPage: the attribute list requires
        // permissionGlobalUserAttributeEdit instead.
        CMCachedUserData userData = getUserInfo().getUserData();

        return userData
            .hasGlobalPermission("permissionGlobalUserAttributeEdit");
    }

    /**
     * Localizer delegation with this page as context, as in the other pages.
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
