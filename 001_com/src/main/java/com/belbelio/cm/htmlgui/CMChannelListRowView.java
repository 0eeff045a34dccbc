/*
 * Renders one channel row through its JSP, exposing the row's "title" property escaped for HTML
 * display and a fixed channel icon for the view-page link.
 */
package com.belbelio.cm.htmlgui;

import com.belbelio.libs.htmlgui.HtmlDisplayValue;
import com.belbelio.libs.htmlgui.views.ListRowView;

public class CMChannelListRowView extends ListRowView {

  /**
   * Holds the channel row JSP despite the constant's attribute-list name.
   */
  protected final static String JSP_VIEW_ATTRIBUTE_LIST_ROW_VIEW =
      "CMChannelListRowJSPView.jsp";

  protected String getJSPViewName() {
    return JSP_VIEW_ATTRIBUTE_LIST_ROW_VIEW;
  }

  public String getTitle() {
    String title = (String) getObjectProperties().get("title");
    return HtmlDisplayValue.htmlDisplayValue(title);
  }

  public String getIconNameForViewPageLink() {
    return "channel.gif";
  }

}
