/*
 * Builds a fixed local navigation strip of five round tabs for object classes, attributes,
 * workflows, jobs and channels, each linking to its list page. The constructor configures each tab
 * in turn with an icon, a link URL and a localisation key, then registers it under a public view
 * key, in that order. getSelectedTabView reads the selected tab's name from the top-level view,
 * under a key string that CMSelectLocalNavigationView also uses.
 */
package com.belbelio.cm.htmlgui;

import com.belbelio.libs.htmlgui.StatelessPage;
import com.belbelio.libs.htmlgui.TabListView;
import com.belbelio.libs.htmlgui.TabView;

public class CMRTCLocalNavigationView extends TabListView {

  /**
   * Key under which the top-level view holds the selected tab; CMSelectLocalNavigationView uses
   * the same string, so both views read the same entry.
   */
  public static final String KEY_SELECTED_LOCAL_NAVIGATION_TAB_VIEW
      = "selectedLocalNavigationTabView";

  /**
   * Public names under which the tabs are registered as sub-views.
   */
  public static final String VIEW_TAB_OBJCLASS_LIST = "viewTabObjClassList";
  public static final String VIEW_TAB_ATTRIBUTE_LIST = "viewTabAttributeList";
  public static final String VIEW_TAB_WORKFLOW_LIST = "viewTabWorkflowList";
  public static final String VIEW_TAB_JOB_LIST = "viewTabJobList";
  public static final String VIEW_TAB_CHANNEL_LIST = "viewTabChannelList";

  /**
   * Localisation keys passed to setLclKey, one per tab.
   */
  private static final String LCL_TAB_OBJCLASS_LIST = "tab_objclass_list";
  private static final String LCL_TAB_ATTRIBUTE_LIST = "tab_attribute_list";
  private static final String LCL_TAB_WORKFLOW_LIST = "tab_workflow_list";
  private static final String LCL_TAB_JOB_LIST = "tab_job_list";
  private static final String LCL_TAB_CHANNEL_LIST = "tab_channel_list";

  CMRTCLocalNavigationView(StatelessPage parentPage) {
    try {
      // One variable is reused for every tab, but each block assigns a fresh TabView before
      // configuring it, so no setting carries over from the previous tab.
      TabView tabView = null;
      tabView = new TabView("RoundTabJSPView.jsp");
      // The same image is set for the selected and unselected states, so the icon does not change
      // when a tab is chosen.
      tabView.setSelectedIconURL(parentPage.getImageURL("objClassTab.gif"));
      tabView.setUnselectedIconURL(parentPage.getImageURL("objClassTab.gif"));
      tabView.setLinkURL(
          parentPage.getURLForPage("CMObjClassListPage.jsp"));
      tabView.setLclKey(LCL_TAB_OBJCLASS_LIST);
      registerSubView(tabView, VIEW_TAB_OBJCLASS_LIST);

      tabView = new TabView("RoundTabJSPView.jsp");
      tabView.setSelectedIconURL(parentPage.getImageURL("attributeTab.gif"));
      tabView.setUnselectedIconURL(parentPage.getImageURL("attributeTab.gif"));
      tabView.setLinkURL(
          parentPage.getURLForPage("CMAttributeListPage.jsp"));
      tabView.setLclKey(LCL_TAB_ATTRIBUTE_LIST);
      registerSubView(tabView, VIEW_TAB_ATTRIBUTE_LIST);

      tabView = new TabView("RoundTabJSPView.jsp");
      tabView.setSelectedIconURL(parentPage.getImageURL("workflowTab.gif"));
      tabView.setUnselectedIconURL(parentPage.getImageURL("workflowTab.gif"));
      tabView.setLinkURL(parentPage.getURLForPage("CMWorkflowListPage.jsp"));
      tabView.setLclKey(LCL_TAB_WORKFLOW_LIST);
      registerSubView(tabView, VIEW_TAB_WORKFLOW_LIST);

      tabView = new TabView("RoundTabJSPView.jsp");
      tabView.setSelectedIconURL(parentPage.getImageURL("jobTab.gif"));
      tabView.setUnselectedIconURL(parentPage.getImageURL("jobTab.gif"));
      tabView.setLinkURL(parentPage.getURLForPage("CMJobListPage.jsp"));
      tabView.setLclKey(LCL_TAB_JOB_LIST);
      registerSubView(tabView, VIEW_TAB_JOB_LIST);

      tabView = new TabView("RoundTabJSPView.jsp");
      tabView.setSelectedIconURL(parentPage.getImageURL("channelTab.gif"));
      tabView.setUnselectedIconURL(parentPage.getImageURL("channelTab.gif"));
      tabView.setLinkURL(parentPage.getURLForPage("CMChannelListPage.jsp"));
      tabView.setLclKey(LCL_TAB_CHANNEL_LIST);
      registerSubView(tabView, VIEW_TAB_CHANNEL_LIST);

    } catch (Exception ex) {
      // Only the exception's toString text is kept; the new RuntimeException has no cause
      // attached.
      throw new RuntimeException(ex.toString());
    }

  }


  /**
   * The cast throws ClassCastException if the top-level view holds a non-String value under the
   * key.
   */
  protected String getSelectedTabView() {
    return (String) getFromTopLevelView(KEY_SELECTED_LOCAL_NAVIGATION_TAB_VIEW);
  }

}
