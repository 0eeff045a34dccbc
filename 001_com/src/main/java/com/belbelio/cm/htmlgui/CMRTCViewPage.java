package com.belbelio.cm.htmlgui;

import com.belbelio.libs.htmlgui.HeaderView;
import com.belbelio.libs.jif.cache.CMCachedUserData;

/**
 * View page whose edit operations require the global RTC edit permission.
 *
 */
public abstract class CMRTCViewPage extends CMViewPage {

  /**
   * Returns a String which is the name of the GlobalPermission
   * accordingly of this page.
   */
  protected String getEditPermission() {
    // The same global permission the RTC list page checks.
    return "permissionGlobalRTCEdit";
  }

  /**
   * Retrieves the permission for edit the information on the current view
   * of the page by checking the global permission of the current user.
   */
  protected boolean retrieveIfCurrentUserHasPermToPerformEdit() {
    // Edit rights come from the cached user data, not from the object being viewed.
    CMCachedUserData userData = getUserInfo().getUserData();
    return userData.hasGlobalPermission(getEditPermission());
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
