/*
 * Supplies the workflow-specific parts that the generic DeletePage base needs to show and delete
 * one workflow: which properties to fetch, how to read them, how to delete, and the header texts.
 * Each data access builds a fresh CMWorkflowAccessor from the system XML API configuration and the
 * current user's client, so no accessor state is kept between calls. The displayTitle fetched here
 * is the value that get inserts into the header subtitle.
 */
package com.belbelio.cm.htmlgui;

import com.belbelio.libs.htmlgui.FatalErrorException;
import com.belbelio.libs.htmlgui.SystemInfo;
import com.belbelio.libs.htmlgui.views.DeletePage;
import com.belbelio.libs.jif.cm.CMWorkflowAccessor;
import com.belbelio.libs.util.LocalizableException;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Vector;

public abstract class CMWorkflowDeletePageServlet extends DeletePage {

   protected static final String LCL_HEADER_TITLE_WORKFLOW_DELETE =
         "header_title_workflow_delete";

   protected static final String LCL_HEADER_SUBTITLE_WORKFLOW_DELETE =
         "header_subtitle_workflow_delete";

   /**
    * Reads all requested keys of the workflow given by getObjectId in one mget call. A
    * LocalizableException from the accessor is rethrown wrapped in FatalErrorException, the only
    * checked type this method may throw.
    */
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

   protected List getFetchKeys() {
      // displayTitle is the value get passes into the subtitle message, so it belongs in this
      // list.
      Vector fetchKeys = new Vector(Arrays.asList(new String[] {
            "name", "title", "displayTitle"
      }));
      return fetchKeys;
   }

   protected String getClassNameOfObject() {
      return "workflow";
   }

   protected void deleteObjectWithObjectId(String objectId)
         throws LocalizableException {
      // Unlike getValues, accessor errors are not wrapped here; they reach the caller as
      // LocalizableException.
      CMWorkflowAccessor accessor = new CMWorkflowAccessor(
            SystemInfo.getInstance().getXmlapiConfig(),
            getUserInfo().getClient());
      accessor.delete(getObjectId());
   }

   protected Object get(String key) {
      // Only the two header keys are answered here. The subtitle message gets the workflow's
      // display title as its single argument, and every other key falls through to the base page.
      if (key.equals("headerSubtitle")) {
         return getLocalizedString(LCL_HEADER_SUBTITLE_WORKFLOW_DELETE,
                                   new String[] {
                                         getDisplayValue("displayTitle")
                                   });
      } else if (key.equals("headerTitle")) {
         return getLocalizedString(LCL_HEADER_TITLE_WORKFLOW_DELETE);
      } else {
         return super.get(key);
      }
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
