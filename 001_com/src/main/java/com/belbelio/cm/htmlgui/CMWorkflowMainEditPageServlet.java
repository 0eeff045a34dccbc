/*
 * Drives the main edit and create form of a workflow: its plain fields, its per-step lists of edit
 * groups and signature definitions, and detours to selection pages. Fetch and store keys include
 * one title key per installed language, read from the top-level view that fetchInstalledLanguages
 * fills. Browsing for a group or attribute saves the form, records the step number in the
 * top-level view, sets microtran attributes that steer the selection page, and redirects there.
 * The selection page comes back through one of three action names that dispatchAction routes to a
 * handler. That handler writes the chosen id into the step and redirects back to the remembered
 * anchor.
 */
package com.belbelio.cm.htmlgui;

import com.belbelio.libs.htmlgui.FatalErrorException;
import com.belbelio.libs.htmlgui.HTTPURL;
import com.belbelio.libs.htmlgui.Microtran;
import com.belbelio.libs.htmlgui.NameAlreadyUsedException;
import com.belbelio.libs.htmlgui.NormalErrorException;
import com.belbelio.libs.htmlgui.RedirectException;
import com.belbelio.libs.htmlgui.StartMicrotranException;
import com.belbelio.libs.htmlgui.SystemInfo;
import com.belbelio.libs.htmlgui.View;
import com.belbelio.libs.htmlgui.views.BooleanEditFieldView;
import com.belbelio.libs.htmlgui.views.EditFieldView;
import com.belbelio.libs.htmlgui.views.TextEditFieldView;

import java.util.List;
import java.util.Map;
import java.util.Vector;

public abstract class CMWorkflowMainEditPageServlet
      extends CMWorkflowEditPageServlet {

   /**
    * Top-level view key that holds the step being browsed, from the browse redirect until the
    * selection callback reads it.
    */
   protected static String KEY_STEP_NUMBER = "stepNumber";

   protected static final String PAGE_GROUP_SELECT =
         "CMGroupProxySelectPage.jsp";

   protected static final String PAGE_ATTRIBUTE_SELECT =
         "CMAttributeSelectPage.jsp";

   /**
    * Action names handed to the selection pages and matched again in dispatchAction. They are
    * checked before the base actions, so a base action with the same name would never be reached.
    */
   protected static final String PAGE_ACTION_SELECT_EDIT_GROUP =
         "actionSelectEditGroup";

   protected static final String PAGE_ACTION_SELECT_SIGN_GROUP =
         "actionSelectSignGroup";

   protected static final String PAGE_ACTION_SELECT_SIGN_ATTRIBUTE =
         "actionSelectSignAttribute";

   protected static final int SIZE_FOR_TEXT_FIELDS = 50;

   protected static final int MAX_LENGTH_FOR_TEXT_FIELDS = 250;

   protected static final int SIZE_FOR_MULTISELECTION_FIELDS = 5;

   protected static String LCL_HEADER_TITLE_WORKFLOW_EDIT =
         "header_title_workflow_edit";

   protected static String LCL_HEADER_SUBTITLE_WORKFLOW_EDIT =
         "header_subtitle_workflow_edit";

   protected static String LCL_HEADER_TITLE_WORKFLOW_CREATE =
         "header_title_workflow_create";

   protected static String LCL_HEADER_SUBTITLE_WORKFLOW_CREATE =
         "header_subtitle_workflow_create";

   /**
    * Request key of the button that opens the per-language title page. actionSubmitButton checks
    * it before any base button.
    */
   protected static final String KEY_BUTTON_LANGUAGE_TITLE =
         "buttonOtherLangTitles";

   protected static final String LCL_BUTTON_LANGUAGE_TITLE =
         "button_other_lang_titles";

   protected static final String PAGE_LANGUAGE_TITLE =
         "CMWorkflowLanguageTitleEditPage.jsp";

   /**
    * Installed languages are stored in the top-level view before the base initialization, so
    * getFetchKeys and getStoreKeys can read them. In create mode the form starts with isEnabled
    * set to true.
    */
   protected void initDataSourcesInInitialStage() throws FatalErrorException {
      fetchInstalledLanguages();
      super.initDataSourcesInInitialStage();
      if (getIsCreatePage()) {
         // initialize isEnabled in create mode
         set("isEnabled", Boolean.TRUE);
      }
   }

   /**
    * Title key for the user's own language. Only this title gets an edit field on this page; the
    * other language titles are left to the language title page.
    */
   protected String getTitleKey() {
      return getUserInfo().getKeyForLanguage("title");
   }

   /**
    * Besides the fixed properties, one title key per installed language is added. Two installed
    * languages give two extra keys, each built by SystemInfo.getKeysForLanguages from the prefix
    * title.
    */
   protected List getFetchKeys() {
      Vector fetchKeys = new Vector();
      fetchKeys.add("name");
      fetchKeys.add("displayTitle");
      fetchKeys.add("isEnabled");
      fetchKeys.add("editGroups");
      fetchKeys.add("signatureDefs");
      fetchKeys.add("allowsMultipleSignatures");
      List installedLanguages = getInstalledLanguages();
      List titleKeys = SystemInfo.getKeysForLanguages("title",
                                                      installedLanguages);
      fetchKeys.addAll(titleKeys);
      return fetchKeys;
   }

   /**
    * The stored keys are the editable fields. name is stored only when creating, which matches its
    * read-only field in edit mode, and displayTitle is never stored.
    */
   protected List getStoreKeys() {
      Vector storeKeys = new Vector();
      storeKeys.add("title");
      storeKeys.add("isEnabled");
      storeKeys.add("editGroups");
      storeKeys.add("signatureDefs");
      storeKeys.add("allowsMultipleSignatures");
      if (getIsCreatePage()) {
         storeKeys.add("name");
      }
      List installedLanguages = getInstalledLanguages();
      List titleKeys = SystemInfo.getKeysForLanguages("title",
                                                      installedLanguages);
      storeKeys.addAll(titleKeys);
      return storeKeys;
   }

   /**
    * Builds and registers the field view for one key. Keys not listed, such as the titles of other
    * languages, get no view here. A duplicate view name raises NameAlreadyUsedException, which is
    * turned into an unchecked RuntimeException.
    */
   protected void registerEditFieldViewForKey(String fieldKey) {
      try {
         if (fieldKey.equals("name")) {
            EditFieldView editFieldView = new TextEditFieldView(fieldKey);
            if (!getIsCreatePage()) { // name is read only in edit mode
               editFieldView.setIsReadOnly();
            }
            registerSubView(editFieldView, fieldKey);
         } else if (fieldKey.equals("isEnabled")) {
            EditFieldView editFieldView = new BooleanEditFieldView(fieldKey);
            registerSubView(editFieldView, fieldKey);
         } else if (fieldKey.equals("editGroups")) {
            // The step count comes from the current editGroups list, and each step's value is
            // copied into the data source before the builder view is made.
            int numberOfSteps = initEditStepsEditFieldKeys();
            CMWorkflowEditStepsBuilderView editFieldView =
                  new CMWorkflowEditStepsBuilderView(fieldKey, numberOfSteps);
            registerSubView(editFieldView, fieldKey);
         } else if (fieldKey.equals("signatureDefs")) {
            int numberOfSteps = initSignStepsEditFieldKeys();
            CMWorkflowSignStepsBuilderView editFieldView =
                  new CMWorkflowSignStepsBuilderView(fieldKey, numberOfSteps);
            registerSubView(editFieldView, fieldKey);
         } else if (fieldKey.equals("allowsMultipleSignatures")) {
            EditFieldView editFieldView = new BooleanEditFieldView(fieldKey);
            registerSubView(editFieldView, fieldKey);
         } else if (fieldKey.equals(getTitleKey())) {
            // Unlike the other fields, the title view is registered under makeViewName(fieldKey)
            // rather than under the raw key.
            registerSubView(new TextEditFieldView(fieldKey),
                            makeViewName(fieldKey));
         }
      } catch (NameAlreadyUsedException ex) {
         throw new RuntimeException(ex.toString());
      }
   }

   protected void handleButtonOfSubview(String button)
         throws NormalErrorException, RedirectException {
      // Adding or removing steps first saves the posted form into the data source, then redirects
      // to this page's own URL.
      if (button.endsWith("buttonMoreSteps")
            || button.endsWith("buttonFewerSteps")) {
         updateDataSourceFromRequest();
         HTTPURL redirectURL = getURL();
         throw new RedirectException(redirectURL);
      } else {
         // For a browse button, the step number is parsed from the button key, and the subview
         // owning the button picks the target. editGroups browses edit groups, a key containing
         // SignAttr browses signature attributes, and anything else browses signature groups.
         // Other buttons are ignored here.
         if (button.endsWith("button_browse")) {
            int stepNumber =
                  CMWorkflowBuilderView.getStepNumberFromKey(button);
            View view = getSubView(button);
            String name = view.getName();

            // remember anchor for later jump back
            rememberAnchor(button);

            if (name.equals("editGroups")) {
               actionBrowseEditGroups(stepNumber);
            } else if (button.indexOf("SignAttr") != -1) {
               actionBrowseSignAttributes(stepNumber);
            } else {
               actionBrowseSignGroups(stepNumber);
            }
         }
      }
   }

   protected void actionBrowseEditGroups(int stepNumber)
         throws RedirectException {
      try {
         // Form values are saved before leaving so they survive the round trip. The selection page
         // is told to offer groups but not users and to start without an old search string. The
         // action name passed along is the one dispatchAction maps back to actionSelectEditGroup.
         Microtran microtran = getMicrotran();
         updateDataSourceFromRequest();
         setToTopLevelView(KEY_STEP_NUMBER, new Integer(stepNumber));
         // set microtran attributes for group selection page
         microtran.setAttribute("wantsUserSelection", Boolean.FALSE);
         microtran.setAttribute("wantsGroupSelection", Boolean.TRUE);
         microtran.removeAttribute("searchString");
         redirectToSubPage(PAGE_GROUP_SELECT, null,
                           PAGE_ACTION_SELECT_EDIT_GROUP,
                           "actionAbortSelection");
      } catch (NormalErrorException ex) {
         // If saving the form or redirecting fails, redirectToNormalError is called.
         redirectToNormalError(ex);
      }
   }

   /**
    * Runs after a group was picked. The chosen id replaces the entry at the remembered step of
    * editGroups; for example, step 2 of [a, b, c] with d chosen gives [a, b, d]. The
    * selectedObjectId attribute is removed so a later callback cannot reuse it.
    */
   protected void actionSelectEditGroup() throws RedirectException {
      Map dataSource = getDataSource();
      Microtran microtran = getMicrotran();

      String selectedGroup = (String) microtran
            .getAttribute("selectedObjectId");

      // cleanup microtran attribute
      microtran.removeAttribute("selectedObjectId");

      Integer stepNumber = (Integer) getFromTopLevelView(KEY_STEP_NUMBER);
      List editGroups = (List) getFromTopLevelView("editGroups");
      editGroups.set(stepNumber.intValue(), selectedGroup);
      dataSource.put("editGroups", editGroups);

      // Redirects to the page URL with the anchor remembered on browse, so the browser lands back
      // at the step.
      throw new RedirectException(getAnchorSupportURL());
   }

   protected void actionBrowseSignAttributes(int stepNumber)
         throws RedirectException {
      try {
         // Same sequence as actionBrowseEditGroups, but the selection page is set to offer
         // attributes and signature attributes, not workflows or object classes.
         Microtran microtran = getMicrotran();
         updateDataSourceFromRequest();
         setToTopLevelView(KEY_STEP_NUMBER, new Integer(stepNumber));
         // set microtran attributes for attribute selection page
         microtran.setAttribute("wantsWorkflowSelection", Boolean.FALSE);
         microtran.setAttribute("wantsAttributeSelection", Boolean.TRUE);
         microtran.setAttribute("wantsObjClassSelection", Boolean.FALSE);
         microtran.setAttribute("signatureAttributes", Boolean.TRUE);
         microtran.removeAttribute("searchString");
         redirectToSubPage(PAGE_ATTRIBUTE_SELECT, null,
                           PAGE_ACTION_SELECT_SIGN_ATTRIBUTE,
                           "actionAbortSelection");
         setToTopLevelView(KEY_STEP_NUMBER, new Integer(stepNumber));
      } catch (NormalErrorException ex) {
         redirectToNormalError(ex);
      }
   }

   /**
    * A signature definition is a list whose element 0 is the attribute and element 1 is the group.
    * This handler sets element 0 at the remembered step.
    */
   protected void actionSelectSignAttribute() throws RedirectException {
      Map dataSource = getDataSource();
      Microtran microtran = getMicrotran();

      String selectedAttribute = (String) microtran
            .getAttribute("selectedObjectId");

      // cleanup microtran attribute
      microtran.removeAttribute("selectedObjectId");

      Integer stepNumber = (Integer) getFromTopLevelView(KEY_STEP_NUMBER);
      List signDefs = (List) getFromTopLevelView("signatureDefs");
      List signDef = (List) signDefs.get(stepNumber.intValue());
      signDef.set(0, selectedAttribute);
      dataSource.put("signatureDefs", signDefs);

      throw new RedirectException(getAnchorSupportURL());
   }

   protected void actionBrowseSignGroups(int stepNumber)
         throws RedirectException {
      try {
         Microtran microtran = getMicrotran();
         updateDataSourceFromRequest();
         setToTopLevelView(KEY_STEP_NUMBER, new Integer(stepNumber));
         // set microtran attributes for group selection page
         microtran.setAttribute("wantsUserSelection", Boolean.FALSE);
         microtran.setAttribute("wantsGroupSelection", Boolean.TRUE);
         // cleanup search string because we leaving edit page
         microtran.removeAttribute("searchString");
         redirectToSubPage(PAGE_GROUP_SELECT, null,
                           PAGE_ACTION_SELECT_SIGN_GROUP,
                           "actionAbortSelection");
         setToTopLevelView(KEY_STEP_NUMBER, new Integer(stepNumber));
      } catch (NormalErrorException ex) {
         redirectToNormalError(ex);
      }
   }

   /**
    * Same as actionSelectSignAttribute, but the chosen group goes into element 1 of that step's
    * definition.
    */
   protected void actionSelectSignGroup() throws RedirectException {
      Map dataSource = getDataSource();
      Microtran microtran = getMicrotran();

      String selectedSignGroup = (String) microtran
            .getAttribute("selectedObjectId");

      // cleanup microtran attribute
      microtran.removeAttribute("selectedObjectId");

      Integer stepNumber = (Integer) getFromTopLevelView(KEY_STEP_NUMBER);
      List signDefs = (List) getFromTopLevelView("signatureDefs");
      List signDef = (List) signDefs.get(stepNumber.intValue());
      signDef.set(1, selectedSignGroup);
      dataSource.put("signatureDefs", signDefs);

      throw new RedirectException(getAnchorSupportURL());
   }

   /**
    * The three callback actions from the selection pages are handled here; every other action goes
    * to the base edit page.
    */
   protected void dispatchAction(String action)
         throws FatalErrorException, RedirectException, StartMicrotranException {
      if (action.equals(PAGE_ACTION_SELECT_EDIT_GROUP)) {
         actionSelectEditGroup();
      } else if (action.equals(PAGE_ACTION_SELECT_SIGN_GROUP)) {
         actionSelectSignGroup();
      } else if (action.equals(PAGE_ACTION_SELECT_SIGN_ATTRIBUTE)) {
         actionSelectSignAttribute();
      } else {
         super.dispatchAction(action);
      }
   }

   /**
    * Header texts depend on create or edit mode. Only the edit subtitle inserts the display title
    * as its message argument.
    */
   protected Object get(String key) {
      if (key.equals("headerTitle")) {
         if (getIsCreatePage()) {
            return getLocalizedString(LCL_HEADER_TITLE_WORKFLOW_CREATE);
         } else {
            return getLocalizedString(LCL_HEADER_TITLE_WORKFLOW_EDIT);
         }
      } else if (key.equals("headerSubtitle")) {
         if (getIsCreatePage()) {
            return getLocalizedString(LCL_HEADER_SUBTITLE_WORKFLOW_CREATE);
         } else {
            return getLocalizedString(LCL_HEADER_SUBTITLE_WORKFLOW_EDIT,
                                      new String[] {
                                            getDisplayValue("displayTitle")
                                      });
         }
      } else {
         return super.get(key);
      }
   }

   /**
    * The language title button is checked first; any other submit is handled by the base page.
    */
   protected void actionSubmitButton()
         throws FatalErrorException, RedirectException, StartMicrotranException{
      if (isButtonPressed(KEY_BUTTON_LANGUAGE_TITLE)) {
         actionLanguageTitle();
      } else {
         super.actionSubmitButton();
      }
   }

   /**
    * Returns the HTML of the language title button, with its localized label.
    */
   protected String getLanguageTitleSubmitButton() {
      return getSubmitButtonAsHTML(KEY_BUTTON_LANGUAGE_TITLE,
            getLocalizedString(LCL_BUTTON_LANGUAGE_TITLE));
   }

   /**
    * Saves the form before opening the language title page. If saving fails, redirectToNormalError
    * is called, and the sub-page redirect still follows unless that call throws.
    */
   protected void actionLanguageTitle() throws RedirectException {
      try {
         updateDataSourceFromRequest();
      } catch (NormalErrorException ex) {
         redirectToNormalError(ex);
      }
      redirectToSubPage(PAGE_LANGUAGE_TITLE, null, null, null);
   }

   /**
    * Initialize edit keys for each edit step in the data source.
    * 
    * @return number of steps registered.
    */
   private int initEditStepsEditFieldKeys() {
      // Copies each step's group into the data source under the per-step key from
      // makeEditFieldKeyForStep. With [g1, g2], two keys are set and 2 is returned. A missing list
      // yields 0 steps.
      List editSteps = (List) getFromTopLevelView("editGroups");
      if (editSteps != null) {
         Map dataSource = getDataSource();
         int n = editSteps.size();
         for (int i = 0; i < n; i++) {
            dataSource
                  .put(CMWorkflowBuilderView.makeEditFieldKeyForStep(
                                                          "editGroups", i),
                       editSteps.get(i));
         }
         return n;
      } else {
         return 0;
      }
   }

   /**
    * Initialize edit keys for each sign step in the data source.
    * 
    * @return number of steps registered.
    */
   private int initSignStepsEditFieldKeys() {
      // Each step is a two-element list: element 0 goes under the step's attribute key and element
      // 1 under its group key. Returns the step count, or 0 when signatureDefs is absent.
      List signSteps = (List) getFromTopLevelView("signatureDefs");

      if (signSteps != null) {
         Map dataSource = getDataSource();
         int n = signSteps.size();
         for (int i = 0; i < n; i++) {
            List signDef = (List) signSteps.get(i);
            dataSource
                  .put(CMWorkflowSignStepsBuilderView
                        .makeAttrEditFieldKeyForStep("signatureDefs", i),
                       signDef.get(0));
            dataSource
                  .put(CMWorkflowBuilderView.makeEditFieldKeyForStep(
                                                              "signatureDefs",
                                                              i),
                       signDef.get(1));
         }
         return n;
      } else {
         return 0;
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
