/*
 * Configures a list view of groups: it renders through the group list JSP, builds each row as a
 * UMGroupListRowView, keys rows by the "name" property, and takes singular and plural object
 * labels from localized strings.
 */
package com.belbelio.cm.htmlgui;

import com.belbelio.libs.htmlgui.StatelessPage;
import com.belbelio.libs.htmlgui.views.ListRowView;

public class UMGroupListView extends CMListView {

  protected static final String JSP_VIEW_GROUP_VIEW = "UMGroupListJSPView.jsp";

  protected static final String LCL_GROUP = "group";
  protected static final String LCL_GROUPS = "groups";

  public static final String LCL_GROUP_NAME = "group_name";
  public static final String LCL_GROUP_REAL_NAME = "group_real_name";

  public UMGroupListView(StatelessPage page) {
    super(page);
  }

  protected String getJSPViewName() {
    return JSP_VIEW_GROUP_VIEW;
  }

  /**
   * A fresh row view is returned on each call.
   */
  protected ListRowView getListRowView() {
    return new UMGroupListRowView();
  }

  protected String getPrimaryKeyName() {
    return "name";
  }

  protected String getObjectName() {
    return getLocalizedString(LCL_GROUP);
  }

  protected String getObjectsName() {
    return getLocalizedString(LCL_GROUPS);
  }
}
