/*
 * Group selection page for CM: performSearch sends the text from the search form as a "groupText"
 * condition to CMGroupProxyAccessor.mgetWhere and asks for name and realName of each group found.
 * The results are shown in a UMGroupListView. get supplies the navigation tab, the header texts
 * and the search question, and passes every other key to UMSelectPage. Accessor failures are
 * turned into FatalErrorException.
 */
package com.belbelio.cm.htmlgui;

import com.belbelio.libs.htmlgui.FatalErrorException;
import com.belbelio.libs.htmlgui.SystemInfo;
import com.belbelio.libs.htmlgui.views.ListView;
import com.belbelio.libs.htmlgui.views.SearchFormView;
import com.belbelio.libs.jif.cm.CMGroupProxyAccessor;
import com.belbelio.libs.util.LocalizableException;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

/**
 * CM Spezialisierung der UMSelectPage. Es wird dabei der CMGroupProxyAccessor
 * verwendet.
 * 
 */

public abstract class CMGroupProxySelectPageServlet extends UMSelectPage
{

    protected static final String LCL_SEARCH_QUESTION_GROUP_LIST = "search_question_group_list";

    /**
     * Lokalisierungsschluessel
     */
    protected static final String LCL_HEADER_TITLE_GROUP_LIST = "header_title_group_list";

    protected static final String LCL_HEADER_SUBTITLE_GROUP_LIST = "header_subtitle_group_select";

    protected ListView getListView()
    {
        return new UMGroupListView(this);
    }

    /**
     * Erzeugt einen CMGroupProxyAccessor
     */
    protected CMGroupProxyAccessor getAccessor()
    {
        // A new accessor is built on each call from the global XMLAPI config and the logged-in
        // user's client.
        return new CMGroupProxyAccessor(SystemInfo.getInstance()
                .getXmlapiConfig(), getUserInfo().getClient());
    }

    protected Object get(String key)
    {
        Object result = null;

        if (key.equals("selectedLocalNavigationTabView"))
        {
            result = "viewTabGroupList";
        }
        else if (key.equals("headerTitle"))
        {
            result = getLocalizedString(LCL_HEADER_TITLE_GROUP_LIST);
        }
        else if (key.equals("headerSubtitle"))
        {
            result = getLocalizedString(LCL_HEADER_SUBTITLE_GROUP_LIST);
        }
        else if (key.equals(SearchFormView.KEY_SEARCH_QUESTION))
        {
            result = getLocalizedString(LCL_SEARCH_QUESTION_GROUP_LIST);
        }
        else
        {
            result = super.get(key);
        }

        return result;
    }

    protected List performSearch(Map dataSource) throws FatalErrorException
    {
        // The value is null when the form data holds no search text; it is put into the condition
        // as it is.
        String searchTextFieldValue = (String) dataSource
                .get(SearchFormView.KEY_SEARCH_TEXT);

        CMGroupProxyAccessor accessor = getAccessor();

        // DatenQuery
        try
        {
            Vector properties = new Vector();
            HashMap conditions = new HashMap();

            properties.add("name");
            properties.add("realName");

            conditions.put("groupText",
                    searchTextFieldValue);

            // Only name and realName are requested for each group that matches the groupText
            // condition.
            return accessor.mgetWhere(conditions, properties);
        }
        catch (LocalizableException e)
        {
            // A failed query ends the page with a fatal error rather than showing an empty list.
            throw new FatalErrorException(e);
        }
    }

    //  Lokalisiere relativ zu dieser Klasse

    public String getLocalizedString(String key)
    {
        // These overloads pass this page to the localizer, so the LCL_ keys of this class resolve
        // relative to it.
        return getLocalizer().getLocalizedString(key, this);
    }

    public String getLocalizedString(String key, Object[] parameters)
    {
        return getLocalizer().getLocalizedString(key, parameters, this);
    }

    public List getLocalizedList(List keys)
    {
        return getLocalizer().getLocalizedList(keys, this);
    }

    public List getLocalizedList(List keys, List listOfParameters)
    {
        return getLocalizer().getLocalizedList(keys, listOfParameters, this);
    }

}
