package com.belbelio.cm.htmlgui;

import com.belbelio.libs.htmlgui.FatalErrorException;
import com.belbelio.libs.htmlgui.HTTPURL;
import com.belbelio.libs.htmlgui.RedirectException;
import com.belbelio.libs.htmlgui.StartMicrotranException;
import com.belbelio.libs.htmlgui.SystemInfo;
import com.belbelio.libs.jif.cm.CMAttributeAccessor;
import com.belbelio.libs.jif.cm.CMObjClassAccessor;
import com.belbelio.libs.util.LocalizableException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.apache.ecs.html.Form;
import org.apache.ecs.html.Input;
import org.apache.ecs.html.PRE;

/**
 * The ObjClassViewPageServlet is the page for displaying all data of a specific object class.
 *
 */
public abstract class CMObjClassViewPageServlet extends CMRTCViewPage {
  
  /* *************************************************************************************
   * Static constants
   *************************************************************************************/
  
  protected static final String PAGE_OBJ_CLASS_LIST = "CMObjClassListPage.jsp";
  
  protected static final String PAGE_OBJ_CLASS_DELETE =
      "CMObjClassDeletePage.jsp";
  
  protected static final String PAGE_OBJ_CLASS_EDIT =
      "CMObjClassMainEditPage.jsp";
  
  protected static final String PAGE_ATTRIBUTE_GROUP_LIST =
      "CMObjClassAttributeGroupListPage.jsp";
  
  private static final String LCL_HEADER_TITLE_OBJCLASS_VIEW = "header_title_objclass_view";

  private static final String LCL_HEADER_SUBTITLE_OBJCLASS_VIEW =
      "header_subtitle_objclass_view";

  private static final String LCL_BUTTON_ATTRIBUTE_GROUP_LIST = "button_attribute_group_list";
  
  
  public static final String LCL_OBJ_CLASS_CAN_CREATE_NEWS_ITEMS = "obj_class_can_create_news_items";
  
  
  private static final String KEY_BUTTON_ATTRIBUTE_GROUP_LIST =
      "buttonObjClassAttributeGroupList";
  
  
  /* *************************************************************************************
   * Instance variables
   *************************************************************************************/
  
  /**
   * Cache for the object type for which this page is rendered
   */
  private String objectType;

  /* *************************************************************************************
   * Methods
   *************************************************************************************/
  
  /**
   * Resets all instance variables when the instance is pooled.
   */
  protected void resetInstance() {
    // Clear the cached type after the superclass reset so a pooled instance never carries the
    // previous object class's type into its next use.
    super.resetInstance();
    objectType = null;
  }
  
  /**
   * Initialize all instance variables when the instance is activated.
   */
  protected void initInstanceVariables() throws FatalErrorException {
    // Start each activation with no cached type. retrieveDataSource sets it again before
    // getFetchKeys reads it.
    objectType = null;
    super.initInstanceVariables();
  }
  
  /**
   * Reads the object class's type first and caches it, because getFetchKeys branches on it and
   * would throw NullPointerException on a null type.
   */
  protected Map retrieveDataSource() throws FatalErrorException {
    CMObjClassAccessor accessor = new CMObjClassAccessor(
        SystemInfo.getInstance().getXmlapiConfig(), getUserInfo().getClient());
    // first read the type of the object class
    try {
      // The value is cast to String, so the accessor must return a string for "objType".
      objectType = (String) accessor.get(getObjectId(), "objType");
    }
    catch (LocalizableException exception) {
      // Accessor failures are not recoverable here. They end the page as a fatal error.
      throw new FatalErrorException(exception);
    }
    return super.retrieveDataSource();
  }
  
  
  /**
   * Returns a List with all keys to fetch with <code>CMObjClassAccessor.mget</code>.
   * @return the keys of the attributes of a object class to fetch
   */
  protected List getFetchKeys() {
    // The list is copied into an ArrayList because Arrays.asList is fixed-size and the
    // type-specific keys are appended below.
    ArrayList keys = new ArrayList(Arrays.asList(new String[]{
        "name", "title", "displayTitle",
        "objType", "isEnabled",
        "createPermission", "completionCheck",
        "attributes", "presetFromParentAttributes",
        "presetAttributes", "mandatoryAttributes",
        "recordSetCallback", "validContentTypes",
        "workflowModification"}));
    // Key counts by type: publication 18 (14 base + 3 + canCreateNewsItems), document 16, template
    // 14, any other type 15.
    if (objectType.equals("publication")) {
      keys.add("bodyTemplateName");
      keys.add("validSubObjClasses");
      keys.add("validSubObjClassCheck");
    }
    // documents have a body template but no sub object classes
    else if (objectType.equals("document")) {
      keys.add("bodyTemplateName");
    }
    // Every type except "template" fetches canCreateNewsItems.
    if (!objectType.equals("template")) {
      keys.add("canCreateNewsItems");
    }
    return keys;
  }

  
  protected Map getValues(List keys) throws FatalErrorException {
    CMObjClassAccessor accessor = new CMObjClassAccessor(
        SystemInfo.getInstance().getXmlapiConfig(), getUserInfo().getClient());
    try {
      Map retrievedData = accessor.mget(getObjectId(), keys);
      // Capacity is one above the fetched count to leave room for the extra "presetAttributesKeys"
      // entry. With load factor 1, the table does not resize before it is full.
      Map results = new HashMap(retrievedData.size()+1, 1F);
      for (Iterator it = retrievedData.keySet().iterator(); it.hasNext();) {
        String key = (String) it.next();
        Object value = retrievedData.get(key);
        // localize attributes in lists, but not for valid content types
        if (value instanceof List && !key.equals("validContentTypes")) {
          if (key.equals("validSubObjClasses")) {
            results.put(key, getLocalizedObjClasses((List) value));
          }
          else {
            results.put(key, getLocalizedAttributes((List) value));
          }
        }
        else {
          // localize list keys in maps
          if (value instanceof Map) {
            Map presetMap = (Map) value;
            // An empty map is dropped from the results: neither its key nor "presetAttributesKeys"
            // is put.
            if (!presetMap.isEmpty()) {
              Map resultMap = new HashMap(presetMap.size(), 1F);
              // extra entry listing the localized keys
              ArrayList resultKeys = new ArrayList(presetMap.size());
              for (Iterator presetIt = presetMap.keySet().iterator(); presetIt.hasNext();) {
                String presetKey = (String) presetIt.next();
                Object presetValue = presetMap.get(presetKey);
                // The localized title replaces the original key, so two keys that localize to the
                // same title collapse into one entry.
                presetKey = getLocalizedAttribute(presetKey);
                resultMap.put(presetKey, presetValue);
                resultKeys.add(presetKey);
              }
              // "presetAttributesKeys" holds the localized keys in the iteration order of the
              // source map.
              results.put("presetAttributesKeys", resultKeys);
              results.put(key, resultMap);
            }
          }
          else {
            results.put(key, value);
          }
        }
      }
      return results;
    }
    catch (LocalizableException exception) {
      throw new FatalErrorException(exception);
    }
  }
  
  protected List getLocalizedObjClasses(final List objClassNames) throws LocalizableException {
    List result = objClassNames;
    // Skips the accessor call for an empty list and returns the given list itself.
    if (objClassNames.size() > 0) {
      CMObjClassAccessor accessor = new CMObjClassAccessor(
        SystemInfo.getInstance().getXmlapiConfig(), getUserInfo().getClient());
      result = accessor.localizeObjClassList(objClassNames);
    }
    return result;
  }
  
  /**
   * Returns the names of the built-in attributes, which are localized via the page localizer.
   */
  private List internalAttributes() {
    List iattrs = new Vector();
    iattrs.add("title");
    iattrs.add("contentType");
    iattrs.add("validFrom");
    iattrs.add("title");
    iattrs.add("blob");
    iattrs.add("channels");
    iattrs.add("workflowName");
    return iattrs;
  }
  
  /**
   * Adds I18N support to the attributes by translation into the current language.
   */
  protected List getLocalizedAttributes(final List attributeNames) throws LocalizableException {
    // The result lists the page-localized internal attributes first, then the accessor-localized
    // ones, so it does not keep the input order.
    final List newAtts = new Vector();
    List unlocalizedAtts = new Vector();
    final List internalAtts = internalAttributes();
    for (Iterator iterator = attributeNames.iterator(); iterator.hasNext();) {
      String name = (String) iterator.next();
      if (internalAtts.contains(name)) {
        String title = getLocalizedString(name);
        newAtts.add(title);
      }
      else {
        unlocalizedAtts.add(name);
      }
    }
    // The accessor is created only when at least one name is not internal.
    if (unlocalizedAtts.size() > 0) {
      // other attributes
      CMAttributeAccessor accessor = new CMAttributeAccessor(
        SystemInfo.getInstance().getXmlapiConfig(), getUserInfo().getClient());
      unlocalizedAtts = accessor.localizeAttributeList(unlocalizedAtts);
      // If the accessor returns null, the other attributes are dropped and only the internal ones
      // are kept.
      if (unlocalizedAtts != null) {
        newAtts.addAll(unlocalizedAtts);
      }
    }
    return newAtts;
  }
  
  /**
   * Adds I18N support to the given attribute by translation into the current language.
   */  
  protected String getLocalizedAttribute(final String attributeName) throws LocalizableException  {
    List atts = new Vector();
    atts.add(attributeName);
    // Uses the list path with a single element so internal and other attributes are resolved by
    // the same rules.
    List newAtts = getLocalizedAttributes(atts);
    return (String)newAtts.get(0);
  }
  
  
  /**
   * Returns the <b>script</b> to include in the page as HTML.
   * @param script the text of the script
   * @return the script as HTML
   */
  protected Object getScript(String script) {
    // Wraps the script text in a PRE element and returns it as markup.
    PRE pre = new PRE(script);
    return pre.toString();
  }  
  
  /**
   * Returns the page name to call if we want to edit the current object class
   * @return canonical page name as a String
   */
  protected String getEditPageName() {
    return PAGE_OBJ_CLASS_EDIT;
  }

  
  /**
   * Returns the page name to call if we want to delete the current object class
   * @return canonical page name as a String
   */
  protected String getDeletePageName() {
    return PAGE_OBJ_CLASS_DELETE;
  }
 
  /**
   * Returns the page name of the object class list
   * @return canonical page name as a String
   */
  protected String getListPageName() {
    return CMObjClassViewPageServlet.PAGE_OBJ_CLASS_LIST;
  }
  
  /**
   * Returns the page name to call if we want to list the attribute groups of the current object class
   * @return canonical page name as a String
   */
  protected String getObjClassAttributeGroupListPageName() {
    return PAGE_ATTRIBUTE_GROUP_LIST;
  }

  
  /**
   * Returns the Object of the application wide key <b>key</b>.
   * @param key the mapping key to get the value
   */
  protected Object get(String key) {
  
    if (key.equals("selectedLocalNavigationTabView")) {
      return "viewTabObjClassList";
    }
    else
    if (key.equals("headerTitle")) {
      return getLocalizedString(LCL_HEADER_TITLE_OBJCLASS_VIEW);
    }
    else
    if (key.equals("headerSubtitle")) {
      // The subtitle takes the class's display title as its parameter.
      return getLocalizedString(LCL_HEADER_SUBTITLE_OBJCLASS_VIEW, 
          new String[] { getDisplayValue("displayTitle") });
    }
    return super.get(key);
  }
  
  protected String getObjClassAttributeGroupListButtonAsHTML() {
    return getSubmitButtonAsHTML(KEY_BUTTON_ATTRIBUTE_GROUP_LIST,
      getLocalizedString(LCL_BUTTON_ATTRIBUTE_GROUP_LIST));
  }
  
  protected void actionSubmitButton()
    throws FatalErrorException, RedirectException, StartMicrotranException {
    if (isButtonPressed(KEY_BUTTON_ATTRIBUTE_GROUP_LIST)) {
      actionObjClassAttributeGroupList();
    }
    else {
      super.actionSubmitButton();
    }
  }
  
  /**
   * Redirects to the attribute group list page.
   */
  protected void actionObjClassAttributeGroupList()
    throws RedirectException {
    // The RedirectException ends request handling; control never returns to the caller.
    HTTPURL url = getURLForPage(getObjClassAttributeGroupListPageName());
    // pass the object class on to the attribute group list
    url.setValueForParameter("objClass", (String) getParameter("objClass"));
    throw new RedirectException(url);
  }  
  
  /**
   * Adds submit buttons to the <b>form</b>.
   */
  protected void addButtonsToForm(Form form) {
    super.addButtonsToForm(form);
    // hidden parameter carrying the object class name
    Input input = new Input("HIDDEN",
      "objClass", (String) get("name"));
    form.addElement(input);
    form.addElement(getObjClassAttributeGroupListButtonAsHTML());
  }
  
  /**
   * The localizer is passed this page as context for the lookup.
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
