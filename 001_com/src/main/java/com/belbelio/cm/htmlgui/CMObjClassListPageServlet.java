/*
 * Builds the searchable list of object classes, with links to new, view and delete pages. get
 * names the selected navigation tab and supplies the localized header and search question texts.
 * performSearch turns the search form's data source into accessor conditions, fetches name,
 * objType and title for each match, and sorts the result before returning it.
 */
package com.belbelio.cm.htmlgui;

import com.belbelio.libs.htmlgui.FatalErrorException;
import com.belbelio.libs.htmlgui.SystemInfo;
import com.belbelio.libs.htmlgui.views.ListView;
import com.belbelio.libs.htmlgui.views.SearchFormView;
import com.belbelio.libs.jif.cm.CMObjClassAccessor;
import com.belbelio.libs.util.LocalizableException;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

public abstract class CMObjClassListPageServlet extends CMRTCListPage {
    
    /**
     * Page names this list links to; a new class is opened on the main edit page.
     */
    protected final static String PAGE_OBJ_CLASS_NEW = "CMObjClassMainEditPage.jsp";
    protected final static String PAGE_OBJ_CLASS_VIEW = "CMObjClassViewPage.jsp";
    protected final static String PAGE_OBJ_CLASS_DELETE = "CMObjClassDeletePage.jsp";
    
    protected final static String LCL_SEARCH_QUESTION_OBJCLASS_LIST =
            "search_question_objclass_list";
    protected final static String LCL_HEADER_TITLE_OBJCLASS_LIST =
            "header_title_objclass_list";
    protected final static String LCL_HEADER_SUBTITLE_OBJCLASS_LIST =
            "header_subtitle_objclass_list";
    
    protected String getNewPageName() {
        return PAGE_OBJ_CLASS_NEW;
    }
    
    protected String getViewPageName() {
        return PAGE_OBJ_CLASS_VIEW;
    }
    
    protected String getDeletePageName() {
        return PAGE_OBJ_CLASS_DELETE;
    }
    
    /**
     * A new list view, and likewise a new search form, is created on each call.
     */
    protected ListView getListView() {
        return new CMObjClassListView(this);
    }
    
    protected SearchFormView createSearchFormView() {
        return new CMObjClassSearchFormView();
    }
    
    protected Object get(String dataSourceKey) {
        if (dataSourceKey.equals("selectedLocalNavigationTabView"))
            return "viewTabObjClassList";
        else if (dataSourceKey.equals("headerTitle")) {
            return getLocalizedString(LCL_HEADER_TITLE_OBJCLASS_LIST);
        } else if (dataSourceKey.equals("headerSubtitle")) {
            return getLocalizedString(LCL_HEADER_SUBTITLE_OBJCLASS_LIST);
        } else if (dataSourceKey.equals(SearchFormView.KEY_SEARCH_QUESTION)) {
            return getLocalizedString(LCL_SEARCH_QUESTION_OBJCLASS_LIST);
        } else {
            return super.get(dataSourceKey);
        }
    }
    
    /**
     * Example: search text "art" with objType "document" gives the conditions nameLike=art and
     * objType=document. With no objType chosen, the type condition is left out, while nameLike is
     * set even when the text is null.
     */
    protected List performSearch(Map dataSource)
        throws FatalErrorException {
        String searchTextFieldValue = (String)dataSource.get(SearchFormView.KEY_SEARCH_TEXT);
        String choiceValue = (String)dataSource.get("objType");
        CMObjClassAccessor accessor =
            new CMObjClassAccessor(SystemInfo.getInstance().getXmlapiConfig(),
                                   getUserInfo().getClient());

        List results = null;
        try {
            List properties = new Vector();
            HashMap conditions = new HashMap();
            properties.add("name");
            properties.add("objType");
            properties.add("title");
            conditions.put("nameLike", searchTextFieldValue);
            if (choiceValue != null)
                conditions.put("objType", choiceValue);
            // Only these three properties are fetched per match. An accessor failure becomes
            // FatalErrorException before any sorting happens.
            results = accessor.mgetWhere(conditions, properties);                        
        } catch (LocalizableException exc) {
            throw new FatalErrorException(exc);
        }
        // sortSearch is given the list itself and its return value is ignored, so it has to
        // reorder the list in place.
        sortSearch(results);
        return results;
    }
    
    /**
     * Each localizer wrapper passes this page to the localizer along with the key and any
     * arguments.
     */
    public String getLocalizedString(String key) {
        return getLocalizer().getLocalizedString(key, this);
    }
    
    public String getLocalizedString(String key, Object[] args) {
        return getLocalizer().getLocalizedString(key, args, this);
    }
    
    public List getLocalizedList(List keys) {
        return getLocalizer().getLocalizedList(keys, this);
    }
    
    public List getLocalizedList(List values, List keys) {
        return getLocalizer().getLocalizedList(values, keys, this);
    }
}
