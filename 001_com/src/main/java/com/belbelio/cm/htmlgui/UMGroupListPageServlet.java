/*
 * Base list page for user-management groups. It names the new, view and delete pages, supplies the
 * navigation tab, header texts and search question through get, and builds a UMGroupListView for
 * the results. performSearch sends the search text as the single condition groupText to a
 * UMGroupAccessor, asks for each group's name and realName, and applies sortSearch to the returned
 * list before handing it back.
 */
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

public abstract class UMGroupListPageServlet extends UMListPage {
    protected static final String PAGE_GROUP_NEW = "UMGroupEditPage.jsp";
    protected static final String PAGE_GROUP_VIEW = "UMGroupViewPage.jsp";
    protected static final String PAGE_GROUP_DELETE = "UMGroupDeletePage.jsp";
    protected static final String LCL_SEARCH_QUESTION_GROUP_LIST = "search_question_group_list";
    protected static final String LCL_HEADER_TITLE_GROUP_LIST = "header_title_group_list";
    protected static final String LCL_HEADER_SUBTITLE_GROUP_LIST = "header_subtitle_group_list";

    protected String getNewPageName() {
        return PAGE_GROUP_NEW;
    }

    protected String getDeletePageName() {
        return PAGE_GROUP_DELETE;
    }

    protected String getViewPageName() {
        return PAGE_GROUP_VIEW;
    }

    /**
     * Builds a new list view on every call, with this page passed in.
     */
    protected ListView getListView() {
        return new UMGroupListView(this);
    }

    protected Object get(String key) {
        // Marks the group list tab as selected, and keys not handled here fall through to the
        // superclass.
        if (key.equals("selectedLocalNavigationTabView")) {
            return "viewTabGroupList";
        } else if (key.equals("headerTitle")) {
            return getLocalizedString(LCL_HEADER_TITLE_GROUP_LIST);
        } else if (key.equals("headerSubtitle")) {
            return getLocalizedString(LCL_HEADER_SUBTITLE_GROUP_LIST);
        } else if (key.equals(SearchFormView.KEY_SEARCH_QUESTION)) {
            return getLocalizedString(LCL_SEARCH_QUESTION_GROUP_LIST);
        }
        return super.get(key);
    }

    protected List performSearch(Map dataSource) throws FatalErrorException {
        // The search text is passed on as it is, including null when the data source has no entry
        // for it.
        String searchTextFieldValue = (String)dataSource.get(SearchFormView.KEY_SEARCH_TEXT);

        com.belbelio.libs.htmlgui.SystemInfo info = SystemInfo.getInstance();
        UMGroupAccessor groupAccessor = new UMGroupAccessor(info.getXmlapiConfig(), getUserInfo()
            .getClient());

        List results = null;
        try {
            Vector properties = new Vector();
            HashMap conditions = new HashMap();
            properties.add("name");
            properties.add("realName");

            // groupText is the only condition, so the accessor decides how the text is matched
            // against groups.
            conditions.put("groupText", searchTextFieldValue);

            results = groupAccessor.mgetWhere(conditions, properties);
        } catch (LocalizableException exception) {
            // A LocalizableException is wrapped in FatalErrorException, and in that case nothing
            // is sorted or returned.
            throw new FatalErrorException(exception);
        }

        // The sort is applied to the accessor's list itself, and the same list object is returned.
        sortSearch(results);
        return results;
    }

    /**
     * Each localizer helper passes this page along with the key or list, and parameters are handed
     * over unchanged.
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
