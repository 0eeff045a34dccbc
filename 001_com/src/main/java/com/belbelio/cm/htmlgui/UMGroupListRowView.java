/*
 * Renders one group row of a list through its JSP, exposing the group's real name as HTML display
 * text and letting rows be sorted by their view-page link text, ignoring case.
 */
package com.belbelio.cm.htmlgui;

import com.belbelio.libs.htmlgui.HtmlDisplayValue;
import com.belbelio.libs.htmlgui.views.ListRowView;

public class UMGroupListRowView extends ListRowView implements Comparable {

  protected static final String JSP_VIEW_GROUP_LIST_ROW_VIEW = "UMGroupListRowJSPView.jsp";

  protected String getJSPViewName() {
    return JSP_VIEW_GROUP_LIST_ROW_VIEW;
  }

  public String getRealName() {
    String name = (String) getObjectProperties().get("realName");
    return HtmlDisplayValue.htmlDisplayValue(name);
  }

  public String getIconNameForViewPageLink() {
    return "group.gif";
  }

  public int compareTo(Object o) {
    try {
      UMGroupListRowView row = (UMGroupListRowView) o;
      String name = getViewPageTextLink();
      // A null link text on either side, or an argument that is not a group row (caught cast
      // failure), makes the rows compare as equal.
      if (name == null || row.getViewPageTextLink() == null) {
        return 0;
      } else {
        return name.compareToIgnoreCase(row.getViewPageTextLink());
      }
    } catch (ClassCastException e) {
    }

    return 0;
  }
}
