package com.belbelio.cm.htmlgui;

import com.belbelio.libs.htmlgui.FatalErrorException;
import com.belbelio.libs.htmlgui.views.ListView;
import com.belbelio.libs.htmlgui.views.SearchFormView;
import com.belbelio.libs.jif.um.UMUserAccessor;
import com.belbelio.libs.util.LocalizableException;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

/**
 * Servlet zur Anzeige der Benutzer als Uebersichts-Liste der JSP-Schicht.
 */
public abstract class UMUserListPageServlet extends UMListPage {

  // Konstanten
  protected static final String PAGE_USER_NEW = "UMUserEditPage.jsp";
  protected static final String PAGE_USER_VIEW = "UMUserViewPage.jsp";
  protected static final String PAGE_USER_DELETE = "UMUserDeletePage.jsp";

  protected static final String LCL_SEARCH_QUESTION_USER_LIST = "search_question_user_list";
  protected static final String LCL_HEADER_TITLE_USER_LIST = "header_title_user_list";
  protected static final String LCL_HEADER_SUBTITLE_USER_LIST = "header_subtitle_user_list";

  /** Signalisiert den Name der New-Page. */
  protected String getNewPageName() {
    return UMUserListPageServlet.PAGE_USER_NEW;
  }

  /** Signalisiert den Name der View-Page. */
  protected String getViewPageName() {
    return UMUserListPageServlet.PAGE_USER_VIEW;
  }

  /** Signalisiert den Name der Delete-Page. */
  protected String getDeletePageName() {
    return UMUserListPageServlet.PAGE_USER_DELETE;
  }

  /** List-View. */
  protected ListView getListView() {
    // A new list view is created on every call.
    return new UMUserListView(this);
  }

  /** Liefert die seitenspezifischen Werte, sonst die der Oberklasse. */
  protected Object get(String key) {
    if (key.equals("selectedLocalNavigationTabView")) {
      // Marks the user-list tab as selected in the local navigation.
      return "viewTabUserList";
    }
    else if (key.equals("headerTitle")) {
      return getLocalizedString(UMUserListPageServlet.LCL_HEADER_TITLE_USER_LIST);
    }
    else if (key.equals("headerSubtitle")) {
      return getLocalizedString(UMUserListPageServlet.LCL_HEADER_SUBTITLE_USER_LIST);
    }
    else if (key.equals(SearchFormView.KEY_SEARCH_QUESTION)) {
      return getLocalizedString(UMUserListPageServlet.LCL_SEARCH_QUESTION_USER_LIST);
    }
    else {
      return super.get(key);
    }
  }

  /**
   * Try to find a potential matching user object with the customised text search string for the
   * Search View results.
   */
  protected List performSearch(Map dataSource) throws FatalErrorException {
    // Suchtext aus der Datenquelle holen.
    String searchTextFieldValue = (String) dataSource.get(SearchFormView.KEY_SEARCH_TEXT);

    CMSystemInfo systemInfo = getSystemInfo();
    UMUserAccessor accessor = new UMUserAccessor(systemInfo.getXmlapiConfig(), systemInfo.getClient());
    List results = null;

    try {
      // These properties feed the row view: login for the link and primary key, realName, email
      // and groups for the columns.
      Vector properties = new Vector();

      HashMap conditions = new HashMap();
      properties.add("login");
      properties.add("realName");
      properties.add("email");
      properties.add("groups");

      // The search text is passed unchanged as the "userText" condition, null if the field is
      // missing from the data source.
      conditions.put("userText", searchTextFieldValue);

      results = accessor.mgetWhere(conditions, properties);
    }
    catch (LocalizableException exception) {
      throw new FatalErrorException(exception);
    }

    // Die Darstellung sollte sortiert sein.
    sortSearch(results);

    return results;
  }

  /** Signalisiert den Namen der Primaerschlüssels der abzubildenden Mengen als String. */
  protected String getPrimaryKeyOfListedObjects() {
    // Must be one of the properties fetched in performSearch, since rows are identified by it.
    return "login";
  }

  /**
   * Aktuelle Lokalisierung hinsichtlich this.
   *
   * @param key
   *          der Schlüssel für die anzugebende Lokalisierung.
   * @return zu key lokalisierter String
   */
  public String getLocalizedString(String key) {
    return getLocalizer().getLocalizedString(key, this);
  }

  /**
   * Aktuelle Lokalisierung hinsichtlich this.
   *
   * @param key
   *          der Schlüssel für die anzugebende Lokalisierung.
   * @param params
   *          die Parameter für die Formatierung des mit key referenzierten Lokalisierungstexts.
   * @return zu key lokalisierter und mit params formatierter String
   */
  public String getLocalizedString(String key, Object[] params) {
    return getLocalizer().getLocalizedString(key, params, this);
  }

  /**
   * Aktuelle Lokalisierung hinsichtlich this.
   *
   * @param keyList
   *          die Schlüssel für die anzugebende Lokalisierung.
   * @return die Liste der zu den Schlüsseln lokalisierten Strings
   */
  public List getLocalizedList(List keyList) {
    return getLocalizer().getLocalizedList(keyList, this);
  }

  /**
   * Aktuelle Lokalisierung hinsichtlich this.
   *
   * @param keyList
   *          die Schlüssel für die anzugebende Lokalisierung.
   * @param paramsList
   *          die Parameter für die Formatierung der Lokalisierungstexte.
   * @return die Liste der zu den Schlüsseln lokalisierten und formatierten Strings
   */
  public List getLocalizedList(List keyList, List paramsList) {
    return getLocalizer().getLocalizedList(keyList, paramsList, this);
  }
}
