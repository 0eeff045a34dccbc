package com.belbelio.cm.htmlgui;

import com.belbelio.libs.htmlgui.FatalErrorException;
import com.belbelio.libs.htmlgui.NameAlreadyUsedException;
import com.belbelio.libs.jif.cm.CMChannelAccessor;
import com.belbelio.libs.util.LocalizableException;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

/**
 * Servlet to edit an object class's preset of attributes. This
 * class is abstract.
 */
public abstract class CMObjClassPresetAttributeValuesEditPageServlet extends CMObjClassEditPageServlet {

    // Name of localized string for the header title of this page.
    private static final String LCL_HEADER_TITLE_OBJ_CLASS_PRESET_EDIT =
            "header_title_objclass_preset";

    // Name of localized string for the header sub title of this page.
    private static final String LCL_HEADER_SUBTITLE_OBJ_CLASS_PRESET_EDIT =
            "header_subtitle_objclass_preset";

    // topLevelView keys: the names and titles of the channels
    private static final String KEY_CHANNEL_NAMES =
            "channelNames";
    private static final String KEY_CHANNEL_TITLES =
            "channelTitles";

    // ---------------------------------------------------------------
    // Servlet implementation
    // ---------------------------------------------------------------
    /**
     * Get an underlying object for a key.
     *
     * @param key the key of the object
     * @return the object for the key
     */
    protected Object get(String key) {
        if (key.equals("headerTitle"))
            return getLocalizedString(LCL_HEADER_TITLE_OBJ_CLASS_PRESET_EDIT);

        if (key.equals("headerSubtitle")) {
            // The object class's display title is the single placeholder value for the subtitle.
            String[] values = {getDisplayValue("displayTitle")};
            return getLocalizedString(LCL_HEADER_SUBTITLE_OBJ_CLASS_PRESET_EDIT, values);
        }

        // delegate to superclass
        return super.get(key);
    }

    // ---------------------------------------------------------------
    // initialization
    // ---------------------------------------------------------------

    /**
     * Initialize the data sources which are independent of any DialogInstance, i.e. fetch of data that applies
     * for the whole request.
     */
    protected void initDataSourcesInInitialStage() throws FatalErrorException {
        // Superclass data sources are set up first. The channel names and titles are then stored
        // under the keys that the channels attribute's edit field reads.
        super.initDataSourcesInInitialStage();

        // fetches all channels and stores them in the top level view
        fetchAllChannels();
    }

    // ---------------------------------------------------------------
    // initSubViews
    // ---------------------------------------------------------------
    /**
     * Initialized this page as well as other page fragments.
     */
    protected void initSubViews() {
        // The order matters: superclass sub-views come first, then the attribute sub-views are
        // registered, and only then does initializeAll run, so the new sub-views are initialized
        // too.
        super.initSubViews();

        // init the sub views for the attributes:
        initAttributesSubViews();

        // initialization of the sub views
        initializeAll();
    }

    // ---------------------------------------------------------------
    // helper methods
    // ---------------------------------------------------------------

    /**
     * Fetch all channels and store their names and titles in the top level
     * view.
     */
    private void fetchAllChannels() throws FatalErrorException {
        //CMSystemInfo (client) instance of your application: how to access the cm
        CMSystemInfo systemInfo = getSystemInfo();
        //accessor to the cm
        CMChannelAccessor accessor = new CMChannelAccessor(systemInfo.getXmlapiConfig(), systemInfo.getClient());
        //fetch names and titles of all channels
        List[] namesAndTitles;
        try {
            // Index 0 holds the channel names and index 1 their titles. They become the values and
            // titles of the same edit field.
            namesAndTitles = accessor.fetchAllChannels();
            setToTopLevelView(KEY_CHANNEL_NAMES, namesAndTitles[0]);
            setToTopLevelView(KEY_CHANNEL_TITLES, namesAndTitles[1]);
        } catch (LocalizableException e) {
            throw new FatalErrorException(e);
        }
    }

    /**
     * Computes and returns the preset options vector for internal attributes.
     *
     * @param attributeName the name of the attribute
     * @param hasBodyTemplate whether the body template option is offered
     * @return the vector of names of the options for the attribute
     */
    private List getPresetOptionsForInternalAttribute(String attributeName, boolean hasBodyTemplate) {
        // Not-preset and from-parent are always offered. Body template is added only when
        // requested, and preset always comes last.
        List presetOptions = new Vector();
        // possible preset options

        presetOptions.add("obj_class_option_attribute_not_preset");
        presetOptions.add("obj_class_option_attribute_preset_from_parent");

        if (hasBodyTemplate) {
            presetOptions.add("obj_class_option_attribute_body_template");
        }

        presetOptions.add("obj_class_option_attribute_preset");

        return presetOptions;
    }

    /**
     * Computes and returns the preset options vector for external attributes.
     *
     * @param attributeName the name of the attribute
     * @return the vector of names of the options for the attribute
     */
    private List getPresetOptionsForExternalAttribute(String attributeName) {
        // This is the internal option set without the body template option.
        Vector presetOptions = new Vector();

        // possible preset options
        presetOptions.add("obj_class_option_attribute_not_preset");
        presetOptions.add("obj_class_option_attribute_preset_from_parent");
        presetOptions.add("obj_class_option_attribute_preset");

        return presetOptions;
    }

    /**
     * Instantiates the CMObjClassAttributeView for each attribute.
     */
    private void initAttributesSubViews() {
        // for fetch of attribute data
        try {
            // Get the attributes data of the object class
            Map allAttributsData = getAllAttributeData();

            // get a list of the attributes
            List allValidAttributeNames = getAllValidAttributeNames();
            List allInternalAttributeNames = getAllInternalAttributeNames();

            // init the attribute subviews one by one
            Iterator it = allValidAttributeNames.iterator();
            // Each valid attribute gets at most one sub-view, registered under its base key.
            while (it.hasNext()) {
                String attributeName = (String)it.next();

                // data of one attribute
                Map oneAttributeData = (Map)allAttributsData.get(attributeName);
                // base key to retrieve a value from the subview
                String attributeBaseKey = makeAttributeBaseKey(attributeName);
                // Every valid attribute name is expected to have an entry in the attribute data
                // that carries an "editFieldSpec" map.
                Map editFieldSpec = (Map) oneAttributeData.get("editFieldSpec");

                // init the attribute sub-view for an internal or an external attribute
                if (!allInternalAttributeNames.contains(attributeName) || isTemplate()) {
                    //external attribute or template
                    initSubviewForExternalAttribute(oneAttributeData, attributeName, attributeBaseKey, editFieldSpec);
                } else { // internal attribute
                    // validFrom and validUntil get no sub-view
                    if (!"validFrom".equals(attributeName) && !"validUntil".equals(attributeName)) {
                        // Templates treat every attribute as external. For other classes,
                        // validFrom and validUntil are internal but get no sub-view.
                        initSubviewForInternalAttribute(oneAttributeData, attributeName, attributeBaseKey, editFieldSpec);
                    }
                }
            } // while

        } catch (NameAlreadyUsedException nause) {
            // A base key that is already registered is turned into an unchecked exception, which
            // aborts setting up the page.
            throw new RuntimeException(nause.toString());
        }
    }

    /**
     * Creates and inits a CMObjClassAttributeView for an internal attribute and
     * registers it in this view.
     *
     * @param attrData the properties of the attribute
     * @param key the name of the attribute
     * @param base The base key for the object attribute data, also the key under which the new sub-view is stored.
     * @param attributeEditFieldSpec the edit field specification of the attribute
     *
     * @throws NameAlreadyUsedException if a sub-view with the given key
     *         has already been registered
     */
    private void initSubviewForInternalAttribute(Map attrData, String key, String base, Map attributeEditFieldSpec) throws NameAlreadyUsedException {
        // Defaults: the mandatory check box is shown, and there is no body text and no body
        // template option.
        boolean mandatory = true;
        boolean hasBodyText = false;
        boolean hasOptionBodyTemplate = false;

        // whether to display the "mandatory" check box
        if (isDocument() && isBodyAttribute(key)) {
            // The body attribute of a document gets no mandatory check box.
            mandatory = false;
        }

        // "workflowName" attribute is internal but gets no preset
        if (isWorkflowNameAttribute(key)) {
            // Returning here registers no sub-view, so workflowName cannot be preset.
            return;
        }

        // body template option: only for the body attribute of documents and publications
        if (isBodyAttribute(key) && (isDocument() || isPublication())) {
            // Only the body attribute of documents and publications gets the body template option.
            hasOptionBodyTemplate = true;
        }

        // the names of the possible options
        List presetOptions = getPresetOptionsForInternalAttribute(key, hasOptionBodyTemplate);

        // fill the fieldSpec with possible values
        if (isContentTypeAttribute(key)) {
            // The object class's valid content types are offered. When that list is null or empty,
            // all valid content types are offered instead. The spec map passed in is changed in
            // place.
            List valuesList = (List)get("validContentTypes");
            if (valuesList == null || valuesList.isEmpty())
                valuesList = (List)get("allValidContentTypes");

            attributeEditFieldSpec.put("values", valuesList);
        } else if (isChannelsAttribute(key)) {

            List values = (List)get(KEY_CHANNEL_NAMES);
            // With no channels at all, the channels attribute gets no sub-view.
            if (values.isEmpty())
                return;
            List titles = (List)get(KEY_CHANNEL_TITLES);
            attributeEditFieldSpec.put("values", values);
            attributeEditFieldSpec.put("titles", titles);
            // The channel list is shown with 10 visible rows. The value is a string.
            attributeEditFieldSpec.put("rows", "10");
        }

        CMObjClassAttributeView attributeSubview;
        attributeSubview = new CMObjClassAttributeView(base, hasBodyText, presetOptions, mandatory, attributeEditFieldSpec, hasOptionBodyTemplate);
        // register
        registerSubView(attributeSubview, base);
    }

    /**
     * Creates and inits a CMObjClassAttributeView for an external attribute and
     * registers it in this view.
     *
     * @param attrData the properties of the attribute
     * @param key the name of the attribute
     * @param base The base key for the object attribute data, also the key under which the new sub-view is stored.
     * @param attributeEditFieldSpec the edit field specification of the attribute
     *
     * @throws NameAlreadyUsedException if a sub-view with the given key
     *         has already been registered
     */
    private void initSubviewForExternalAttribute(Map attrData, String key, String base, Map attributeEditFieldSpec) throws NameAlreadyUsedException {
        // The attribute type is handed to the view. External attributes are always marked
        // mandatory and never get the body template option.
        String type = (String)attrData.get("type");
        CMObjClassAttributeView attributeSubview;
        // the names of the possible options

        List presetOptions = getPresetOptionsForExternalAttribute(key);

        attributeSubview = new CMObjClassAttributeView(base, presetOptions, true, attributeEditFieldSpec, false, type);

        // register
        registerSubView(attributeSubview, base);
    }

    // ---------------------------------------------------------------
    // localization
    // ---------------------------------------------------------------

    /**
     * Gets a localized version of <var>key</var>.
     *
     * @see com.belbelio.libs.htmlgui.Localizer#getLocalizedString(String, com.belbelio.libs.htmlgui.StatelessPage)
     */
    public String getLocalizedString(String key) {
        // The localization methods pass this page as the context for resolving keys.
        return getLocalizer().getLocalizedString(key, this);
    }

    /**
     * Gets a localized version of <var>key</var>, with placeholders replaced
     * by the objects in <var>values</var>.
     *
     * @see com.belbelio.libs.htmlgui.Localizer#getLocalizedString(String, Object[], com.belbelio.libs.htmlgui.StatelessPage)
     */
    public String getLocalizedString(String key, Object[] values) {
        return getLocalizer().getLocalizedString(key, values, this);
    }

    /**
     * Gets a list of localized versions from keys in the input list.
     *
     * @see com.belbelio.libs.htmlgui.Localizer#getLocalizedList(List, com.belbelio.libs.htmlgui.StatelessPage)
     */
    public List getLocalizedList(List list) {
        return getLocalizer().getLocalizedList(list, this);
    }

    /**
     * This version handles an additional list of format values which will be
     * used to replace placeholders in the items of <var>list</var>.
     *
     * @see com.belbelio.libs.htmlgui.Localizer#getLocalizedList(List, List, com.belbelio.libs.htmlgui.StatelessPage)
     */
    public List getLocalizedList(List keys, List values) {
        return getLocalizer().getLocalizedList(keys, values, this);
    }
}
