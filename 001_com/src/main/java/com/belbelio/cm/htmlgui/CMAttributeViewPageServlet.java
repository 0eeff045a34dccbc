package com.belbelio.cm.htmlgui;

import com.belbelio.libs.htmlgui.FatalErrorException;
import com.belbelio.libs.htmlgui.SystemInfo;
import com.belbelio.libs.jif.cm.CMAttributeAccessor;
import com.belbelio.libs.util.LocalizableException;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.apache.ecs.html.IMG;
import org.apache.ecs.html.PRE;

/**
 * Abstract view page for one CM attribute. It fetches in two rounds so that optional properties
 * are requested only when the attribute reports having them.
 */
public abstract class CMAttributeViewPageServlet extends CMRTCViewPage {

  protected static final String PAGE_ATTRIBUTE_LIST =
    "CMAttributeListPage.jsp";
  protected static final String PAGE_ATTRIBUTE_DELETE =
    "CMAttributeDeletePage.jsp";
  protected static final String PAGE_ATTRIBUTE_EDIT =
    "CMAttributeMainEditPage.jsp";

  // tag header_title_attribute_view Verwaltung der Attribute
  protected static final String LCL_HEADER_TITLE_ATTRIBUTE_VIEW =
    "header_title_attribute_view";

  // tag header_subtitle_attribute_view '{0}'
  protected static final String LCL_HEADER_SUBTITLE_ATTRIBUTE_VIEW =
    "header_subtitle_attribute_view";

  // tag html_editor Assistentenbasierte Bearbeitung (HTML)
  protected static final String LCL_EDIT_FIELD_TYPE_HTML = "html_editor";


  protected Map getValues(List list) {
    return null;
  }


  /**
   * This method is called to retrieve the hash containing the data
   * of the object to be displayed. It is called once the first time
   * something is retrieved from the CMAttributeViewPageServlet.
   * It also calls getFetchKeys() of the CMAttributeViewPageServlet,
   * and uses the returned list to fetch the additional data.
   */
  protected Map retrieveDataSource() throws FatalErrorException {
    CMAttributeAccessor accessor = new CMAttributeAccessor(
                                       SystemInfo.getInstance().getXmlapiConfig(),
                                       getUserInfo().getClient());
    try {
      // The first round fetches only "getKeys", the list of property names this attribute offers.
      // That list decides which optional keys go into the second round.
      Map result = accessor.mget(getObjectId(), getBasicFetchKeys());
      List getKeys = (List) result.get("getKeys");
      // The list is copied into a new Vector so that adding optional keys never changes the list
      // that an overriding getFetchKeys returned.
      List allFetchKeys = new Vector(getFetchKeys());
      
      // Each optional key is added only if getKeys lists it, so the second mget never asks for a
      // property this attribute lacks.
      if (getKeys.contains("values"))
        allFetchKeys.add("values");
      if (getKeys.contains("displayValueCallback"))
        allFetchKeys.add("displayValueCallback");
      if (getKeys.contains("callback"))
        allFetchKeys.add("callback");
      if (getKeys.contains("wantedTags"))
        allFetchKeys.add("wantedTags");
      if (getKeys.contains("editFieldSpec"))
        allFetchKeys.add("editFieldSpec");
      
      // The second result is merged over the first, so on a shared key the later value wins.
      // "getKeys" stays in the returned map.
      result.putAll(accessor.mget(getObjectId(), allFetchKeys));
      return result;
    } catch (LocalizableException e) {
      // A failure in either round aborts the page as a fatal error, and no partial map is
      // returned.
      throw new FatalErrorException(e);
    }
  }


  /**
   * This method returns the keys that have to be fetched from the basic
   * CMAttribute.
   */
  protected List getBasicFetchKeys() {
    List keys = new Vector(Arrays.asList(new String[] {
                               "getKeys",
                           }));
    return keys;
  }


  /**
   * This method returns the keys that have to be fetched from the
   * CMAttribute. It has to return a list of
   * attribute names. Eg:
   * <pre>
   *  protected List getFetchKeys() {
   *    List keys = new Vector(Arrays.asList(new String[] {
   *                               "name",
   *                               "author",
   *                               "title",
   *                            }));
   *    return keys;
   *  }
   * </pre>
   */
  protected List getFetchKeys() {
    List keys = new Vector(Arrays.asList(new String[] {
                               "name",
                               "displayTitle",
                               "localizedHelpText",
                               "isSearchableInCM",
                               "isSearchableInTE",
                               "title",
                               "type"
                           }));
    return keys;
  }

  /**
   * This method wraps a String in a PRE element.
   */
  protected Object getScript(String script) {
    PRE scriptTag = new PRE(script);
    return scriptTag.toString();
  }

  /**
   * This method converts the editFieldSpec Map into the the AE-entry of our 
   * AE/TE selection of a field.
   */
   
  protected String getEditFieldType(){
    // Only the "type" entry of the spec matters, and other entries are skipped. Returns null when
    // there is no "type" entry.
    String type = null;
    Map spec = (Map) get("editFieldSpec");
    if (spec == null)
      return null;
    Iterator keys = spec.keySet().iterator();
    while (keys.hasNext()){
      String key = (String) keys.next();
      Object value = spec.get(key);
      if (key.equals("type")){
        // The type "html" returns the dedicated html_editor label at once. Any other type value is
        // itself used as the localization tag.
        if (value.equals("html")){
          return getLocalizedString(LCL_EDIT_FIELD_TYPE_HTML);
        }
        type = getLocalizedString(value.toString());
      }
    }
    return type;
  }
  
  /**
   * Returns the name of the attribute edit page.
   */
  protected String getEditPageName() {
    return PAGE_ATTRIBUTE_EDIT;
  }


  /**
   * Returns the name of the attribute delete page.
   */
  protected String getDeletePageName() {
    return PAGE_ATTRIBUTE_DELETE;
  }


  /**
   * Return either PAGE_ATTRIBUTE_LIST or define a subclass that
   * returns this sublassses name.
   */
  protected String getListPageName() {
    return PAGE_ATTRIBUTE_LIST;
  }


  protected Object get(String key) {
    // These keys are answered by this page, and any other key falls through to the superclass. The
    // subtitle fills '{0}' with the display title.
    if (key.equals("selectedLocalNavigationTabView")) {
      return "viewTabAttributeList";
    } else if (key.equals("headerTitle")) {
      return getLocalizedString(LCL_HEADER_TITLE_ATTRIBUTE_VIEW);
    } else if (key.equals("headerSubtitle")) {
      return getLocalizedString(LCL_HEADER_SUBTITLE_ATTRIBUTE_VIEW,
                                new String[] {
                                  getDisplayValue("displayTitle"),
                                });
    } else {
      return super.get(key);
    }
  }


 /**
  * For an attribute on page level get the HTML for an icon showing the
  * attribute type.
  */
  protected String getAttributeTypeIcon(String attributeCSSid) {
    // Builds the icon file name from the id, e.g. "string" gives "attribute.string.gif". The same
    // id is the localization tag for alt and title.
    String attributeCSSidIconName = 
      new StringBuffer()
        .append("attribute.")
        .append(attributeCSSid)
        .append(".gif").toString();
    IMG icon = new IMG(getImageURL(attributeCSSidIconName).toString(),0);
    icon.setAlt(getLocalizedString(attributeCSSid));
    icon.setTitle(getLocalizedString(attributeCSSid));
    return icon.toString(); 

  }
  
  /**
   * These delegate to the localizer and pass this page as the lookup context, the same way on
   * every page of this package.
   */
  public String getLocalizedString(String aTag) {
    return getLocalizer().getLocalizedString(aTag, this);
  }

  public String getLocalizedString(String aTag, Object[] args) {
    return getLocalizer().getLocalizedString(aTag, args, this);
  }

  public List getLocalizedList(List aTagList) {
    return getLocalizer().getLocalizedList(aTagList, this);
  }

  public List getLocalizedList(List aTagList, List aDefaultList) {
    return getLocalizer().getLocalizedList(aTagList, aDefaultList, this);
  }
}
