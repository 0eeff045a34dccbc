package com.belbelio.cm.htmlgui;

import com.belbelio.libs.htmlgui.FatalErrorException;
import com.belbelio.libs.htmlgui.SystemInfo;
import com.belbelio.libs.htmlgui.views.EditPage;
import com.belbelio.libs.jif.cm.CMChannelAccessor;
import com.belbelio.libs.util.LocalizableException;

import java.util.List;
import java.util.Map;

/**
 * Abstract base for channel edit pages. Subclasses supply the fields, and
 * storeObjectFromDataSource stores nothing at this level.
 */
public abstract class CMChannelEditPageServlet extends EditPage {

  /**
   * The name of the
   * {@link com.belbelio.libs.htmlgui.views.SelectionFieldView SelectionFieldView}
   * where we store the editFieldType.
   */
  protected static final String KEY_EDIT_FIELD_TYPE = "editFieldType";


  // the name of the page to use
  protected static final String PAGE_CHANNEL_VIEW = "CMChannelViewPage.jsp";


  protected void resetInstance() {
    super.resetInstance();
    // This is set again on every reset, so each save checks whether someone else changed the
    // channel since it was loaded.
    setWantCheckIfObjectWasChangedByOthers(true);
  }


  /**
   * Returns the name of the channel view page.
   */
  protected String getViewPageName() {
    return PAGE_CHANNEL_VIEW;
  }


  protected String createNewObjectFromDataSource(Map dataSource) 
      throws LocalizableException {
    CMChannelAccessor accessor = 
      new CMChannelAccessor(SystemInfo.getInstance().getXmlapiConfig(),
                            getUserInfo().getClient());
    // The returned value is the name from the create result, not the name in the submitted data
    // source.
    Map result = accessor.create(dataSource);
    
    
    return (String) result.get("name");

  }


  /**
   * @params keys the keys for wthich to fetch the values
   * @throws a FatalErrorException in case something went wrong
   */
  protected Map getValues(List keys) throws FatalErrorException {
    CMChannelAccessor accessor = 
      new CMChannelAccessor(SystemInfo.getInstance().getXmlapiConfig(),
                            getUserInfo().getClient());
    // Accessor failures are turned into fatal errors and no partial map is returned.
    try {
      return accessor.mget(getObjectId(), keys);
    } catch (LocalizableException e) {
      throw new FatalErrorException(e);
    }
  }


  /**
   * Überschreibe diese Methode, damit die gewünschten Daten
   * gespeichert werden.
   */
  protected void storeObjectFromDataSource(Map dataSource) 
      throws LocalizableException {
  }


  /**
   * Get the list of the installed languages via SystemInfo.getInstance().
   */
  protected void fetchInstalledLanguages() {
    // Kept in the top-level view, so getInstalledLanguages reads the stored list instead of asking
    // SystemInfo again. This must run before that list is used.
    setToTopLevelView("installedLanguages", 
                      SystemInfo.getInstance().getInstalledLanguages());
  }


  /**
   * Returns the list of the installed languages without accessing the 
   * SystemInfo-instance repeatedly
   */
  protected List getInstalledLanguages() {
    return (List) getFromTopLevelView("installedLanguages");
  }


  public String getLocalizedString(String aTag) {
    return getLocalizer().getLocalizedString(aTag, this);
  }

  public String getLocalizedString(String aTag, Object[] args) {
    return getLocalizer().getLocalizedString(aTag, args, this);
  }

  public List getLocalizedList(List aTagList) {
    return getLocalizer().getLocalizedList(aTagList, this);
  }

  public List getLocalizedList(List aTagList, List aDefaultList) {
    return getLocalizer().getLocalizedList(aTagList, aDefaultList, this);
  }
}
