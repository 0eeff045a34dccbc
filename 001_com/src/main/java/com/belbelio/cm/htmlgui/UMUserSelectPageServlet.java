/*
 * Supplies the user-specific parts of a searchable selection page: a user list view, header and
 * search texts chosen by key, and the search itself. performSearch reads the search text from the
 * submitted form data and asks UMUserAccessor for the users matching it, each with four
 * properties. It then sorts the rows with the inherited sortSearch and returns them, with login as
 * the key that identifies a row. get answers four keys itself and hands every other key to the
 * superclass, and the localization helpers all delegate to the inherited localizer with this page
 * as context.
 */
package com.belbelio.cm.htmlgui;

import com.belbelio.libs.htmlgui.FatalErrorException;
import com.belbelio.libs.htmlgui.SystemInfo;
import com.belbelio.libs.htmlgui.views.ListView;
import com.belbelio.libs.htmlgui.views.SearchFormView;
import com.belbelio.libs.jif.um.UMUserAccessor;
import com.belbelio.libs.util.LocalizableException;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

public abstract class UMUserSelectPageServlet extends UMSelectPage {
    protected static final String LCL_SEARCH_QUESTION_USER_LIST = "search_question_user_list";
    protected static final String LCL_HEADER_TITLE_USER_LIST = "header_title_user_list";
    protected static final String LCL_HEADER_SUBTITLE_USER_LIST = "header_subtitle_user_select";

    protected ListView getListView() {
        return new UMUserListView(this);
    }

    /**
     * The navigation tab key selects the user list tab, and the title, subtitle and search
     * question keys resolve through the localizer; any other key falls through to the superclass
     * so inherited values still resolve.
     */
    protected Object get(String key) {
        if (key.equals("selectedLocalNavigationTabView")) {
            return "viewTabUserList";
        } else if (key.equals("headerTitle")) {
            return getLocalizedString(LCL_HEADER_TITLE_USER_LIST);
        } else if (key.equals("headerSubtitle")) {
            return getLocalizedString(LCL_HEADER_SUBTITLE_USER_LIST);
        } else if (key.equals(SearchFormView.KEY_SEARCH_QUESTION)) {
            return getLocalizedString(LCL_SEARCH_QUESTION_USER_LIST);
        } else {
            return super.get(key);
        }
    }

    /**
     * Searches for users matching the search text in <code>dataSource</code>
     */
    protected List performSearch(Map dataSource) throws FatalErrorException {
        // Map.get yields null when the form carried no search text; the value is passed on
        // unchanged as the userText condition.
        String searchTextFieldValue = (String) dataSource
                .get(SearchFormView.KEY_SEARCH_TEXT);

        UMUserAccessor accessor = new UMUserAccessor(SystemInfo.getInstance()
                .getXmlapiConfig(), getUserInfo().getClient());
        List results = null;

        try {
            // Each matching user comes back with only these four properties; login among them is
            // also the primary key named by getPrimaryKeyOfListedObjects.
            Vector properties = new Vector();
            HashMap conditions = new HashMap();
            
            properties.add("login");
            properties.add("realName");
            properties.add("email");
            properties.add("groups");
            conditions.put("userText", searchTextFieldValue);
            
            results = accessor.mgetWhere(conditions, properties);
        } catch (LocalizableException exception) {
            // Accessor failures are rethrown as FatalErrorException, so a failed search never
            // reaches sortSearch.
            throw new FatalErrorException(exception);
        }
        
        sortSearch(results);
        
        return results;
    }

    protected String getPrimaryKeyOfListedObjects() {
        return "login";
    }

    /**
     * @return Localized string for given key
     */
    public String getLocalizedString(String key) {
        return getLocalizer().getLocalizedString(key, this);
    }

    /**
     * @return Localized string for given key
     */
    public String getLocalizedString(String key, Object[] params) {
        return getLocalizer().getLocalizedString(key, params, this);
    }

    /**
     * @return Localized strings for given keys
     */
    public List getLocalizedList(List keyList) {
        return getLocalizer().getLocalizedList(keyList, this);
    }

    /**
     * @return Localized strings for given keys
     */
    public List getLocalizedList(List keyList, List paramsList) {
        return getLocalizer().getLocalizedList(keyList, paramsList, this);
    }
}
