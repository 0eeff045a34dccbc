package com.belbelio.cm.htmlgui;

import com.belbelio.libs.htmlgui.HeaderView;
import com.belbelio.libs.htmlgui.views.SearchFormView;
import com.belbelio.libs.jif.cache.CMCachedUserData;

/**
 * List page whose edit operations require the global RTC edit permission.
 *
 */
public abstract class CMRTCListPage extends CMListPage {

  /**
   * Returns a String which is the name of the GlobalPermission
   * accordingly of this page.
   */
  protected String getEditPermission() {
    // The default global permission checked for edits. Subclasses may return a different
    // permission name.
    return "permissionGlobalRTCEdit";
  }

  /**
   * Retrieves the permission for edit the information on the current view
   * of the page by checking the global permission of the current user.
   */
  protected boolean retrieveIfCurrentUserHasPermToPerformEdit() {
    // Edit rights depend only on the user's global permission, not on the object shown.
    CMCachedUserData userData = getUserInfo().getUserData();
    return userData.hasGlobalPermission(getEditPermission());
  }

  /**
   * The focus must be set at the searchfield.
   */
  public String getFocusId() {
    // Builds a script path to the search field, e.g. "document.actionForm." followed by
    // SearchFormView.KEY_SEARCH_TEXT.
    return new StringBuffer()
      .append("document.actionForm.")
      .append(SearchFormView.KEY_SEARCH_TEXT)
      .toString();
  }

  /**
   * Returns <code>HeaderView</code> object containing all subviews.
   */
  protected HeaderView getHeaderView() {
    HeaderView view = super.getHeaderView();
    view.registerToolbarView(new CMRTCLocalNavigationView(this));
    return view;
  }
}
