/*
 * Shared base for the object class edit pages: it loads, stores and creates object classes through
 * the object class accessor and offers helpers for subclasses. A fresh accessor is built for each
 * operation from the system XML API configuration and the user's client. Installed languages and
 * attribute data are read from the top-level view under fixed keys, so each getter returns null
 * until something has stored its value there. Attribute edit fields use keys of the form
 * attribute_<name>_<suffix>, which the key helpers build and take apart.
 */
package com.belbelio.cm.htmlgui;

import com.belbelio.libs.htmlgui.FatalErrorException;
import com.belbelio.libs.htmlgui.SystemInfo;
import com.belbelio.libs.jif.cm.CMObjClassAccessor;
import com.belbelio.libs.util.LocalizableException;

import java.util.List;
import java.util.Map;

public abstract class CMObjClassEditPageServlet extends com.belbelio.cm.htmlgui.CMEditPage {
    protected static String KEY_ALL_WORKFLOW_NAMES = "allWorkflowNames";
    protected static String KEY_ALL_WORKFLOW_TITLES = "allWorkflowTitles";
    protected static String KEY_ALL_OBJ_CLASS_NAMES = "allObjClassNames";
    protected static String KEY_ALL_OBJ_CLASS_TITLES = "allObjClassTitles";
    protected static String KEY_ALL_ATTRIBUTE_NAMES = "allAttributeNames";
    protected static String KEY_ALL_ATTRIBUTE_TITLES = "allAttributeTitles";
    protected static String KEY_ALL_GLOBAL_PERMISSIONS = "globalPermission";
    
    protected final static String LCL_OBJ_CLASS_NAME = "obj_class_name";
    protected final static String LCL_OBJ_CLASS_TITLE = "obj_class_title";
    
    /**
     * Top-level view keys read by getAllAttributeData and getAllValidAttributeNames.
     */
    protected final static String KEY_ALL_ATTRIBUTES_DATA = "allAttributesData";
    protected final static String KEY_ALL_VALID_ATTRIBUTES_NAMES = "allAttributesNames";
    
    public static final String KEY_ATTRIBUTE_PRESET_OPTION = "attributePresetOption";
    public static final String KEY_ATTRIBUTE_PRESET = "attributePreset";
    public static final String KEY_ATTRIBUTE_MANDATORY = "attributeMandatory";

    public static final String KEY_ATTRIBUTE_OPTION_MANDATORY = "obj_class_option_attribute_mandatory";
    public static final String KEY_ATTRIBUTE_OPTION_NOT_PRESET = "obj_class_option_attribute_not_preset";
    public static final String KEY_ATTRIBUTE_OPTION_PRESET_FROM_PARENT = "obj_class_option_attribute_preset_from_parent";
    public static final String KEY_ATTRIBUTE_OPTION_PRESET = "obj_class_option_attribute_preset";
    public static final String KEY_ATTRIBUTE_OPTION_BODY_TEMPLATE = "obj_class_option_attribute_body_template";
  
    // =====================================================================
    // page names
    
    protected final static String PAGE_OBJ_CLASS_VIEW = "CMObjClassViewPage.jsp";
    
    /**
     * After the parent's reset, turns on the check for changes made by others, so every reset
     * instance starts with it enabled.
     */
    protected void resetInstance() {
        super.resetInstance();
        setWantCheckIfObjectWasChangedByOthers(true);
    }

    /**
     * Fetches the given keys of the current object class in one mget call. Lookup failures become
     * FatalErrorException.
     */
    protected Map getValues(List keys) throws FatalErrorException {
        CMObjClassAccessor accessor =
            new CMObjClassAccessor(SystemInfo.getInstance().getXmlapiConfig(),
                                   getUserInfo().getClient());
        try {
            return accessor.mget(getObjectId(), keys);
        } catch (LocalizableException exc) {
            throw new FatalErrorException(exc);
        }
    }
    
    protected String getViewPageName() {
        return PAGE_OBJ_CLASS_VIEW;
    }
    
    /**
     * Writes the whole data source map onto the current object class. A LocalizableException
     * passes on to the caller.
     */
    protected void storeObjectFromDataSource(Map dataSource)
        throws LocalizableException {
        CMObjClassAccessor accessor = 
            new CMObjClassAccessor(SystemInfo.getInstance().getXmlapiConfig(), 
                                   getUserInfo().getClient());
        accessor.set(getObjectId(), dataSource);
    }
    
    /**
     * Creates the object class from the data source and returns the name field of the map that
     * create answers with, cast to String.
     */
    protected String createNewObjectFromDataSource(Map dataSource)
        throws LocalizableException {
        CMObjClassAccessor accessor =
            new CMObjClassAccessor(SystemInfo.getInstance().getXmlapiConfig(),
                                   getUserInfo().getClient());
        Map result = accessor.create(dataSource);
        return (String)result.get("name");
    }

    /**
     * A null objType counts as not a publication, so this check and the two after it return false
     * instead of throwing when the type is missing.
     */
    protected boolean isPublication() {
        String objType = (String) get("objType");
        if (objType != null)
            return objType.equals("publication");
        else
            return false;
    }

    protected boolean isDocument() {
        String objType = (String) get("objType");
        if (objType != null)
            return objType.equals("document");
        else
            return false;
    
    }

    protected boolean isTemplate() {
        String objType = (String) get("objType");
        if (objType != null)
            return "template".equals(objType);
        else
            return false;
    }

    /**
     * Example: key "title" gives "attribute_title_". The trailing underscore separates the name
     * from any suffix that makeAttributeViewKey appends.
     */
    protected String makeAttributeBaseKey(String key) {
        StringBuffer buffer = new StringBuffer();
        buffer.append("attribute_");
        buffer.append(key);
        buffer.append("_");
    
        return buffer.toString();
    }

    /**
     * Takes the text after the first "attribute_" up to the last underscore. Example: in
     * "attribute_title_preset", "attribute_" is at 0 and the last underscore at 15, giving
     * substring(10, 15) = "title". Names such as "my_name" survive because the cut uses the last
     * underscore, so the suffix must contain none.
     */
    protected String getAttributeNameFromBaseKey(String key) {
        return key.substring(key.indexOf("attribute_") +
                             "attribute_".length(),
                             key.lastIndexOf("_"));
    }

    /**
     * Example: key "title" and suffix "preset" give "attribute_title_preset".
     */
    protected String makeAttributeViewKey(String key, String suffix) {
        return makeAttributeBaseKey(key) + suffix;
    }
    
    /**
     * Stores the installed languages in the top-level view. getInstalledLanguages returns null
     * until this has run.
     */
    protected void fetchInstalledLanguages() {
        setToTopLevelView("installedLanguages",
                          SystemInfo.getInstance().getInstalledLanguages());
    }
    
    protected List getInstalledLanguages() {
        return (List)getFromTopLevelView("installedLanguages");
    }

    /**
     * These four checks are exact, case-sensitive comparisons with a fixed attribute name, and a
     * null name gives false.
     */
    protected boolean isBodyAttribute(String attributeName) {
        return "blob".equals(attributeName);
    }

    protected boolean isContentTypeAttribute(String attributeName) {
        return "contentType".equals(attributeName);
    }

    protected boolean isChannelsAttribute(String attributeName) {
        return "channels".equals(attributeName);
    }

    protected boolean isWorkflowNameAttribute(String attributeName) {
        return "workflowName".equals(attributeName);
    }
    
    protected Map getAllAttributeData() {
        return (Map)getFromTopLevelView(KEY_ALL_ATTRIBUTES_DATA);
    }
    
    protected List getAllValidAttributeNames() {
        return (List)getFromTopLevelView(KEY_ALL_VALID_ATTRIBUTES_NAMES);
    }
    
    /**
     * Comes from a static method of the deep-get attribute accessor, not from the top-level view.
     */
    protected List getAllInternalAttributeNames() {
        return CMDeepGetAttributeDataAccessor.getAllInternalAttributes();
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
