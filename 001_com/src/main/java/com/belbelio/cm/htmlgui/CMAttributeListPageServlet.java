/*
 * Lists the content-management attributes that match a search. The page supplies the names of its
 * new, view and delete pages, a CMAttributeListView and a CMAttributeSearchFormView, and answers
 * the header, tab and search-question keys in get. performSearch reads the form's search text and
 * optional type choice, asks a CMAttributeAccessor for matching attributes, and hands the list to
 * sortSearch before returning it.
 */
package com.belbelio.cm.htmlgui;

import com.belbelio.libs.htmlgui.FatalErrorException;
import com.belbelio.libs.htmlgui.SystemInfo;
import com.belbelio.libs.htmlgui.views.ListView;
import com.belbelio.libs.htmlgui.views.SearchFormView;
import com.belbelio.libs.jif.cm.CMAttributeAccessor;
import com.belbelio.libs.util.LocalizableException;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

/**
 * Servlet for listing the attributes of the CMS.
 */

public abstract class CMAttributeListPageServlet extends CMRTCListPage {


    // CONSTANTS

    // pages
    protected static final String PAGE_ATTRIBUTE_NEW = "CMAttributeMainEditPage.jsp";
    protected static final String PAGE_ATTRIBUTE_VIEW = "CMAttributeViewPage.jsp";
    protected static final String PAGE_ATTRIBUTE_DELETE = "CMAttributeDeletePage.jsp";

    // labels
    protected static final String LCL_SEARCH_QUESTION_ATTRIBUTE_LIST  =
        "search_question_attribute_list";
    protected static final String LCL_HEADER_TITLE_ATTRIBUTE_LIST  =
        "header_title_attribute_list";
    protected static final String LCL_HEADER_SUBTITLE_ATTRIBUTE_LIST  =
        "header_subtitle_attribute_list";


    protected String getNewPageName() {
        return PAGE_ATTRIBUTE_NEW;
    }

    protected String getViewPageName() {
        return PAGE_ATTRIBUTE_VIEW;
    }

    protected String getDeletePageName() {
        return PAGE_ATTRIBUTE_DELETE;
    }

    /**
     * A new CMAttributeListView is built on each call, with this page passed in.
     */
    protected ListView getListView() {
        return new CMAttributeListView(this);
    }


    // Searching

    protected SearchFormView createSearchFormView() {
        return new CMAttributeSearchFormView();
    }

    /**
     * Four keys are answered here and every other key goes to the superclass; for example
     * "headerTitle" returns the localized text for header_title_attribute_list.
     */
    protected Object get( String key ) {
        if ( key.equals("selectedLocalNavigationTabView") ) {
            return "viewTabAttributeList";
        }
        else if ( key.equals("headerTitle") ) {
            return getLocalizedString(LCL_HEADER_TITLE_ATTRIBUTE_LIST);
        }
        else if ( key.equals("headerSubtitle") ) {
            return getLocalizedString( LCL_HEADER_SUBTITLE_ATTRIBUTE_LIST);
        }
        else if ( key.equals( SearchFormView.KEY_SEARCH_QUESTION ) ) {
            return getLocalizedString( LCL_SEARCH_QUESTION_ATTRIBUTE_LIST );
        }
        return super.get( key );
    }

    protected List performSearch(Map dataSource)
        throws
        FatalErrorException
    {
        // Both values come from the submitted data source, and either one may be null when the
        // form left it empty.
        String searchTextFieldValue =
            (String) dataSource.get(SearchFormView.KEY_SEARCH_TEXT);
        String choiceValue =
            (String)dataSource.get("type");

        // A new accessor is built for each search from the system XML API config and the current
        // user's client.
        CMAttributeAccessor cmAttributeAccessor =
            new CMAttributeAccessor(
                    SystemInfo.getInstance().getXmlapiConfig(),
                    getUserInfo().getClient());
        
        List result;
        try {
            // Only name, type and title are requested for each matching attribute.
            Vector properties = new Vector();
            Map conditions  = new HashMap();
            properties.add("name"); 
            properties.add("type"); 
            properties.add("title");

            // The nameLike condition is always set, even with a null search text, while the type
            // condition is added only when a type was chosen. A null choice therefore leaves the
            // type unrestricted.
            conditions.put("nameLike", searchTextFieldValue);
            if (choiceValue != null) {
                conditions.put("type", choiceValue);
            }                
            result = cmAttributeAccessor.mgetWhere(conditions, properties);

        } catch (LocalizableException e) {
            // Accessor failures are wrapped as FatalErrorException, so callers handle a single
            // exception type.
            throw new FatalErrorException(e);
        }               
        
        // The list is passed to sortSearch, and the same list object is then returned.
        sortSearch(result);
        return result;

    }  


	// Localization
    /**
     * Returns Localized string corresponding to the given key.
     */
    public String getLocalizedString( String key ) {
        // Each localization method delegates to the localizer and passes this page as the context.
        return getLocalizer().getLocalizedString( key, this );
    }

    /**
     * Returns Localized string corresponding to the given key with some
     * parameters inserted.
     */
    public String getLocalizedString( String key, Object[] params ) {
        return getLocalizer().getLocalizedString( key, params, this );
    }

    /**
     * Returns Localized strings corresponding to the given keys.
     */
    public List getLocalizedList( List keyList ) {
        return getLocalizer().getLocalizedList( keyList, this );
    }

    /**
     * Returns Localized strings corresponding to the given keys with some
     * parameters to insert into the strings.
     */
    public List getLocalizedList( List keyList, List argumentListList ) {
        return getLocalizer().getLocalizedList(keyList, argumentListList, this);
    }
}
