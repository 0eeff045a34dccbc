package com.belbelio.libs.htmlgui;

/**
* The TabView class is used by the {@link TabListView TabListView} to have a tab panel.
* <br>
* Example for a tab list view:
* <PRE>                        
* private class AutomationsTabListView extends {@link TabListView TabListView}{@code <' HTMLGUIView'>} { 
*   private AutomationsTabListView(String parentViewName) {
*     super(parentViewName);
*  
*     {@link TabView TabView}{@code <?>} tabView = 
*         new {@link TabView#TabView(String) TabView}('General');
*     tabView.{@link TabView#setAltAttribute(String) setAltAttribute}(CMHTMLGUI.LL_AUTOMATIONS_OF_OBJECT);
* 
*     tabView.{@link TabView#setSelectedIconURL(HTTPURL) setSelectedIconURL}( HTMLGUIFile.getIconURL(
*       AutomationManagerView.AUTOMATIONS_OBJECT_ICON_SMALL));
*     tabView.{@link TabView#setUnselectedIconURL(HTTPURL) setUnselectedIconURL}( HTMLGUIFile.getIconURL(
*       AutomationManagerView.AUTOMATIONS_OBJECT_ICON_SMALL));
*     tabView.{@link #addView(View) addView}(tabView);
*     
*     tabView = new {@link TabView#TabView(String) TabView}('All Automations');
*     tabView.{@link TabView#setAltAttribute(String) setAltAttribute}(CMHTMLGUI.LL_ALL_AUTOMATIONS);
*  
*     tabView.{@link TabView#setSelectedIconURL(HTTPURL) setSelectedIconURL}( HTMLGUIFile.getIconURL(
*       AutomationManagerView.AUTOMATION_FOLDER_ICON_SMALL));
*     tabView.{@link TabView#setUnselectedIconURL(HTTPURL) setUnselectedIconURL}( HTMLGUIFile.getIconURL(
*       AutomationManagerView.AUTOMATION_FOLDER_ICON_SMALL));
*     tabView.{@link #addView(View) addView}(tabView);
*  
*     {@link #setSelectedTabView(String) setSelectedTabView}(tabView.{@link View#getName() getName}());
*     {@link #setJSPViewName(String) setJSPViewName}('htmlgui/tabListView.jsp');
*   }
* }
* </PRE>
*
*
*/
public class TabView extends View {

  /**
  * the link URL when the user clicks on the icon or the tab label
  */
  private HTTPURL _linkURL;
  /**
  * the URL of the icon for selected state
  */
  private HTTPURL _selectedIconURL;
  /**
  * the URL of the icon for the unselected state
  */
  private HTTPURL _unselectedIconURL;
  
  private String _altAttribute;
  /**
   * Null means the selected state uses _altAttribute.
   */
  private String _selectedAltAttribute = null;

  private String _lclKey;

  private String _jspViewName;
  
  
  
  /**
  * Instantiates with the name of the JSP page which displays this tab.
  *
  * @param jspViewName specifies the name of the JSP page which displays this tab.
  */
  public TabView(String jspViewName) {
    // The page name is stored only to be returned by getJSPViewName. Despite the parameter name,
    // the class example passes a tab label here.
    _jspViewName = jspViewName;
  }
  
  
  /** 
  * Sets an alternative attribute for this tab
  * 
  * @param altAttribute an alternative attribute text
  */
  public void setAltAttribute(String altAttribute) {
    _altAttribute = altAttribute;
  }
  
  /** 
  * Sets an selected alternative attribute for this tab
  * 
  * @param selectedAltAttribute  an selected alternative attribute text
  */
  public void setSelectedAltAttribute(String selectedAltAttribute) {
    _selectedAltAttribute = selectedAltAttribute;
  }
  

  /**
  * Sets the URL of the icon which gets painted when the tab is selected
  */
  public void setSelectedIconURL(HTTPURL iconURL) {
    _selectedIconURL = iconURL;
  }
  
  /**
  * Sets the URL of the icon which gets painted when this tab is not selected
  */  
  public void setUnselectedIconURL(HTTPURL iconURL) {
    _unselectedIconURL = iconURL;
  }
  
  /**
  * Sets the link URL to go to when the user clicks on the icon or the tab label
  */  
  public void setLinkURL(HTTPURL linkURL) {
    _linkURL = linkURL;
  }
  
  public void setLclKey(String lclKey) {
    _lclKey = lclKey;
  }
  
  public String getAltAttribute() {
    return _altAttribute;
  }
  
  public String getSelectedAltAttribute() {
    // With no selected text set, the selected state reuses the normal alternative text, so callers
    // never need a separate null check.
    if (_selectedAltAttribute != null) return _selectedAltAttribute;
    return _altAttribute;
  }
  
  public HTTPURL getSelectedIconURL() {
    return _selectedIconURL;
  }
  
  public HTTPURL getUnselectedIconURL() {
    return _unselectedIconURL;
  }
  
  public HTTPURL getLinkURL() {
    return _linkURL;
  }
  
  public String getLclKey() {
    return _lclKey;
  }
  
  
  /**
   * Returns the page name given to the constructor. The tab keeps it unchanged for its whole life.
   */
  protected String getJSPViewName() {
    return _jspViewName;
  }
  
  public boolean isSelected() {
    TabListView tabListView = (TabListView) getSuperView();
    // The cast requires the super view to be a TabListView. Tabs are matched by name, so two tabs
    // with the same name in one list both report being selected.
    return(getName().equals(tabListView.getSelectedTabView()));
  }
}
