package com.belbelio.cm.htmlgui;

import com.belbelio.libs.htmlgui.FatalErrorException;
import com.belbelio.libs.htmlgui.Microtran;
import com.belbelio.libs.htmlgui.views.ListView;
import com.belbelio.libs.htmlgui.views.SearchFormView;
import com.belbelio.libs.jif.cm.CMObjClassAccessor;
import com.belbelio.libs.util.LocalizableException;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

/**
 * Servlet to select an object class.
 * This class is abstract.
 */
public abstract class CMObjClassSelectPageServlet extends CMSelectPage {
    // ---------------------------------------------------------------
    // protected
    // ---------------------------------------------------------------

    // name of localized strings for the search question, header title and subtitle of this page
    protected static final String LCL_SEARCH_QUESTION_OBJCLASS_LIST 
        = "search_question_objclass_list";
    protected static final String LCL_HEADER_TITLE_OBJCLASS_LIST 
        = "header_title_objclass_list";
    /**
     * The title key is shared with the list page, but the subtitle uses a key specific to
     * selection.
     */
    protected static final String LCL_HEADER_SUBTITLE_OBJCLASS_LIST 
        = "header_subtitle_objclass_select";

    // ---------------------------------------------------------------
    // Servlet implementation
    // ---------------------------------------------------------------

    /**
     * Returns the list view.
     */
    protected ListView getListView() {
        return new CMObjClassListView(this);
    }

    /**
     * Gets the underlying object for key
     * @param key the object's key
     * @return the object to which key has been bound
     */
    protected Object get(String key){
        if (key.equals("selectedLocalNavigationTabView"))
            return "viewTabObjCLassList";

        if (key.equals("headerTitle"))
            return getLocalizedString(LCL_HEADER_TITLE_OBJCLASS_LIST);

        if (key.equals("headerSubtitle"))
            return getLocalizedString(LCL_HEADER_SUBTITLE_OBJCLASS_LIST);
        
        if (key.equals(SearchFormView.KEY_SEARCH_QUESTION)) {
            return getLocalizedString(LCL_SEARCH_QUESTION_OBJCLASS_LIST);
        }

        return super.get(key);
    }

    /**
     * Searches the object classes by name.
     */
    protected List performSearch(Map dataSource) throws FatalErrorException {
        // This page filters by name only; it has no object type filter.
        String searchTextFieldValue = (String)dataSource.get(SearchFormView.KEY_SEARCH_TEXT);

        CMSystemInfo systemInfo = getSystemInfo();

        //search
        CMObjClassAccessor accessor = new CMObjClassAccessor(systemInfo.getXmlapiConfig(), systemInfo.getClient());
        List result = null;

        try {
            List wantedProperties = new Vector();
            Map searchProperties = new HashMap();

            // These properties feed the list view. "name" is its primary key, and the rows read
            // "title" and "objType".
            wantedProperties.add("name");
            wantedProperties.add("title");
            wantedProperties.add("objType");

            searchProperties.put("nameLike", searchTextFieldValue);

            // Accessor failures are rethrown as FatalErrorException. On success the result is
            // sorted in place by sortSearch.
            result = accessor.mgetWhere(searchProperties, wantedProperties);

        } catch (LocalizableException e) {
            //fatalError handling
            throw new FatalErrorException(e);
        }

        //sort
        sortSearch(result);

        return result;
    }

    /**
     * Indicates if the selection is restricted to valid object classes
     * @return true in this case, else false
     */
    private boolean isValidObjClassSearch(){
        Microtran microtran = getMicrotran();
        // The restriction flag comes from the microtran attribute KEY_SEARCH_VALID_OBJ_CLASS. A
        // missing flag counts as false.
        Boolean isValidObjClassSearch = (Boolean)microtran.getAttribute(KEY_SEARCH_VALID_OBJ_CLASS);
        if (isValidObjClassSearch != null)
            return isValidObjClassSearch.booleanValue();
        else
            return false;
    }

    /**
     * Indicates if the selection is restricted to valid sub object classes
     * @return true in this case, else false
     */
    private boolean isValidSubObjClassSearch(){
        Microtran microtran = getMicrotran();
        // A missing flag counts as false.
        Boolean isValidSubObjClassSearch = (Boolean)microtran.getAttribute(KEY_SEARCH_VALID_SUB_OBJ_CLASS);
        if (isValidSubObjClassSearch != null)
            return isValidSubObjClassSearch.booleanValue();
        else
            return false;
    }

    /**
     * Filters the selectable object classes to the valid ones if such a restriction is set.
     * @param destinationObjectProperties the properties of the object class
     * @param objectClassName not used
     * @return true or false
     */
    protected boolean isGoodFor(Map destinationObjectProperties, String objectClassName) {

        // Without properties there is no class name to check, so the entry is never selectable.
        if (null == destinationObjectProperties){
            return false;
        }

        // When both flags are set, the valid-class restriction is checked and the sub-class flag
        // is ignored. With neither flag set, every object class is selectable.
        if (isValidObjClassSearch())
            return isValidObjClass((String)destinationObjectProperties.get("name"));

        else if (isValidSubObjClassSearch())
            return isValidSubObjClass((String)destinationObjectProperties.get("name"));

        else
            return true;
        }

    /**
     * Checks whether the object class is contained in the valid object classes
     * @param selectedObjClass
     * @return true or false
     */
    protected boolean isValidObjClass(String selectedObjClass){
        // A missing list of valid classes makes nothing selectable under the restriction. Names
        // are matched with List.contains, i.e. by equals.
        List validGroups = (List)getFromTopLevelView(KEY_VALID_OBJ_CLASSES);
        if (null == validGroups)
            return false;
        else
            return validGroups.contains(selectedObjClass);
        }

    /**
     * Checks whether the object class is contained in the valid object classes
     * @param selectedObjClass
     * @return true or false
     */
    protected boolean isValidSubObjClass(String selectedObjClass){
        // This reads the same top level view entry, KEY_VALID_OBJ_CLASSES. A missing list again
        // makes nothing selectable.
        List validGroups = (List)getFromTopLevelView(KEY_VALID_OBJ_CLASSES);
        if (null == validGroups)
            return false;
        else
            return validGroups.contains(selectedObjClass);
    }

    // ---------------------------------------------------------------
    // localization
    // ---------------------------------------------------------------

    /**
     * Gets a localized version of <var>key</var>.
     *
     * @see com.belbelio.libs.htmlgui.Localizer#getLocalizedString(String, com.belbelio.libs.htmlgui.StatelessPage)
     */
    public String getLocalizedString(String key) {
        // The localization methods pass this page as the context for resolving keys.
        return getLocalizer().getLocalizedString(key, this);
    }

    /**
     * Gets a localized version of <var>key</var>, with placeholders replaced
     * by the objects in <var>values</var>.
     *
     * @see com.belbelio.libs.htmlgui.Localizer#getLocalizedString(String, Object[], com.belbelio.libs.htmlgui.StatelessPage)
     */
    public String getLocalizedString(String key, Object[] values) {
        return getLocalizer().getLocalizedString(key, values, this);
    }

    /**
     * Gets a list of localized versions from keys in the input list.
     *
     * @see com.belbelio.libs.htmlgui.Localizer#getLocalizedList(List, com.belbelio.libs.htmlgui.StatelessPage)
     */
    public List getLocalizedList(List list) {
        return getLocalizer().getLocalizedList(list, this);
    }

    /**
     * This version handles an additional list of format values which will be
     * used to replace placeholders in the items of <var>list</var>.
     *
     * @see com.belbelio.libs.htmlgui.Localizer#getLocalizedList(List, List, com.belbelio.libs.htmlgui.StatelessPage)
     */
    public List getLocalizedList(List keys, List values) {
        return getLocalizer().getLocalizedList(keys, values, this);
    }

    /**
     * keys for the restriction of the selectable object classes
     */
    public static final String KEY_SEARCH_VALID_OBJ_CLASS = "validObjClass";
    public static final String KEY_SEARCH_VALID_SUB_OBJ_CLASS = "validSubObjClass";
    /**
     * The two search keys above equal the microtran attribute names read by the restriction
     * checks. KEY_VALID_OBJ_CLASSES names the top level view entry holding the allowed class
     * names.
     */
    public static final String KEY_VALID_OBJ_CLASSES = "validObjClasses";
}
