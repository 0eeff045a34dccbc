/*
 * Lists users for selection. The search text from the submitted data source drives a single
 * accessor query, each matching user comes back with login, real name, email and groups, and the
 * rows are shown through a user list view. Header title, subtitle and the search prompt are
 * resolved from localization keys in get, and every other key is handed to the superclass. The
 * localization helpers delegate to the page localizer with this page as context.
 */
package com.belbelio.cm.htmlgui;

import com.belbelio.libs.htmlgui.FatalErrorException;
import com.belbelio.libs.htmlgui.SystemInfo;
import com.belbelio.libs.htmlgui.views.ListView;
import com.belbelio.libs.htmlgui.views.SearchFormView;
import com.belbelio.libs.jif.cm.CMUserProxyAccessor;
import com.belbelio.libs.util.LocalizableException;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

/**
 * Abstract Superclass for any user select page.
 *
 */
public abstract class CMUserProxySelectPageServlet extends UMSelectPage {

  /* *************************************************************************************
   * Static constants
   *************************************************************************************/

  protected static final String LCL_SEARCH_QUESTION_USER_LIST =
      "search_question_user_list";

  protected static final String LCL_HEADER_TITLE_USER_LIST =
      "header_title_user_list";

  protected static final String LCL_HEADER_SUBTITLE_USER_LIST =
      "header_subtitle_user_select";

  /* *************************************************************************************
   * Methods
   *************************************************************************************/

  /**
   * Returns a {@link UMUserListView}.
   */
  protected ListView getListView() {
    return new UMUserListView(this);
  }

  /**
   * Returns the Object of the application wide key <b>key</b>.
   */
  protected Object get(final String key) {
    // Keys are checked in this order, and only these four are answered here; any other key falls
    // through to the superclass at the end.
    if (key.equals("selectedLocalNavigationTabView")) {
      return "viewTabUserList";
    }
    else
    if (key.equals("headerTitle")) {
      return getLocalizedString(LCL_HEADER_TITLE_USER_LIST);
    }
    else
    if (key.equals("headerSubtitle")) {
      return getLocalizedString(LCL_HEADER_SUBTITLE_USER_LIST);
    }
    else
    if (key.equals(SearchFormView.KEY_SEARCH_QUESTION)) {
      return getLocalizedString(LCL_SEARCH_QUESTION_USER_LIST);
    }
    return super.get(key);
  }

  /**
   * Returns the users matching the text in <b>SearchFormView.KEY_SEARCH_TEXT</b>, as found
   * by the <code>CMUserProxyAccessor</code>.<br>
   */
  protected List performSearch(final Map dataSource)
    throws FatalErrorException {

    // The search text may be absent from the data source. It is passed on unchanged as the
    // userText condition, so how a null or empty text matches users is decided by the accessor.
    String searchTextFieldValue =
        (String) dataSource.get(SearchFormView.KEY_SEARCH_TEXT);

    CMUserProxyAccessor accessor = new CMUserProxyAccessor(
        SystemInfo.getInstance().getXmlapiConfig(), getUserInfo().getClient());

    try {
      // Only these four properties are requested for each matching user.
      Vector properties = new Vector();
      HashMap conditions = new HashMap();
      properties.add("login");
      properties.add("realName");
      properties.add("email");
      properties.add("groups");
      conditions.put("userText", searchTextFieldValue);
      return accessor.mgetWhere(conditions, properties);
    }
    catch (LocalizableException exception) {
      // An accessor failure becomes a fatal page error instead of an empty result list.
      throw new FatalErrorException(exception);
    }
  }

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
