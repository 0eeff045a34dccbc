/*
 * Builds the local navigation tabs for a selection page, adding only the attribute, workflow and
 * object-class tabs that the CMSelectPage asks for through its wants flags. Each included tab is
 * set up as in the list navigation, but it links to the matching select page. The selected tab is
 * read from the top-level view under the same key string as in CMRTCLocalNavigationView.
 */
package com.belbelio.cm.htmlgui;

import com.belbelio.libs.htmlgui.TabListView;
import com.belbelio.libs.htmlgui.TabView;

public class CMSelectLocalNavigationView extends TabListView {

  public static final String KEY_SELECTED_LOCAL_NAVIGATION_TAB_VIEW
      = "selectedLocalNavigationTabView";

  public static final String VIEW_TAB_ATTRIBUTE_LIST = "viewTabAttributeList";
  private static final String LCL_TAB_ATTRIBUTE_LIST = "tab_attribute_list";
  public static final String VIEW_TAB_WORKFLOW_LIST = "viewTabWorkflowList";
  private static final String LCL_TAB_WORKFLOW_LIST = "tab_workflow_list";
  /**
   * This value differs in case from CMRTCLocalNavigationView's "viewTabObjClassList", so the two
   * strings are not equal.
   */
  public static final String VIEW_TAB_OBJCLASS_LIST = "viewTabObjCLassList";
  private static final String LCL_TAB_OBJCLASS_LIST = "tab_objclass_list";

  CMSelectLocalNavigationView(CMSelectPage parentPage) {
    try {
      TabView tabView = null;
      // The three checks are independent, so any subset of tabs is registered. For example, if
      // only workflow selection is wanted, one tab is added, and if none is wanted, no tab is
      // added.
      if (parentPage.wantsAttributeSelection()) {
        tabView = new TabView("RoundTabJSPView.jsp");
        tabView.setSelectedIconURL(parentPage.getImageURL("attributeTab.gif"));
        tabView.setUnselectedIconURL(parentPage.getImageURL("attributeTab.gif"));
        tabView.setLinkURL(parentPage.getURLForPage("CMAttributeSelectPage.jsp"));
        tabView.setLclKey(LCL_TAB_ATTRIBUTE_LIST);
        registerSubView(tabView, VIEW_TAB_ATTRIBUTE_LIST);
      }
      if (parentPage.wantsWorkflowSelection()) {
        tabView = new TabView("RoundTabJSPView.jsp");
        tabView.setSelectedIconURL(parentPage.getImageURL("workflowTab.gif"));
        tabView.setUnselectedIconURL(parentPage.getImageURL("workflowTab.gif"));
        tabView.setLinkURL(parentPage.getURLForPage("CMWorkflowSelectPage.jsp"));
        tabView.setLclKey(LCL_TAB_WORKFLOW_LIST);
        registerSubView(tabView, VIEW_TAB_WORKFLOW_LIST);
      }
      if (parentPage.wantsObjClassSelection()) {
        tabView = new TabView("RoundTabJSPView.jsp");
        tabView.setSelectedIconURL(parentPage.getImageURL("objClassTab.gif"));
        tabView.setUnselectedIconURL(parentPage.getImageURL("objClassTab.gif"));
        tabView.setLinkURL(parentPage.getURLForPage("CMObjClassSelectPage.jsp"));
        tabView.setLclKey(LCL_TAB_OBJCLASS_LIST);
        registerSubView(tabView, VIEW_TAB_OBJCLASS_LIST);
      }
    } catch (Exception ex) {
      // Only the exception's text is kept; the original exception is not attached as the cause.
      throw new RuntimeException(ex.toString());
    }
  }


  /**
   * Returns the top-level entry cast to String; a non-String value there throws
   * ClassCastException.
   */
  protected String getSelectedTabView() {
    return (String) getFromTopLevelView(KEY_SELECTED_LOCAL_NAVIGATION_TAB_VIEW);
  }
}
