package com.belbelio.cm.htmlgui;

import com.belbelio.libs.htmlgui.FatalErrorException;
import com.belbelio.libs.htmlgui.SystemInfo;
import com.belbelio.libs.jif.cm.CMObjectAccessor;
import com.belbelio.libs.util.LocalizableException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Common base for object class edit pages: fetches and stores the object
 * class attributes and provides the header titles.
 */
public abstract class CMObjClassTopEditPageServlet
	extends CMObjClassEditPageServlet
{
	/**
	 * This key allows access to Map of titles corresponding to the
	 * attribute names that are currently in the selected pool in the
	 * object class edit page.
	 */
	public static String KEY_ATTRIBUTE_TITLES = "selectedAttributeTitles";

	private static String LCL_HEADER_TITLE_OBJCLASS_EDIT =
		"header_title_objclass_edit";
	private static String LCL_HEADER_TITLE_OBJCLASS_NEW =
		"header_title_objclass_new";
	private static String LCL_HEADER_SUBTITLE_OBJCLASS_EDIT =
		"header_subtitle_objclass_edit";
	private static String LCL_HEADER_SUBTITLE_OBJCLASS_NEW =
		"header_subtitle_objclass_new";

	private static final Boolean VALUE_ENABLED = Boolean.TRUE;

	protected static final int SIZE_FOR_TEXT_FIELDS = 50;
	protected static final int MAX_LENGTH_FOR_TEXT_FIELDS = 250;

	private static final List<String> MODIFIED_KEYS =
		Arrays.asList(
			new String[] {
						  "presetAttributes",
						  "presetFromParentAttributes",
						  "mandatoryAttributes"});

	/* Initializers */
	protected void initDataSourcesInInitialStage()
		throws FatalErrorException
	{
		// Must run first: getFetchKeySet builds one title key per installed language.
		fetchInstalledLanguages();
		// Only an existing class has a stored objType to read. It is placed in the top-level view
		// before the superclass initialisation runs.
		if (!getIsCreatePage()) {
			List<String> keys = new ArrayList<String>();
			keys.add("objType");
			Map<String, Object> result = getValues(keys);
			setToTopLevelView("objType", result.get("objType"));
		}
		super.initDataSourcesInInitialStage();
		// A new class starts with no attributes, as a publication, and enabled.
		if (getIsCreatePage()) {
			getDataSource().put("attributes", new ArrayList());
			getDataSource().put("objType", "publication");
			getDataSource().put("isEnabled", VALUE_ENABLED);
		}
		// Must come after the objType setup, because the content types are looked up for that
		// objType.
		fetchAllValidContentTypes();
		// Runs last, so it sees the attributes list; for a new class that list is empty.
		updateAttributesSettings();
	}

	private void fetchAllValidContentTypes() throws FatalErrorException {
		try {
			String objType = (String)get("objType"); 
			CMObjectAccessor accessor = new CMObjectAccessor(
				SystemInfo.getInstance().getXmlapiConfig(),
				getUserInfo().getClient());
			setToTopLevelView(
				"allValidContentTypes",
				accessor.getContentTypesForObjType(objType));
		} catch (LocalizableException exception) {
			throw new FatalErrorException(exception);
		}
	}

	protected List<String> getCustomAttributeNames() {
		return (List) get("attributes");
	}
	
	protected abstract List<String> getDisplayedAttributeNames();

	/**
	 * Returns the names of the attributes whose data is fetched.
	 * 
	 * @return a list of the names of the displayed attributes.
	 */
	protected List<String> getUsedAttributeNames() {
		return getDisplayedAttributeNames();
	}
	
	private Map<String, Map<String, Object>> getAttributeData(
		List<String> names)
		throws FatalErrorException
	{
		CMDeepGetAttributeDataAccessor accessor =
			new CMDeepGetAttributeDataAccessor(
				SystemInfo.getInstance().getXmlapiConfig(),
				getUserInfo().getClient());

		try {
			return accessor.getAttributeData(names);
		}
		catch (LocalizableException exception) {
			throw new FatalErrorException(exception);
		}
	}

	/**
	 * Fetches the data of all used attributes and creates a map containing
	 * the titles of the selected attributes.
	 */
	protected void updateAttributesSettings()
		throws FatalErrorException
	{
		List<String> usedAttributes = getUsedAttributeNames();
		List<String> selectedAttributes = getCustomAttributeNames();
		Map<String, Map<String, Object>> attrsData =
			getAttributeData(usedAttributes);
		setToTopLevelView("allAttributesData", attrsData);

		// calculate displayed (not necessarily selected) titles
		Map<String, String> usedAttributeTitles =
			new HashMap<String, String>();
		
		// extract selected titles
		Map<String, String> selectedAttributeTitles =
			new HashMap<String, String>();
		
		for (String name: usedAttributes) {
			Map<String, Object> attrData = attrsData.get(name);
			String displayTitle = getAttributeTitle(name, attrData);
			usedAttributeTitles.put(name, displayTitle);
			// A null selection yields no selected titles. Selected names outside the used
			// attributes get no title.
			if (selectedAttributes != null
				&& selectedAttributes.contains(name))
			{
				selectedAttributeTitles.put(name, displayTitle);
			}
		}
		
		setToTopLevelView(KEY_ATTRIBUTE_TITLES, selectedAttributeTitles);
	}

	/**
	 * Returns the title for an attribute by definition data.
	 *
	 * @param name the name of the attribute
	 * @param data the definition data of the attribute
	 * @return the title of the attribute
	 */
	protected String getAttributeTitle(String name, Map<String, Object> data) {
		// This is an identity comparison: only the Boolean.TRUE instance counts as custom. A
		// missing value or another Boolean object uses the localized key instead, e.g. name
		// "title" gives key "obj_class_attribute_title".
		if (data.get("isCustomField") != Boolean.TRUE) {
			return getLocalizedString(
				"obj_class_attribute_" + name);
		}
		else {
			return (String) data.get(
				"displayTitle");
		}
	}


	/* Key-Management */
	/**
	 * {@inheritDoc}
	 */
	protected final List<String> getFetchKeys() {
		// Returns a fresh list, so callers cannot change the key set. The order follows HashSet
		// iteration and is unspecified.
		return new ArrayList<String>(getFetchKeySet());
	}

	/**
	 * {@inheritDoc}
	 */
	protected final List<String> getStoreKeys() {
		return new ArrayList<String>(getStoreKeySet());
	}

	/**
	 * The fetch keys for an object. This is a set of all relevant keys which
	 * should be fetched from the Java Side to do all operations required.
	 * @return the keys
	 */
	protected Set<String> getFetchKeySet() {

		HashSet<String> fetchKeys = new HashSet<String>();

		List<String> installedLanguages = getInstalledLanguages();

		List<String> titleKeys =
			SystemInfo.getKeysForLanguages("title", installedLanguages);
		fetchKeys.addAll(titleKeys);

		fetchKeys.add("name");
		fetchKeys.add("title");
		fetchKeys.add("displayTitle");
		fetchKeys.add("objType");
		fetchKeys.add("attributes");
		fetchKeys.addAll(getModifiedKeys());
		return fetchKeys;
	}

	/**
	 * The store keys for an object. This is a set of all relevant which
	 * should be stored to the Java Side back again.
	 * 
	 * @return the store keys
	 */
	protected Set<String> getStoreKeySet() {

		// Only the three preset and mandatory keys are written back; the other fetched keys are
		// only read.
		return getModifiedKeys();
	}

	/**
	 * The keys which should be modified, before updating.
	 * @return the keys
	 */
	private Set<String> getModifiedKeys() {

		// A new set on each call keeps MODIFIED_KEYS, a fixed-size Arrays.asList list, from being
		// altered through it.
		return new HashSet<String>(MODIFIED_KEYS);
	}

	/* Getters */

	/**
	 * Returns the mandatory attributes defined in the underlying data source.
	 * @return the mandatory attributes.
	 */
	@SuppressWarnings("unchecked")
	protected List<String> getMandatoryAttributes() {
		
		return (List) get("mandatoryAttributes");
	}

	/**
	 * Returns the preset attributes.
	 * @return the preset attributes
	 */
	@SuppressWarnings("unchecked")
	protected Map<String, Object> getPresetAttributes() {
		
		return (Map) get("presetAttributes");
	}

	/**
	 * Returns a list of attributes presetFromParentAttributes
	 * @return a list of attributes preset from the parent.
	 */
	@SuppressWarnings("unchecked")
	protected List<String> getPresetFromParentAttributes() {
		
		return (List) get(
			"presetFromParentAttributes");
	}

	/**
	 * Filter the data source and remove all unnecessary information.
	 * @param dataSource the un-filtered data source
	 * @return the filtered data source.
	 */
	protected Map filterDataSourceBeforeStoring (
		Map dataSource) {
			
		// Filters in place; the map returned is the same object that was passed in.
		filterAllAttributes(dataSource);
		return dataSource;
	}


	/**
	 * Filters all kind of attributes.
	 * @param dataSource the data source
	 */
	private void filterAllAttributes(Map<String, Object> dataSource) {
				
		// Copies are handed to the abstract filter so it may change them. All three getters must
		// return non-null, or the copy constructors throw NullPointerException.
		List<String> mandatoryAttributes =
			new ArrayList<String> (getMandatoryAttributes());
		List<String> presetFromParentAttributes =
			new ArrayList<String>(getPresetFromParentAttributes());
		Map<String, Object> presetAttributes =
			new HashMap(getPresetAttributes());
		
		filterAllAttributes(
			dataSource,
			mandatoryAttributes,
			presetFromParentAttributes,
			presetAttributes);

		// The filtered copies replace the original values in the data source.
		dataSource.put(
			"mandatoryAttributes",
			mandatoryAttributes);
		dataSource.put(
			"presetAttributes",
			presetAttributes);
		dataSource.put(
		"presetFromParentAttributes",
			presetFromParentAttributes);
	}
	
	protected abstract void filterAllAttributes(
	    Map<String, Object> dataSource,
	    List<String> mandatoryAttributes,
	    List<String> presetFromParentAttributes,
	    Map<String, Object> presetAttributes);
	
	protected Object get(String key){
		if (key.equals("headerTitle")) {
			if (getIsCreatePage()) {
				return getLocalizedString(LCL_HEADER_TITLE_OBJCLASS_NEW);
			} else {
				return getLocalizedString(LCL_HEADER_TITLE_OBJCLASS_EDIT);
			}
		} else if (key.equals("headerSubtitle")){
			if (getIsCreatePage()) {
				return getLocalizedString(LCL_HEADER_SUBTITLE_OBJCLASS_NEW);
			} else {
				return getLocalizedString(
					LCL_HEADER_SUBTITLE_OBJCLASS_EDIT,
					new String[] { getDisplayValue("displayTitle") });
			}			
		} else {
			return super.get(key);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	protected final void initSubViews() {
		// Order: superclass views first, then additional views, then initializeAll over all of
		// them.
		super.initSubViews();
		initAdditionalSubViews();
		initializeAll();
	}

	protected void initAdditionalSubViews() {
	}
}
