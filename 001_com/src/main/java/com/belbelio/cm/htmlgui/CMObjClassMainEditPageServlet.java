/*
 * Backs the page that creates or edits an object class: the class's name, titles, object type,
 * enabled flag, create permission, attribute list, workflow preset and per-attribute preset
 * settings. initDataSourcesInInitialStage loads the stored values and attribute data.
 * attributeMicrotranSetting spreads each attribute's settings (title, mandatory flag, preset
 * option, preset value) over per-attribute view keys. Before create or store, filterAllAttributes
 * reads those keys back into the mandatoryAttributes, presetAttributes and
 * presetFromParentAttributes collections. Submit and browse buttons copy the request into the data
 * source before redirecting to a sub page, and selection results return through dispatchAction.
 */
package com.belbelio.cm.htmlgui;

import com.belbelio.libs.htmlgui.FatalErrorException;
import com.belbelio.libs.htmlgui.Microtran;
import com.belbelio.libs.htmlgui.NameAlreadyUsedException;
import com.belbelio.libs.htmlgui.NormalErrorException;
import com.belbelio.libs.htmlgui.RedirectException;
import com.belbelio.libs.htmlgui.StartMicrotranException;
import com.belbelio.libs.htmlgui.View;
import com.belbelio.libs.htmlgui.views.BeamEditFieldView;
import com.belbelio.libs.htmlgui.views.BooleanEditFieldView;
import com.belbelio.libs.htmlgui.views.EditFieldView;
import com.belbelio.libs.htmlgui.views.PopupEditFieldView;
import com.belbelio.libs.htmlgui.views.RadioEditFieldView;
import com.belbelio.libs.htmlgui.views.TextEditFieldView;
import com.belbelio.libs.jif.SystemConfigAccessor;
import com.belbelio.libs.jif.UserConfigAccessor;
import com.belbelio.libs.jif.cm.CMAttributeAccessor;
import com.belbelio.libs.jif.cm.CMObjectAccessor;
import com.belbelio.libs.util.LocalizableException;
import com.belbelio.libs.util.XmlConfig;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

/**
 * Subclasses supply the concrete page; the edit and create variants differ only through
 * getIsCreatePage, which several methods consult.
 */
public abstract class CMObjClassMainEditPageServlet extends CMObjClassEditPageServlet
{
    /**
     * Pool key under which the attribute-name-to-display-title map is published; the attributes
     * beam view reads its titles from this key.
     */
    public static String KEY_ATTRIBUTE_TITLES = "selectedAttributeTitles";

    // private constants
    private         static    String          KEY_BUTTON_CONTENT_SETTING_EDIT = "buttonContentSettingEdit";
    /**
     * Request names of the submit buttons; actionSubmitButton compares these against the pressed
     * button, and the matching LCL_ constants give their localized labels.
     */
    private         static    String          KEY_BUTTON_CONSTRAINT_EDIT      = "buttonSubObjectLimitsEdit";
    private         static    String          KEY_BUTTON_CALLBACK_EDIT        = "buttonCallbackEdit";
    private static final String KEY_BUTTON_LANGUAGE_TITLE = "buttonOtherLangTitles";
    private static final String LCL_BUTTON_LANGUAGE_TITLE = "obj_class_button_other_lang_titles";
    private static final String PAGE_LANGUAGE_TITLE = "CMObjClassLanguageTitleEditPage.jsp";
    private         static    String          LCL_BUTTON_CONTENT_SETTING_EDIT = "obj_class_button_content_setting_edit";
    private         static    String          LCL_BUTTON_CONSTRAINT_EDIT      = "obj_class_button_constraint_edit";
    private         static    String          LCL_BUTTON_CALLBACK_EDIT        = "obj_class_button_callback_edit";
    private         static    String          LCL_HEADER_TITLE_OBJCLASS_EDIT  = "header_title_objclass_edit";
    private         static    String          LCL_HEADER_TITLE_OBJCLASS_NEW   = "header_title_objclass_new";
    private         static    String          LCL_HEADER_SUBTITLE_OBJCLASS_EDIT = "header_subtitle_objclass_edit";
    private         static    String          LCL_HEADER_SUBTITLE_OBJCLASS_NEW = "header_subtitle_objclass_new";
    private static final String LCL_BUTTON_PRESET_ATTRIBUTE_SETTINGS = "obj_class_button_preset_attribute_setting";

    private final String LCL_OBJCLASS_SELECTED_ATTRIBUTES = "objclass_selected_attributes";

    /**
     * Top-level view key holding the workflow attribute's edit field spec; handleAttributeSettings
     * sets it, and the workflow preset code reads the spec's rewritten "name" as the data source
     * key.
     */
    private final String KEY_WORKFLOW_NAME_EDIT_FIELD_SPEC = "workflowNameEditFieldSpec";

    private static final String KEY_BUTTON_PRESET_ATTRIBUTE_SETTINGS = "buttonPresetAttributeSettings";

    private static final String PAGE_OBJ_CLASS_PRESET_ATTRIBUTES = "CMObjClassPresetAttributeValuesEditPage.jsp";

    /**
     * Default for isEnabled on create pages, put into the data source by
     * initDataSourcesInInitialStage.
     */
    private static final Boolean VALUE_ENABLED
        = new Boolean(true);


    // protected pages
    protected static final String PAGE_WORKFLOW_SELECT = "CMWorkflowSelectPage.jsp";
    /**
     * Action name handed to the selection page as the return action; dispatchAction maps it back
     * to actionSelectWorkflow.
     */
    protected static final String PAGE_ACTION_SELECT_WORKFLOW = "actionSelectWorkflow";

    protected static final String PAGE_ATTRIBUTE_SELECT = "CMAttributeSelectPage.jsp";
    /**
     * Return action for the attribute selection page, routed by dispatchAction to
     * actionSelectAttribute.
     */
    protected static final String PAGE_ACTION_SELECT_ATTRIBUTE = "actionSelectAttribute";

    protected final static int SIZE_FOR_TEXT_FIELDS = 50;
    protected final static int MAX_LENGTH_FOR_TEXT_FIELDS = 250;


    /*
     *
     *      Over-written stuff
     *
     */

    protected void initDataSourcesInInitialStage()
        throws FatalErrorException
    {
        // Languages are fetched first because the title key lists built in getFetchKeys and
        // getStoreKeys depend on getInstalledLanguages.
        fetchInstalledLanguages();

        // Only an existing class has a stored object type to load; on a create page the type comes
        // from the default set below.
        if(getIsCreatePage() == false) {
            fetchObjClassBaseEditData();
        }

        // The superclass fills the data source using getFetchKeys, so the values read by the steps
        // below are in place only after this call.
        super.initDataSourcesInInitialStage();

        // Create pages start as a publication and enabled. The default object type must be set
        // before fetchAllValidContentTypes reads "objType" at the end of this method.
        if(getIsCreatePage()) {
            // default
            getDataSource().put("objType", "publication");

            // default
            getDataSource().put("isEnabled", VALUE_ENABLED);
        }

        // updateAttributesSettings must run before washPresetDateValues, which needs the
        // "allAttributesData" it publishes and the edit field names it rewrites.
        fetchAllGlobalPermissions();
        updateAttributesSettings();
        washPresetDateValues();

        // preset workflow
        Object workflow = get(makeAttributeViewKey("workflowName", "attributePreset"));
        if(workflow != null) {
            Map editFieldSpec = (Map)getFromTopLevelView(KEY_WORKFLOW_NAME_EDIT_FIELD_SPEC);
            String fieldKey = (String) editFieldSpec.get("name");
            Map dataSource = getDataSource();
            dataSource.put(fieldKey, workflow);
        }

        fetchAllValidContentTypes();
    }

    /**
     * fetches all content types valid for the object type
     *
     */
    private void fetchAllValidContentTypes()
        throws FatalErrorException
    {
        // Publishes the content types the backend allows for the current object type as
        // "allValidContentTypes". Backend failures surface as a FatalErrorException.
        try{
            String  objType = (String)get("objType");
            CMSystemInfo systemInfo = getSystemInfo();
            CMObjectAccessor accessor = new CMObjectAccessor(systemInfo.getXmlapiConfig(), systemInfo.getClient());

            setToTopLevelView("allValidContentTypes", accessor.getContentTypesForObjType(objType));
        }
        catch(LocalizableException exception) {
            throw new FatalErrorException(exception);
        }
    }

    /**
     * fetches the object type of the edited object class
     */
    protected void fetchObjClassBaseEditData()
        throws FatalErrorException
    {
        // Requests only "objType" from the stored object class and publishes it at top level, so
        // type checks work before the full fetch runs.
        List keys = new Vector();

        keys.add("objType");
        Map result = getValues(keys);

        setToTopLevelView("objType", result.get("objType"));
    }

    /**
     * gets the base representation of title key magic
     *
     */
    protected String getTitleKey()
    {
        // The system info turns the plain "title" key into the key for the current language;
        // registerEditFieldViewForKey and getEditFieldKeys use the result.
        CMSystemInfo systemInfo = getSystemInfo();
        String titleKey = systemInfo.getKeyForLanguage("title");

        return titleKey;
    }

    /**
     * Creation stores everything getStoreKeys lists, plus "name" and "objType". Those two are
     * missing from store keys because the edit page shows them read-only.
     */
    protected List getCreateKeys()
    {
        CMSystemInfo systemInfo = getSystemInfo();
        List installedLanguages = getInstalledLanguages();
        List titleKeys = systemInfo.getKeysForLanguages("title", installedLanguages);
        List createKeys = getStoreKeys();
        createKeys.addAll(titleKeys);
        createKeys.add("name");
        createKeys.add("objType");

        return createKeys;
    }

    /**
     * Before a create, the three attribute collections are rebuilt from the per-attribute form
     * values; filterDataSourceBeforeStoring does the same before a store.
     */
    protected Map filterDataSourceBeforeCreation(Map dataSource) {
        filterAllAttributes(dataSource);

        return dataSource;
    }

    protected Map filterDataSourceBeforeStoring(Map dataSource) {
        filterAllAttributes(dataSource);

        return dataSource;
    }

    /**
     * Keys read from the backend, extended with type-dependent keys. A publication adds the sub
     * object class keys, a document or publication adds "bodyTemplateName", and every type except
     * template adds "canCreateNewsItems".
     */
    protected List getFetchKeys()
    {
        Vector fetchKeys = new Vector();
        CMSystemInfo systemInfo = getSystemInfo();
        List installedLanguages = getInstalledLanguages();
        List titleKeys = systemInfo.getKeysForLanguages("title", installedLanguages);

        fetchKeys.addAll(titleKeys);
        fetchKeys.add("name");
        fetchKeys.add("title");
        fetchKeys.add("displayTitle");
        fetchKeys.add("objType");
        fetchKeys.add("isEnabled");
        fetchKeys.add("recordSetCallback");
        fetchKeys.add("createPermission");

        fetchKeys.add("workflowModification");
        fetchKeys.add("completionCheck");

        fetchKeys.add("validContentTypes");
        fetchKeys.add("presetAttributes");
        fetchKeys.add("presetFromParentAttributes");
        fetchKeys.add("mandatoryAttributes");
        fetchKeys.add("attributes");
        fetchKeys.add("availableBlobEditors");

        fetchKeys.add("goodPresetAttributes");
        fetchKeys.add("goodPresetFromParentAttributes");
        fetchKeys.add("goodMandatoryAttributes");

        // isPublication and friends decide which keys exist for this object class type, so fetch
        // and store lists stay in step for the same type.
        if(isPublication()) {
            fetchKeys.add("validSubObjClasses");
            fetchKeys.add("validSubObjClassCheck");
        }
        if(isDocument() || isPublication()) {
            fetchKeys.add("bodyTemplateName");
        }
        if(!isTemplate()) {
            fetchKeys.add("canCreateNewsItems");
        }

        return fetchKeys;
    }

    /**
     * Keys written back on store: the per-language titles and the editable settings, with the same
     * type-dependent keys as getFetchKeys. "name" and "objType" are left out.
     */
    protected List getStoreKeys()
    {
        Vector storeKeys = new Vector();
        CMSystemInfo systemInfo = getSystemInfo();
        List installedLanguages = getInstalledLanguages();
        List titleKeys = systemInfo.getKeysForLanguages("title", installedLanguages);

        storeKeys.addAll(titleKeys);

        // can be edited
        storeKeys.add("isEnabled");
        storeKeys.add("createPermission");

        storeKeys.add("recordSetCallback");
        storeKeys.add("attributes");
        storeKeys.add("workflowModification");
        storeKeys.add("validContentTypes");
        storeKeys.add("isEnabled");

        storeKeys.add("completionCheck");
        storeKeys.add("attributes");

        storeKeys.add("presetAttributes");
        storeKeys.add("presetFromParentAttributes");
        storeKeys.add("mandatoryAttributes");

        if(isDocument() || isPublication()) {
            storeKeys.add("bodyTemplateName");
        }
        if(isPublication()) {
            storeKeys.add("validSubObjClasses");
            storeKeys.add("validSubObjClassCheck");
        }
        if(!isTemplate()) {
            storeKeys.add("canCreateNewsItems");
        }

        storeKeys.add("availableBlobEditors");

        return storeKeys;
    }

    /**
     * Builds the edit view for one field key. Keys that match no branch register nothing here. A
     * name clash from registerSubView becomes an unchecked RuntimeException that carries only the
     * exception's text.
     */
    protected void registerEditFieldViewForKey(String fieldKey)
    {
        try {
            String workflowNameViewKey = makeAttributeBaseKey("workflowName");

            EditFieldView view;

            // Name and object type are editable only on the create page, because an existing class
            // is identified by them.
            if(fieldKey.equals("name")){
                view = new TextEditFieldView(fieldKey);
                if(getIsCreatePage() == false) {
                    // name may not be changed, if known
                    view.setIsReadOnly();
                }
                registerSubView(view, fieldKey);
            }
            else if(fieldKey.equals("isEnabled")
                    || fieldKey.equals("canCreateNewsItems")) {
                registerSubView(new BooleanEditFieldView(fieldKey), fieldKey);
            }
            else if(fieldKey.equals("objType")) {
                // The five type names double as localization keys, so the radio labels are their
                // localized strings in the same order.
                List objTypeNames = makeObjTypeNames();
                view = new RadioEditFieldView(fieldKey,
                                        makeObjTypeNames(),
                                        getLocalizedList(objTypeNames));
                if(getIsCreatePage() == false) {
                    // object type may not be changed, if known
                    view.setIsReadOnly();
                }
                registerSubView(view, fieldKey);
            }
            else if(fieldKey.equals("attributes")) {
                // The attributes beam starts from the top-level "attributes" list. Its entry
                // titles come from the map published under KEY_ATTRIBUTE_TITLES.
                BeamEditFieldView beamEditFieldView =
                        new BeamEditFieldView("attributes"
                                        , "attributes"
                                        , getLocalizedString(LCL_OBJCLASS_SELECTED_ATTRIBUTES)
                                        , (List)getFromTopLevelView("attributes")
                                        , "browseSelectMultiSelect");
                beamEditFieldView.setTitlePoolKey(KEY_ATTRIBUTE_TITLES);
                registerSubView(beamEditFieldView, "attributes");
            }
            else if(fieldKey.equals("createPermission")) {
                // Permission values come from fetchAllGlobalPermissions; each value is also its
                // own localization key for the popup label.
                List allGlobalPermissions = (List)get(KEY_ALL_GLOBAL_PERMISSIONS);
                List allGlobalPermissionsLcl = getLocalizedList(allGlobalPermissions);
                PopupEditFieldView pview = new PopupEditFieldView(fieldKey,
                                                                allGlobalPermissions,
                                                                allGlobalPermissionsLcl);
                registerSubView(pview, fieldKey);
            }
            else if(fieldKey.equals(workflowNameViewKey)) {
                // These three option keys are offered for the workflow preset; the body-template
                // option is not among them.
                List presetOptionList = new Vector();
                presetOptionList.add("obj_class_option_attribute_not_preset");
                presetOptionList.add("obj_class_option_attribute_preset_from_parent");
                presetOptionList.add("obj_class_option_attribute_preset");
                Map editFieldSpec = (Map)getFromTopLevelView(KEY_WORKFLOW_NAME_EDIT_FIELD_SPEC);
                View workflowNameView =
                    new CMObjClassAttributeView(fieldKey, presetOptionList, false, editFieldSpec, false, false);

                registerSubView(workflowNameView, fieldKey);
            }
            else if(fieldKey.equals(getTitleKey())) {
                // The language title field is registered under makeViewName of the key, not under
                // the raw key used by the other branches.
                registerSubView(new TextEditFieldView(fieldKey), makeViewName(fieldKey));
            }
        }
        catch(NameAlreadyUsedException exception) {
            throw new RuntimeException(exception.toString());
        }
    }

    protected void actionSubmitButton()
        throws FatalErrorException
        , RedirectException
        , StartMicrotranException
    {
        // Buttons are checked in this order, and the first pressed one wins; any other button,
        // such as the normal submit, goes to the superclass.
        if(isButtonPressed(KEY_BUTTON_CONSTRAINT_EDIT)) {
            actionSubObjectLimitsEdit();
        }
        else if(isButtonPressed(KEY_BUTTON_CONTENT_SETTING_EDIT)) {
            actionContentSettingEdit();
        }
        else if(isButtonPressed(KEY_BUTTON_PRESET_ATTRIBUTE_SETTINGS)) {
            actionPresetAttributesSettingEdit();
        }
        else if(isButtonPressed(KEY_BUTTON_CALLBACK_EDIT)) {
            actionCallbackEdit();
        }
        else if(isButtonPressed(KEY_BUTTON_LANGUAGE_TITLE)) {
            actionLanguageTitle();
        }
        else {
            super.actionSubmitButton();
        }
    }

    protected String getLanguageTitleSubmitButton()
    {
        // HTML for the button that opens the page for titles in other installed languages.
        return getSubmitButtonAsHTML(KEY_BUTTON_LANGUAGE_TITLE,
                                    getLocalizedString(LCL_BUTTON_LANGUAGE_TITLE));
    }

    protected void actionPresetAttributesSettingEdit()
        throws FatalErrorException
        , RedirectException
    {
        try {
            // Attribute data is rebuilt before the request is copied and the preset sub page is
            // opened, so that page finds current "allAttributesData" and per-attribute keys.
            updateAttributesSettings();
            updateDataSourceFromRequest();
            redirectToSubPage(PAGE_OBJ_CLASS_PRESET_ATTRIBUTES, null, null, null);
        }
        catch(NormalErrorException e) {
            redirectToNormalError(e);
        }
    }

    protected void actionObjClassAttributeGroupView()
        throws RedirectException
    {
        try {
            // Like the other sub page actions, it saves the user's unsaved input into the data
            // source first, so nothing is lost when the sub page returns. A NormalErrorException
            // from the request update goes to the normal error page.
            updateDataSourceFromRequest();
            redirectToSubPage("CMObjClassObjClassAttributeGroupEditPage.jsp", null, null, null);
        }
        catch(NormalErrorException e) {
            redirectToNormalError(e);
        }
    }

    protected void actionSubObjectLimitsEdit()
        throws RedirectException
    {
        try {
            updateDataSourceFromRequest();
            redirectToSubPage("CMObjClassSubObjectLimitsEditPage.jsp", null, null, null);
        }
        catch(NormalErrorException e) {
            redirectToNormalError(e);
        }
    }

    protected void actionContentSettingEdit()
        throws RedirectException
    {
        try {
            updateDataSourceFromRequest();
            redirectToSubPage("CMObjClassContentSettingEditPage.jsp", null, null, null);
        }
        catch(NormalErrorException e) {
            redirectToNormalError(e);
        }
    }

    protected void actionCallbackEdit()
        throws RedirectException
    {
        try {
            updateDataSourceFromRequest();
            redirectToSubPage("CMObjClassCallbackEditPage.jsp", null, null, null);
        }
        catch(NormalErrorException e) {
            redirectToNormalError(e);
        }
    }

    protected void actionLanguageTitle()
        throws RedirectException
    {
        try {
            // A request update error is reported through redirectToNormalError; the redirect to
            // the language title page follows outside the try block.
            updateDataSourceFromRequest();
        }
        catch(NormalErrorException e) {
            redirectToNormalError(e);
        }

        redirectToSubPage(PAGE_LANGUAGE_TITLE, null, null, null);
    }

    protected void actionBrowseWorkflow()
        throws RedirectException
    {
        try {
            // The three "wants..." flags tell the shared selection page which kind of object to
            // offer, here workflows only. Removing "searchString" makes it open without a previous
            // search.
            Microtran microtran = getMicrotran();

            updateDataSourceFromRequest();
            microtran.setAttribute("wantsWorkflowSelection", Boolean.TRUE);
            microtran.setAttribute("wantsAttributeSelection", Boolean.FALSE);
            microtran.setAttribute("wantsObjClassSelection", Boolean.FALSE);
            microtran.removeAttribute("searchString");

            // Selection returns through PAGE_ACTION_SELECT_WORKFLOW; cancelling calls
            // "actionAbortSelection".
            redirectToSubPage(PAGE_WORKFLOW_SELECT, null, PAGE_ACTION_SELECT_WORKFLOW, "actionAbortSelection");
        }
        catch(NormalErrorException e) {
            redirectToNormalError(e);

        }
    }

    protected void actionBrowseAttribute()
        throws RedirectException
    {
        try
        {
            Microtran microtran = getMicrotran();

            // Same selection page, this time offering attributes only, with
            // "withoutSignatureAttributes" set on the microtran.
            updateDataSourceFromRequest();
            microtran.setAttribute("wantsWorkflowSelection", Boolean.FALSE);
            microtran.setAttribute("wantsAttributeSelection", Boolean.TRUE);
            microtran.setAttribute("wantsObjClassSelection", Boolean.FALSE);
            microtran.setAttribute("withoutSignatureAttributes",Boolean.TRUE);

            redirectToSubPage(PAGE_ATTRIBUTE_SELECT
                    , null
                    , PAGE_ACTION_SELECT_ATTRIBUTE
                    , "actionAbortSelection");

        }
        catch(NormalErrorException e) {
            redirectToNormalError(e);
        }
    }

    /**
     * Computes the header keys and passes every other key to the superclass. On edit pages the
     * subtitle is given the display title as its single parameter.
     */
    protected Object get(String key)
    {
        // header title and subtitle depend on whether a new object class is created

        if(key.equals("headerTitle")) {
            if(getIsCreatePage()) {
                return getLocalizedString(LCL_HEADER_TITLE_OBJCLASS_NEW);
            }
            else {
                return getLocalizedString(LCL_HEADER_TITLE_OBJCLASS_EDIT);
            }
        }

        if(key.equals("headerSubtitle")){
            if(getIsCreatePage()) {
                return getLocalizedString(LCL_HEADER_SUBTITLE_OBJCLASS_NEW);
            }
            else {
                return getLocalizedString(LCL_HEADER_SUBTITLE_OBJCLASS_EDIT,
                        new String[]{ getDisplayValue("displayTitle")});
            }
        }

        return super.get(key);
    }


    private void fetchAllGlobalPermissions()
        throws FatalErrorException
    {
        // Reads the values under "userManagement.globalPermissions" from the system configuration
        // and publishes them under KEY_ALL_GLOBAL_PERMISSIONS for the createPermission popup.
        CMSystemInfo systemInfo = getSystemInfo();
        SystemConfigAccessor systemConfigAccessor = new SystemConfigAccessor(systemInfo.getXmlapiConfig(), systemInfo.getClient());
        List allGlobalPermissions = null;

        try {
            XmlConfig config
                = systemConfigAccessor.getElements("userManagement.globalPermissions");
            allGlobalPermissions = config.getValues();
        }
        catch(LocalizableException exception) {
            throw new FatalErrorException(exception);
        }

        setToTopLevelView(KEY_ALL_GLOBAL_PERMISSIONS, allGlobalPermissions);
    }

    private List makeObjTypeNames()
    {
        // Returns a fresh list on each call, so callers may change it without touching other
        // users.
        List objTypeNames = new Vector();

        objTypeNames.add("publication");
        objTypeNames.add("document");
        objTypeNames.add("template");
        objTypeNames.add("image");
        objTypeNames.add("generic");

        return objTypeNames;
    }

    /**
     * Replaces the stored value of each non-internal date preset with the user-formatted date,
     * keyed by the edit field's rewritten name, so the preset form shows it in the user's format.
     * The formatted date is kept too: while it stands unchanged, getPresetAttributeData gives the
     * CM date back.
     * Every preset attribute must appear in "allAttributesData", or the lookup below yields null.
     */
    private void washPresetDateValues()
        throws FatalErrorException
    {
        // A class with no stored presets has nothing to reformat.
        Map presetAttributes = (Map)get("presetAttributes");

        if(presetAttributes != null) {
            Set keySet = presetAttributes.keySet();

            if(keySet != null) {
                Iterator it = keySet.iterator();
                CMSystemInfo systemInfo = getSystemInfo();
                UserConfigAccessor userConfig = new UserConfigAccessor(systemInfo.getXmlapiConfig(), systemInfo.getClient());
                Map dataSource = getDataSource();
                Map attributesData = (Map)get("allAttributesData");
                List internalAttributes = getAllInternalAttributeNames();

                while(it.hasNext()) {
                    try {
                        String name = (String)it.next();
                        Map attribute = (Map)attributesData.get(name);
                        String type = (String)attribute.get("type");

                        // Only attributes of type "date" are reformatted, and internal attributes
                        // keep their stored value.
                        if("date".equals(type) && internalAttributes.contains(name) == false) {
                            String value = (String)presetAttributes.get(name);
                            String date = userConfig.formatDateTime(value);
                            String putName = (String)((Map)attribute.get("editFieldSpec")).get("name");

                            dataSource.put(putName, date);
                            set(putName + "Washed", date);
                        }
                    }
                    catch(LocalizableException exception) {
                        throw new FatalErrorException(exception);
                    }
                }
            }
        }
    }

    /**
     * Collects the internal attribute names plus the selected "attributes" and fetches their data
     * in one backend call. It then sets each attribute's view keys and applies the content-type
     * and workflow special cases. Finally it publishes the names, the titles of the selected
     * attributes, and the full data map.
     */
    private void updateAttributesSettings()
        throws FatalErrorException
    {
        List usedAttributes = getAllInternalAttributeNames();
        Map selectedAttributeTitles = new HashMap();
        List selectedAttributes = (List)get("attributes");

        if(selectedAttributes != null) {
            // getAllInternalAttributeNames is expected to return a list this method may extend;
            // the selected attributes are appended after the internal ones.
            usedAttributes.addAll(selectedAttributes);
        }

        CMSystemInfo systemInfo = getSystemInfo();

        CMDeepGetAttributeDataAccessor accessor = new CMDeepGetAttributeDataAccessor(systemInfo.getXmlapiConfig(), systemInfo.getClient());

        Map attrsData = null;
        try{
            attrsData = accessor.getAttributeData(usedAttributes);
        }
        catch(LocalizableException exception) {
            throw new FatalErrorException(exception);
        }

        // Runs before handleAttributeSettings, so the workflow spec published there already has
        // its rewritten "name".
        attributeMicrotranSettings(attrsData);

        Iterator it = usedAttributes.iterator();
        while(it.hasNext()) {
            String name = (String)it.next();
            Map attrData = (Map)attrsData.get(name);

            handleAttributeSettings(name, attrData);

            // Only user-selected attributes get a title entry, because internal ones do not appear
            // in the attributes beam.
            if(selectedAttributes != null && selectedAttributes.contains(name)) {
                String displayTitle = (String)attrData.get("displayTitle");
                selectedAttributeTitles.put(name, displayTitle);
            }

        }

        setToTopLevelView("allAttributesNames", usedAttributes);
        setToTopLevelView(KEY_ATTRIBUTE_TITLES, selectedAttributeTitles);
        setToTopLevelView("allAttributesData", attrsData);

    }

    /**
     * Each returned attribute is set up once. Internal names get a localized title, and all others
     * use their backend display title.
     */
    private void attributeMicrotranSettings(Map attrsData)
    {
        List internalAttrs = getAllInternalAttributeNames();
        if(attrsData != null) {
            Iterator it = attrsData.keySet().iterator();

            while(it.hasNext()) {
                String name = (String)it.next();
                Map attrData = (Map)attrsData.get(name);

                if(internalAttrs.contains(name)) {
                    attributeMicrotranSetting(name, attrData, true);
                }
                else{
                    attributeMicrotranSetting(name, attrData, false);
                }
            }
        }
    }

    /**
     * Changes the edit field spec inside attrsData directly. The content-type attribute's choices
     * become the stored "validContentTypes", and the workflow attribute's spec is published for
     * the workflow preset.
     */
    private void handleAttributeSettings(String name, Map attrData)
    {
        Map editFieldSpec = (Map)attrData.get("editFieldSpec");

        if(isContentTypeAttribute(name)){
            List allValidContentTypes = (List)get("validContentTypes");
            editFieldSpec.put("values", allValidContentTypes);
        }
        else if(isWorkflowNameAttribute(name)){
            setToTopLevelView(KEY_WORKFLOW_NAME_EDIT_FIELD_SPEC, editFieldSpec);
        }
    }

    /**
     * Rewrites the spec's field name into an "attributePreset" view key, then seeds four
     * per-attribute keys from the stored class data. filterAllAttributes later reads these same
     * keys back.
     */
    private void attributeMicrotranSetting(String name, Map data, boolean isIntern)
    {
        Map editFieldSpec = (Map)data.get("editFieldSpec");

        if(editFieldSpec != null) {
            String attrEditFieldName = (String)editFieldSpec.get("name");
            editFieldSpec.put("name", makeAttributeViewKey(attrEditFieldName, "attributePreset"));
        }

        // The four set calls give the title, the mandatory flag as a Boolean, the preset option
        // key, and the stored preset value, which is null when none exists.
        String titleKey = makeAttributeViewKey(name, "title");
        set(titleKey, getAttributeName(name, data, isIntern));

        String mandatoryKey = makeAttributeViewKey(name, "attributeMandatory");
        set(mandatoryKey, getIsAttributeMandatory(name));

        String optionKey = makeAttributeViewKey(name, "attributePresetOption");
        set(optionKey, getAttributePresetOption(name));

        String attrDataKey = makeAttributeViewKey(name, "attributePreset");
        set(attrDataKey, getAttributeData(name));
    }

    /**
     * Internal titles come from the key "obj_class_attribute_" followed by the name; other titles
     * come from the attribute's "displayTitle".
     */
    private String getAttributeName(String name, Map data, boolean isIntern)
    {
        if(isIntern) {
            return getLocalizedString("obj_class_attribute_" + name);
        }
        else {
            String title = (String)data.get("displayTitle");
            return title;
        }
    }

    private Object getAttributeData(String name)
    {
        Map presetAttributes = (Map)get("presetAttributes");
        if(presetAttributes != null) {
            return presetAttributes.get(name);
        }

        return null;
    }

    /**
     * A direct preset takes priority over a preset from the parent. Either way, a body attribute
     * with a non-empty "bodyTemplateName" reports the body template option. For example, a body
     * attribute listed in presetAttributes with template "t" yields
     * "obj_class_option_attribute_body_template".
     */
    private String getAttributePresetOption(String name)
    {
        String presetOption = "obj_class_option_attribute_not_preset";

        Map presetAttributes = (Map)get("presetAttributes");
        List presetFromParentAttributes = (List)get("presetFromParentAttributes");

        if(presetAttributes != null && presetAttributes.containsKey(name)) {
            presetOption = "obj_class_option_attribute_preset";
        }
        else if(presetFromParentAttributes != null && presetFromParentAttributes.contains(name)) {
            presetOption = "obj_class_option_attribute_preset_from_parent";
        }

        if(isBodyAttribute(name)) {
            // check for body template
            String bodyTemplate = (String)get("bodyTemplateName");
            if(bodyTemplate != null && bodyTemplate.equals("") == false) {
                presetOption = "obj_class_option_attribute_body_template";
            }
        }

        return presetOption;
    }

    private Boolean getIsAttributeMandatory(String name)
    {
        // Always returns a Boolean object, so isMandatoryAttributeOption can unbox the stored
        // value.
        List mandatoryAttrs = (List)get("mandatoryAttributes");

        if(mandatoryAttrs != null && mandatoryAttrs.contains(name)) {
            return Boolean.TRUE;
        }

        return Boolean.FALSE;
    }

    /**
     * A null mustContainsInList processes the attribute unconditionally; otherwise the name must
     * be in the list. The attribute's form options then decide whether it is added to the
     * mandatory list, the from-parent list or the preset map. A preset whose value is null is left
     * out.
     */
    protected void filterAttribute(Map dataSource, String name, List mustContainsInList, List mandatoryAttributes, List presetFromParentAttributes, Map presetAttributes)
    {
        if(mustContainsInList == null || mustContainsInList.contains(name)) {
            if(isMandatoryAttributeOption(name)) {
                mandatoryAttributes.add(name);
            }

            if(isPresetFromParentAttributeOption(name)) {
                presetFromParentAttributes.add(name);
            }

            // When the body attribute is set to anything but a body template, the template name is
            // cleared, so stored data never combines a body template with another option.
            if(isBodyAttribute(name) && !isBodyTemplateAttributeOption(name)) {
                // reset template name
                dataSource.put("bodyTemplateName", "");
            }

            if(isPresetAttributeOption(name)) {
                Object data = getPresetAttributeData(name);
                if(data != null) {
                    presetAttributes.put(name, data);
                }
            }
        }
    }

    /**
     * Rebuilds all three collections from scratch and overwrites them in the data source, so an
     * attribute removed from the form is dropped from every collection. Internal attributes are
     * always considered. Other attributes count only when they are in "attributes", or in every
     * case when that list is null.
     */
    protected void filterAllAttributes(Map dataSource)
    {
        List attributes = (List)get("attributes");
        List mandatoryAttributes = new Vector();
        Map presetAttributes = new HashMap();
        List presetFromParentAttributes = new Vector();

        List allAttributeNames = getAllValidAttributeNames();
        List internalAttrs = getAllInternalAttributeNames();

        Iterator it = allAttributeNames.iterator();
        while(it.hasNext()) {
            String name = (String)it.next();

            if(internalAttrs.contains(name)) {
                filterAttribute(dataSource, name, null, mandatoryAttributes, presetFromParentAttributes, presetAttributes);
            }
            else{
                filterAttribute(dataSource, name, attributes, mandatoryAttributes, presetFromParentAttributes, presetAttributes);
            }
        }

        dataSource.put("mandatoryAttributes", mandatoryAttributes);
        dataSource.put("presetAttributes", presetAttributes);
        dataSource.put("presetFromParentAttributes", presetFromParentAttributes);
    }

    private boolean isMandatoryAttributeOption(String name)
    {
        // Needs the Boolean stored under this key by attributeMicrotranSetting or by the form; a
        // missing value cannot be unboxed.
        String mandatoryKey = makeAttributeViewKey(name, "attributeMandatory");
        Boolean mandatory = (Boolean)get(mandatoryKey);

        return mandatory.booleanValue();
    }

    private boolean isPresetFromParentAttributeOption(String name)
    {
        // Compares against the option key chosen in the form; a missing option counts as "not from
        // parent".
        String presetOption = (String)get(makeAttributeViewKey(name, "attributePresetOption"));

        if("obj_class_option_attribute_preset_from_parent".equals(presetOption)) {
            return true;
        }

        return false;
    }

    private boolean isBodyTemplateAttributeOption(String name)
    {
        String presetOption = (String)get(makeAttributeViewKey(name, "attributePresetOption"));

        if("obj_class_option_attribute_body_template".equals(presetOption)) {
            return true;
        }

        return false;
    }

    private boolean isPresetAttributeOption(String name)
    {
        // Only the plain preset option adds a value to presetAttributes; the from-parent and
        // body-template options do not.
        String presetOption = (String)get(makeAttributeViewKey(name, "attributePresetOption"));

        if("obj_class_option_attribute_preset".equals(presetOption)) {
            return true;
        }

        return false;
    }

    private Object getPresetAttributeData(String name)
    {
        // The same view key that attributeMicrotranSetting seeded with the stored value, and that
        // the form may have changed since.
        String key = makeAttributeViewKey(name, "attributePreset");
        Object data = get(key);
        // A date preset still as washPresetDateValues formatted it goes back as the CM date it was.
        if(data != null && data.equals(getMicrotranParameter(key + "Washed"))) {
            return getMicrotranParameter(key);
        }
        return data;
    }

    protected String getAttributeSettingsEditButtonAsHTML()
    {
        // HTML for the button that opens the preset attribute values page through
        // actionPresetAttributesSettingEdit.
        return getSubmitButtonAsHTML(KEY_BUTTON_PRESET_ATTRIBUTE_SETTINGS,
                                    getLocalizedString(LCL_BUTTON_PRESET_ATTRIBUTE_SETTINGS));
    }

    protected List getEditFieldKeys()
    {
        // Fields shown on the main page. Template classes omit "canCreateNewsItems", matching
        // getFetchKeys and getStoreKeys.
        List keys = new Vector();

        keys.add(getTitleKey());
        keys.add("name");
        keys.add("title");
        keys.add("isEnabled");
        keys.add("objType");

        keys.add("attributes");
        keys.add("createPermission");

        keys.add("workflowName");
        // The workflow preset is edited through a view registered under its attribute base key,
        // which is listed besides the plain "workflowName".
        String workflowNameViewKey = makeAttributeBaseKey("workflowName");
        keys.add(workflowNameViewKey);

        if(!isTemplate()) {
            keys.add("canCreateNewsItems");
        }

        return keys;
    }

    protected String getSubObjectLimitsEditButtonAsHTML()
    {
        return getSubmitButtonAsHTML(KEY_BUTTON_CONSTRAINT_EDIT,
                                    getLocalizedString(LCL_BUTTON_CONSTRAINT_EDIT));
    }

    protected String getContentSettingEditButtonAsHTML()
    {
        return getSubmitButtonAsHTML(KEY_BUTTON_CONTENT_SETTING_EDIT,
                                    getLocalizedString(LCL_BUTTON_CONTENT_SETTING_EDIT));
    }

    protected String getCallbackEditButtonAsHTML()
    {
        return getSubmitButtonAsHTML(KEY_BUTTON_CALLBACK_EDIT,
                                    getLocalizedString(LCL_BUTTON_CALLBACK_EDIT));
    }

    protected void handleButtonOfSubview(String buttonName)
        throws NormalErrorException
            , FatalErrorException
            , RedirectException
            , StartMicrotranException
    {
        // The anchor is saved first, so every getAnchorSupportURL redirect below returns the user
        // to this place on the page.
        rememberAnchor(buttonName);

        // Moving entries inside a beam changes only the data source, so the page copies the
        // request and reloads itself.
        if(BeamEditFieldView.isMoveButton(buttonName)) {
            updateDataSourceFromRequest();
            throw new RedirectException(getAnchorSupportURL());
        }
        else if(buttonName.endsWith("button_browse")) {
            // A browse button of the view named "attributes" opens attribute selection; a browse
            // button of any other view opens workflow selection.
            View view = getSubView(buttonName);
            String name = view.getName();

            if(name.equals("attributes")) {
                actionBrowseAttribute();
            }
            else {
                actionBrowseWorkflow();
            }
        }
        else{
            super.handleButtonOfSubview(buttonName);
        }
    }

    protected void initSubViews()
    {
        // Superclass views are set up before initializeAll runs.
        super.initSubViews();

        initializeAll();
    }

    protected void actionSelectWorkflow()
        throws RedirectException
    {
        Map dataSource = getDataSource();
        Microtran microtran = getMicrotran();
        // The chosen id is removed from the microtran after reading, so a later return from a
        // selection cannot apply it again.
        String selectedObjectId = (String)microtran.getAttribute("selectedObjectId");
        microtran.removeAttribute("selectedObjectId");
        Map editFieldSpec = (Map)getFromTopLevelView(KEY_WORKFLOW_NAME_EDIT_FIELD_SPEC);
        // The workflow is stored under the workflow edit field's rewritten name, the same key the
        // preset view reads.
        String fieldKey = (String) editFieldSpec.get("name");
        dataSource.put(fieldKey, selectedObjectId);

        throw new RedirectException(getAnchorSupportURL());
    }

    protected void actionSelectAttribute()
        throws FatalErrorException
        , RedirectException
    {
        Map dataSource = getDataSource();
        Microtran microtran = getMicrotran();
        String selectedObjectId = (String)microtran.getAttribute(
                                            "selectedObjectId");

        // Reads the data source "attributes" list and appends the selection only if it is missing,
        // so selecting the same attribute twice keeps one entry.
        List attributes = (List)dataSource.get("attributes");
        if(attributes.contains(selectedObjectId) == false) {
            attributes.add(selectedObjectId);
        }
        microtran.removeAttribute("selectedObjectId");
        dataSource.put(KEY_ALL_ATTRIBUTE_NAMES, selectedObjectId);

        // The selected attribute's title is added to the published title map, so the beam can
        // label the new entry.
        String displayTitle = getAttributeDisplayTitle(selectedObjectId);
        if(displayTitle != null) {
            Map attributeTitles = (Map)getFromTopLevelView(KEY_ATTRIBUTE_TITLES);
            if(attributeTitles != null) {
                attributeTitles.put(selectedObjectId, displayTitle);
            }
        }

        throw new RedirectException(getAnchorSupportURL());
    }

    protected void dispatchAction(String action)
        throws FatalErrorException
        , RedirectException
        , StartMicrotranException
    {
        // Routes the return actions from the selection pages; all other actions go to the
        // superclass.
        if(action.equals(PAGE_ACTION_SELECT_WORKFLOW)) {
            actionSelectWorkflow();
        }
        else if(action.equals(PAGE_ACTION_SELECT_ATTRIBUTE)) {
            actionSelectAttribute();
        }
        else {
            super.dispatchAction(action);
        }
    }

    private String getAttributeDisplayTitle(String attribute)
        throws FatalErrorException
    {
        // Asks the backend for a single attribute's "displayTitle"; a backend error becomes a
        // FatalErrorException.
        CMSystemInfo systemInfo = getSystemInfo();
        CMAttributeAccessor attributeAccessor = new CMAttributeAccessor(systemInfo.getXmlapiConfig(), systemInfo.getClient());
        try {
            String title = (String)attributeAccessor.get(attribute, "displayTitle");
            return title;
        }
        catch(LocalizableException exception) {
            throw new FatalErrorException(exception);
        }
    }

    /*
     *************************************************************************
     *                              Easy Localizing
     *************************************************************************
     */

    public String getLocalizedString(String key)
    {
        // The localization helpers pass this page as context to the localizer. The overloads cover
        // keys with parameters and whole key lists.
        return getLocalizer().getLocalizedString(key, this);
    }

    public String getLocalizedString(String key, Object[] params)
    {
        return getLocalizer().getLocalizedString(key, params, this);
    }

    public List getLocalizedList(List keyList)
    {
        return getLocalizer().getLocalizedList(keyList, this);
    }

    public List getLocalizedList(List keyList, List paramsList)
    {
        return getLocalizer().getLocalizedList(keyList, paramsList, this);
    }

}
