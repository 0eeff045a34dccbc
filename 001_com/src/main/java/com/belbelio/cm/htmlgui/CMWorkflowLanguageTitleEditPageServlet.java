package com.belbelio.cm.htmlgui;

import com.belbelio.libs.htmlgui.NameAlreadyUsedException;
import com.belbelio.libs.htmlgui.SystemInfo;

import java.util.List;

/**
 * Subclass for edit language tupeln of Workflows.
 */

public abstract class CMWorkflowLanguageTitleEditPageServlet
      extends CMWorkflowEditPageServlet {

   /**
    * Header texts on this page take no arguments.
    */
   protected static final String LCL_HEADER_TITLE_WORKFLOW_DESCRIPTION =
         "header_title_workflow_language_description";

   protected static final String LCL_HEADER_SUBTITLE_WORKFLOW_DESCRIPTION =
         "header_subtitle_workflow_language_description";

   protected static final String LANGUAGES_VIEW = "languagesView";

   protected Object get(String key) {
      if (key.equals("headerTitle")) {
         return getLocalizedString(LCL_HEADER_TITLE_WORKFLOW_DESCRIPTION);
      } else if (key.equals("headerSubtitle")) {
         return getLocalizedString(LCL_HEADER_SUBTITLE_WORKFLOW_DESCRIPTION);
      } else {
         return super.get(key);
      }
   }

   /**
    * super runs first so the inherited subviews exist. The languages view then gets one "title"
    * key per installed language.
    */
   protected void initSubViews() {
      super.initSubViews();
      try {
         List keys = SystemInfo.getKeysForLanguages("title",
               getInstalledLanguages());
         CMLanguagesView lv = new CMLanguagesView(keys, false);
         registerSubView(lv, LANGUAGES_VIEW);
      } catch (NameAlreadyUsedException e) {
         // A duplicate subview name cannot be recovered from here, so it is rethrown unchecked.
         // Only the message text is kept.
         throw new RuntimeException(e.toString());
      }
      // Runs after registration, so the languages view is initialized as well.
      initializeAll();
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
