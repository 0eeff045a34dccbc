/*
 * List view for channels that keys its rows by the "name" property, builds each row with a new
 * CMChannelListRowView and draws itself with the channel list JSP. The singular and plural object
 * labels are looked up under the "channel" and "channels" localizer keys.
 */
package com.belbelio.cm.htmlgui;

import com.belbelio.libs.htmlgui.StatelessPage;
import com.belbelio.libs.htmlgui.views.ListRowView;

public class CMChannelListView extends CMListView {

  protected final static String JSP_VIEW_CHANNEL_LIST_VIEW =
      "CMChannelListJSPView.jsp";

  protected final static String LCL_CHANNEL = "channel";

  protected final static String LCL_CHANNELS = "channels";
  
  public final static String LCL_CHANNEL_TITLE = "channel_title";
  
  public final static String LCL_CHANNEL_NAME = "channel_name";
  
  public CMChannelListView(StatelessPage view) {
    super(view);
  }

  protected ListRowView getListRowView() {
    return new CMChannelListRowView();
  }

  /**
   * The channel name serves as the primary key, so two channels with the same name cannot be told
   * apart in this list.
   */
  protected String getPrimaryKeyName() {
    return "name";
  }

  protected String getJSPViewName() {
    return JSP_VIEW_CHANNEL_LIST_VIEW;
  }

  /**
   * Both object labels go through localization, so the resources must define these keys.
   */
  protected String getObjectName() {
    return getLocalizedString(LCL_CHANNEL);
  }

  protected String getObjectsName() {
    return getLocalizedString(LCL_CHANNELS);
  }

}
