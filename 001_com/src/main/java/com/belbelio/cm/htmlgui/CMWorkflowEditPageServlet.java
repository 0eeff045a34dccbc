package com.belbelio.cm.htmlgui;

import com.belbelio.libs.htmlgui.FatalErrorException;
import com.belbelio.libs.htmlgui.SystemInfo;
import com.belbelio.libs.htmlgui.views.EditPage;
import com.belbelio.libs.jif.cm.CMWorkflowAccessor;
import com.belbelio.libs.util.LocalizableException;

import java.util.List;
import java.util.Map;

/**
 * Base for the workflow edit pages. The fetch, store and create paths each build their own
 * accessor for the current user.
 */
public abstract class CMWorkflowEditPageServlet extends EditPage {

   protected static final String PAGE_WORKFLOW_VIEW = "CMWorkflowViewPage.jsp";

   protected void resetInstance() {
      super.resetInstance();
      // This comes after super.resetInstance(), so the base reset cannot overwrite it. It turns on
      // the check for changes made by others.
      setWantCheckIfObjectWasChangedByOthers(true);
   }

   protected Map getValues(List keys) throws FatalErrorException {
      CMWorkflowAccessor accessor = new CMWorkflowAccessor(
         SystemInfo.getInstance().getXmlapiConfig(),
         getUserInfo().getClient());
      try {
         return accessor.mget(getObjectId(), keys);
      } catch (LocalizableException ex) {
         throw new FatalErrorException(ex);
      }
   }

   protected String getViewPageName() {
      return PAGE_WORKFLOW_VIEW;
   }

   protected void storeObjectFromDataSource(Map dataSource)
         throws LocalizableException {
      CMWorkflowAccessor accessor = new CMWorkflowAccessor(
         SystemInfo.getInstance().getXmlapiConfig(),
         getUserInfo().getClient());
      accessor.set(getObjectId(), dataSource);
   }

   protected String createNewObjectFromDataSource(Map dataSource)
         throws LocalizableException {
      CMWorkflowAccessor accessor = new CMWorkflowAccessor(
         SystemInfo.getInstance().getXmlapiConfig(),
         getUserInfo().getClient());
      // The server's create result carries the new workflow's identifier under "name", and that
      // value is returned as the object id.
      Map result = accessor.create(dataSource);
      return (String) result.get("name");
   }

   /**
    * Stored in the top-level view so that getInstalledLanguages() can read it on later requests.
    * Subclasses call this before anything that reads the language list.
    */
   protected void fetchInstalledLanguages() {
      setToTopLevelView("installedLanguages", SystemInfo.getInstance()
            .getInstalledLanguages());
   }

   protected List getInstalledLanguages() {
      return (List) getFromTopLevelView("installedLanguages");
   }

   /**
    * Return the localized version of key.
    */
   public String getLocalizedString(String key) {
      return getLocalizer().getLocalizedString(key, this);
   }

   /**
    * Return the localized version of key with arguments applied.
    */
   public String getLocalizedString(String key, Object[] args) {
      return getLocalizer().getLocalizedString(key, args, this);
   }

   /**
    * Return a new List where each key in keyList is replaced by the
    * localized version of that key.
    */
   public List getLocalizedList(List keyList) {
      return getLocalizer().getLocalizedList(keyList, this);
   }

   /**
    * Return a new List where each key in keyList is replaced by the
    * localized version of that key with arguments applied.
    */
   public List getLocalizedList(List keyList, List argsList) {
      return getLocalizer().getLocalizedList(keyList, argsList, this);
   }

}
