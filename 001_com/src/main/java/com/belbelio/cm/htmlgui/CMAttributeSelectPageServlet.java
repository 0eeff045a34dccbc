/*
 * Abstract page for picking attributes: it searches attributes by name and filters out those that
 * may not be chosen. performSearch builds a CMAttributeAccessor from the system info and fetches
 * rows holding only name, title and type. CMAttributeListView renders those rows. isGoodFor reads
 * state from the microtran: a map of attribute titles already picked, plus two Boolean flags that
 * limit the rows to signature or non-signature types. get supplies the tab, header and search
 * question texts.
 */
package com.belbelio.cm.htmlgui;

import com.belbelio.libs.htmlgui.FatalErrorException;
import com.belbelio.libs.htmlgui.Microtran;
import com.belbelio.libs.htmlgui.views.ListView;
import com.belbelio.libs.htmlgui.views.SearchFormView;
import com.belbelio.libs.jif.cm.CMAttributeAccessor;
import com.belbelio.libs.util.LocalizableException;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public abstract class CMAttributeSelectPageServlet extends CMSelectPage {

  private static Log _log =
      LogFactory.getLog(CMAttributeSelectPageServlet.class);


  /**
   * These localizer keys must exist in the resources as written; the subtitle key ends in
   * "select", not "list".
   */
  protected final static String LCL_SEARCH_QUESTION_ATTRIBUTE_LIST =
      "search_question_attribute_list";

  protected final static String LCL_HEADER_TITLE_ATTRIBUTE_LIST =
      "header_title_attribute_list";

  protected final static String LCL_HEADER_SUBTITLE_ATTRIBUTE_LIST =
      "header_subtitle_attribute_select";

  /**
   * Public microtran attribute names whose Boolean values isGoodFor reads to keep only signature
   * attributes or only non-signature ones.
   */
  public final static String KEY_SEARCH_SIGNATURE_ATTRIBUTES =
      "signatureAttributes";

  public final static String KEY_SEARCH_WITHOUT_SIGNATURE_ATTRIBUTES =
      "withoutSignatureAttributes";

  protected ListView getListView() {
    return new CMAttributeListView(this);
  }

  /**
   * Answers the keys this page owns and passes every other key to the parent page.
   */
  protected Object get(String key) {
    if (key.equals("selectedLocalNavigationTabView")) {
      return "viewTabAttributeList";
    } else if (key.equals("headerTitle")) {
      return getLocalizedString(LCL_HEADER_TITLE_ATTRIBUTE_LIST);
    } else if (key.equals("headerSubtitle")) {
      return getLocalizedString(LCL_HEADER_SUBTITLE_ATTRIBUTE_LIST);
    } else if (key.equals(SearchFormView.KEY_SEARCH_QUESTION)) {
      return getLocalizedString(LCL_SEARCH_QUESTION_ATTRIBUTE_LIST);
    }
    return super.get(key);
  }

  /**
   * Returns the rows whose name matches the entered text, each holding only name, title and type;
   * isGoodFor relies on name and type being present.
   */
  protected List performSearch(Map dataSource) throws FatalErrorException {
    String searchTextFieldValue =
      (String) dataSource.get(SearchFormView.KEY_SEARCH_TEXT);

    final CMSystemInfo systemInfo = getSystemInfo();

    // A new accessor is built for each search from the system info's XML API configuration and
    // client.
    CMAttributeAccessor accessor =
      new CMAttributeAccessor(systemInfo.getXmlapiConfig(), systemInfo.getClient());

    List results = null;
    try {
      Vector properties = new Vector();
      HashMap conditions = new HashMap();
      properties.add("name");
      properties.add("title");
      properties.add("type");
      // The raw search text goes in as the nameLike condition, unchanged even when empty or
      // absent.
      conditions.put("nameLike", searchTextFieldValue);
      results = accessor.mgetWhere(conditions, properties);
    }
    catch (LocalizableException exception) {
      throw new FatalErrorException(exception);
    }
    // The return value of sortSearch is ignored; the list passed in is what gets returned.
    sortSearch(results);
    return results;
  }

  /**
   * A missing flag and a false flag both give false, so this filter is off unless the flag was set
   * to true.
   */
  private boolean isSignatureAttributeSearch() {
    Boolean isSignatureAttributeSearch;
    Microtran microtran = getMicrotran();
    isSignatureAttributeSearch = (Boolean) microtran
        .getAttribute(KEY_SEARCH_SIGNATURE_ATTRIBUTES);
    if (isSignatureAttributeSearch != null) {
      if (isSignatureAttributeSearch.booleanValue()) {
        return true;
      } else {
        return false;
      }
    }
    return false;
  }

  private boolean isWithoutSignatureAttributeSearch() {
    Boolean isWithoutSignatureAttributeSearch;
    Microtran microtran = getMicrotran();
    isWithoutSignatureAttributeSearch = (Boolean) microtran
        .getAttribute(KEY_SEARCH_WITHOUT_SIGNATURE_ATTRIBUTES);
    if (isWithoutSignatureAttributeSearch != null) {
      if (isWithoutSignatureAttributeSearch.booleanValue()) {
        return true;
      } else {
        return false;
      }
    }
    return false;
  }

  /**
   * Rejects any attribute whose name is already a key in the microtran's title map. The
   * without-signature flag is checked before the signature flag, so with both set, a row of type
   * "signature" gives false. With neither set, every remaining row passes.
   */
  protected boolean isGoodFor(Map destinationObjectProperties,
      String sourceObjectId) {
    _log.debug(destinationObjectProperties.toString());
    Map selectedAttributeTitles =
        (Map) getMicrotran().getAttribute(CMObjClassMainEditPageServlet.KEY_ATTRIBUTE_TITLES);
    String name = (String) destinationObjectProperties.get("name");
    if (null != selectedAttributeTitles &&
        null != selectedAttributeTitles.get(name)) {
      return false;
    }
    if (destinationObjectProperties == null) {
      return false;
    } else if (isWithoutSignatureAttributeSearch()) {
      String type = (String) destinationObjectProperties.get("type");
      return !"signature".equals(type);
    } else if (isSignatureAttributeSearch()) {
      String type = (String) destinationObjectProperties.get("type");
      return "signature".equals(type);
    } else {
      return true;
    }
  }

  /**
   * Each localization helper delegates to the page's localizer and passes this page as the lookup
   * context.
   */
  public String getLocalizedString(String key) {
    return getLocalizer().getLocalizedString(key, this);
  }

  public String getLocalizedString(String key, Object[] arguments) {
    return getLocalizer().getLocalizedString(key, arguments, this);
  }

  public List getLocalizedList(List list) {
    return getLocalizer().getLocalizedList(list, this);
  }

  public List getLocalizedList(List list, List arguments) {
    return getLocalizer().getLocalizedList(list, arguments, this);
  }

}
