package com.belbelio.cm.htmlgui;

import com.belbelio.libs.collection.MapUtils;
import com.belbelio.libs.htmlgui.FatalErrorException;
import com.belbelio.libs.htmlgui.NameAlreadyUsedException;
import com.belbelio.libs.htmlgui.NormalErrorException;
import com.belbelio.libs.htmlgui.RedirectException;
import com.belbelio.libs.htmlgui.StartMicrotranException;
import com.belbelio.libs.htmlgui.SystemInfo;
import com.belbelio.libs.htmlgui.views.EditFieldView;
import com.belbelio.libs.htmlgui.views.EditPage;
import com.belbelio.libs.htmlgui.views.SplitMultiSelectEditFieldView;
import com.belbelio.libs.htmlgui.views.TextEditFieldView;
import com.belbelio.libs.jif.cm.CMAttributeGroupAccessor;
import com.belbelio.libs.jif.cm.CMObjClassAccessor;
import com.belbelio.libs.util.LocalizableException;
import com.belbelio.libs.xmlapi.XMLAPIServerAnswerException;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Vector;

/**
 * Edit and create page for an attribute group. Titles are stored once per installed language.
 * Assigned attributes are stored as the difference between the fetched list and the edited one.
 */
public abstract class CMObjClassAttributeGroupEditPageServlet extends EditPage {
	protected static String LCL_HEADER_TITLE_ATTRIBUTE_GROUP_EDIT = "header_title_attribute_group_edit";	

	protected static String LCL_HEADER_SUBTITLE_ATTRIBUTE_GROUP_EDIT = "header_subtitle_attribute_group_edit";
	protected static String LCL_HEADER_TITLE_ATTRIBUTE_GROUP_CREATE = "header_title_attribute_group_create";	

	protected static String LCL_HEADER_SUBTITLE_ATTRIBUTE_GROUP_CREATE = "header_subtitle_attribute_group_create";
	
	protected static String LCL_ATTRIBUTE_GROUP_ATTRIBUTES_IN_BASE_GROUP = "attribute_group_attributes_in_base_group";	
	
	protected static String LCL_ATTRIBUTE_GROUP_ATTRIBUTES_IN_THIS_GROUP = "attribute_group_attributes_in_this_group";

	protected static String KEY_ASSIGNABLE_ATTRIBUTES = "baseAssignableAttributes";	
		// The key for the language independent list of assignable attributes. The content
		// of this list is used to display the content of the related field. It is stored
		// in the top level view.

	protected static String KEY_ATTRIBUTES_ORIGINAL_COPY = "attributesOriginalCopy";
	
	private static final String KEY_BUTTON_LANGUAGE_TITLE  = "buttonOtherLangTitles"; 
	private static final String LCL_BUTTON_LANGUAGE_TITLE  = "button_other_lang_titles"; 
	/**
	 * Sub page opened by the KEY_BUTTON_LANGUAGE_TITLE button, where the titles of all languages
	 * are edited.
	 */
	private static final String PAGE_LANGUAGE_TITLE        = "CMObjClassAttributeGroupLanguageTitleEditPage.jsp";
    protected static final String PAGE_ATTRIBUTE_GROUP_VIEW = "CMObjClassAttributeGroupViewPage.jsp";

	/**
	 * Method to reset all the data accessed by this instance, that has been set to this instance
	 * earlier. This method sets the content of all instance variables to NULL, except of the 
	 * variables that have been fetched from the HttpSession (as those data have to be persistent).
	 */
	protected void resetInstance()
	{
		super.resetInstance();
		// Each reset turns the check for changes made by others back on.
		setWantCheckIfObjectWasChangedByOthers(true);		
	}

	/**
	 * Method to initialize the data sources used by this page.<br>
	 * These are the data and elements of the page (e.g. the objects to be accessed)
	 * that read data but not write values back to the system. So these elements does
	 * not have to be initialized when pressing the submit button of the page.
	 */
	protected void initDataSourcesInInitialStage() throws FatalErrorException
	{
		// The key lists read the installed languages from the top level view, so they are stored
		// there before the superclass step.
		fetchInstalledLanguages();
		super.initDataSourcesInInitialStage();
		// This reads "attributes" from the DataSource, so it stays after the superclass step.
		setToTopLevelView(KEY_ASSIGNABLE_ATTRIBUTES, fetchAssignableAttributes());
	}

	protected void initSubViewButtonDispatcher()
	{
		initDisplayFrames();

	}
	
	/**
	 * Method to get a list of those keys fetched from the database during initialization.
	 * These are the keys set to the DataSource of the page.<br>
	 * The keys used to define the fields content have to be included to this list. <br>
	 * The order of the elements of the list has no effect to the content of the DataSource.
	 * They have only be returned.<br>
	 * This implementation depends on the used view object. The content of the DataSource
	 * is required to access the elements of a list, but we need a list to retrieve the 
	 * DataSource (the elements required are retrieved from the serer). <br>
	 * Special situations should be handled by implementing the method getValues(List keys)
	 * and return a completely (usually manually) generated Map.  
	 * @return A list containing Strings. Each String represents one of the keys required
	 * to be set to the DataSource
	 */

	protected List getFetchKeys() 
	{
		Vector keys = new Vector();
		List installedLanguages = getInstalledLanguages();
		// Gives one title key per installed language. The exact key format comes from SystemInfo.
		List titleKeys = SystemInfo.getKeysForLanguages("title", installedLanguages);
		keys.addAll(titleKeys);
		keys.add("name");
		keys.add("displayTitle");
		keys.add("attributes");
		keys.add("isDefaultGroup");
		return keys;
	}
	
	protected Map filterDataSourceAfterRetrieving(Map dataSource)
	{	
		// After this, "attributes" always holds a list, and an empty one if the server sent none.
		List attrs = (List)dataSource.get("attributes");
		if (attrs == null) {
			attrs = new Vector();
			dataSource.put("attributes", attrs);		
		}
		// This is a separate snapshot of the fetched list. Edits change "attributes" only, and
		// storing compares the two lists to find what to add and remove.
		List attrOriginalCopy = new Vector(attrs);
		dataSource.put(KEY_ATTRIBUTES_ORIGINAL_COPY, attrOriginalCopy);
		
		return dataSource;
	}
	
	protected List getCreateKeys() 
	{
		List keys = new Vector();
		List installedLanguages = getInstalledLanguages();
		List titleKeys = SystemInfo.getKeysForLanguages("title", installedLanguages);
		keys.addAll(titleKeys);
		keys.add("name");
		// createNewObjectFromDataSource puts objClass into the DataSource before create is called.
		keys.add("objClass");
		return keys;
	}
	
	protected String getTitleKey() 
	{
		return getUserInfo().getKeyForLanguage("title");
	}
	
	protected List getStoreKeys() 
	{
		Vector keys = new Vector();
		List installedLanguages = getInstalledLanguages();
		List titleKeys = SystemInfo.getKeysForLanguages("title", installedLanguages);
		keys.addAll(titleKeys);
		// The plain "title" key is stored as well as the per-language title keys.
		keys.add("title");
		return keys;
	}
	
	/**
	 * Registers the edit field view for the given key: the name field (read only unless
	 * this is a create page), the title field of the user's language and, for groups
	 * other than the default group, the attribute selection.
	 */
	protected void registerEditFieldViewForKey(String aKeyToBeInitialized)
	{
		if (aKeyToBeInitialized.equals("name")) {
			EditFieldView lNameView = new TextEditFieldView(aKeyToBeInitialized);
			// The name can only be set while the group is being created.
			if (!getIsCreatePage()) {
				lNameView.setIsReadOnly();
			}
			try {
				registerSubView(lNameView, aKeyToBeInitialized);
			} catch (NameAlreadyUsedException e) {
				// A view name registered twice is treated as a programming error and rethrown
				// unchecked.
				throw new RuntimeException(e.toString());
			}
			
		}
		else if (aKeyToBeInitialized.equals(getTitleKey())) {
			try {
				registerSubView(new TextEditFieldView(aKeyToBeInitialized), makeViewName(aKeyToBeInitialized));
			} catch (NameAlreadyUsedException e) {
				throw new RuntimeException(e.toString());
			}
		}
		else if (aKeyToBeInitialized.equals("attributes") && !getIsDefaultAttributeGroup())
		{
			List assignableAttributes = (List)getFromTopLevelView(KEY_ASSIGNABLE_ATTRIBUTES);
			String leftHeader = getLocalizedString(LCL_ATTRIBUTE_GROUP_ATTRIBUTES_IN_BASE_GROUP);
			String rightHeader = getLocalizedString(LCL_ATTRIBUTE_GROUP_ATTRIBUTES_IN_THIS_GROUP); 
			// The left column lists the assignable attributes and the right column those in the
			// group. Each entry is shown with its localized label.
			SplitMultiSelectEditFieldView attributesView = new SplitMultiSelectEditFieldView(leftHeader, rightHeader, aKeyToBeInitialized, assignableAttributes, getLocalizedList(assignableAttributes));
			try {
				registerSubView(attributesView, aKeyToBeInitialized);
			} catch (NameAlreadyUsedException e) {
				throw new RuntimeException(e.toString());
			}
		}
	}

	/**
	 * Common instance method to request values obtained by the page.<br> 
	 * This method is used to obtain values of the page by name.
	 * The value returned by this method defines either the content of a special field 
	 * of the content page or decides the condition that defines how this content has
	 * to be shown.
	 * @param key String that represents the value to be returned. This string is the
	 * handle used to get the value.
	 * @return An Object of any type that represents the value required and that has been
	 * obtained by this method.<br>
	 * The type depends on the kind of information obtained. If it's a text (e.g. the 
	 * label or header of a page element) it is a String. If it's a number (e.g. the 
	 * index of the currently selected line of a table) it is a list.  
	 */
	protected Object get(String key)
	{
		if (key.equals("headerTitle"))
		{
			if (getIsCreatePage() == false)
			{
				return getLocalizedString(LCL_HEADER_TITLE_ATTRIBUTE_GROUP_EDIT);
			}
			else
			{
				return getLocalizedString(LCL_HEADER_TITLE_ATTRIBUTE_GROUP_CREATE);
			}
		}
		else if (key.equals("headerSubtitle"))
		{
			if (getIsCreatePage() == false)
			{
				// Only the edit subtitle names the group, using its display title.
				return getLocalizedString(LCL_HEADER_SUBTITLE_ATTRIBUTE_GROUP_EDIT, new String[] {getDisplayValue("displayTitle")});
			}
			else
			{
				return getLocalizedString(LCL_HEADER_SUBTITLE_ATTRIBUTE_GROUP_CREATE);
			}
		}
		else
		{
			return super.get(key);
		}
	}
	/**
	 * Method to get the name of the file containing the content information of
	 * the related page (the view page, not the edit page).
	 */
	protected String getViewPageName()
    {
		return PAGE_ATTRIBUTE_GROUP_VIEW;
	}




	/**
	 * Stores the title values of the DataSource at the attribute group and updates
	 * the attributes assigned to it.
	 */
    protected void storeObjectFromDataSource(Map dataSource) throws LocalizableException
	{
    	CMAttributeGroupAccessor lAttrGroupAccessor = new CMAttributeGroupAccessor(
    		SystemInfo.getInstance().getXmlapiConfig(), getUserInfo().getClient());
    	
    	// set writes only the title keys. Attributes are changed afterwards through separate
    	// remove and add calls.
    	Map storeMap = MapUtils.subMapWithKeys(getDataSource(), getStoreKeys());
    	lAttrGroupAccessor.set(getObjectId(), storeMap);
    	storeAttributesInAttributeGroup(getObjectId());
	}

	/**
	 * Creates a new attribute group from the given DataSource, assigns the selected
	 * attributes to it and returns its identifier.
	 */
	protected String createNewObjectFromDataSource(Map dataSource) throws LocalizableException
	{
    	CMAttributeGroupAccessor lAttrGroupAccessor = new CMAttributeGroupAccessor(
    		SystemInfo.getInstance().getXmlapiConfig(), getUserInfo().getClient());

    	// The class comes from the data of the new object and is part of the create keys.
    	dataSource.put("objClass", getObjClassName());
    	Map attrGroupMap = lAttrGroupAccessor.create(dataSource);
    	// The identifier assigned by the server is needed to attach the selected attributes to the
    	// new group.
    	String identifier = (String)attrGroupMap.get("identifier");
    	
    	storeAttributesInAttributeGroup(identifier);
    	
    	return identifier;
	}
	
	protected Map getValues(List keys) throws FatalErrorException
	{
		Map values;
		CMAttributeGroupAccessor lAttrGroupAccessor;

		lAttrGroupAccessor = new CMAttributeGroupAccessor(
			SystemInfo.getInstance().getXmlapiConfig(), getUserInfo().getClient());
		try
		{
			values = lAttrGroupAccessor.mget(getObjectId(), keys);
		}
		catch(LocalizableException e)
		{
			throw new FatalErrorException(e);
		}

		return values;
	}

	/**
	 * Method to handle the buttons of the subviews. The DataSource is updated
	 * from the request.
	 * @param aButtonKey String that defines the button pressed.
	 */	
	protected void handleButtonOfSubview(String aButtonKey) throws NormalErrorException
	{
		// Any subview button only takes the submitted values into the DataSource; nothing is
		// stored here.
		updateDataSourceFromRequest();
	}
	
    private List fetchAssignableAttributes() throws FatalErrorException
    {
    	List assignableAttributes = null;

    	try
    	{
    		CMObjClassAccessor objClassAccessor = new CMObjClassAccessor(
    			SystemInfo.getInstance().getXmlapiConfig(), getUserInfo().getClient());
    		// These are all attributes the class offers for groups, minus those already in this
    		// group. Example: available [a,b,c] and assigned [b] give [a,c].
    		List allAvailableAttrs = (List) objClassAccessor.get(getObjClassName(), "goodAttributeGroupAttributes");
    		
    		List alreadyAssignedAttrs = (List) getDataSource().get("attributes");

			assignableAttributes = difference(allAvailableAttrs, alreadyAssignedAttrs);

    	}
    	catch(LocalizableException e)
    	{
    		throw new FatalErrorException(e);
    	}
		
		return assignableAttributes;
    }

    private void storeAttributesInAttributeGroup(String attrGroupIdentifier) throws FatalErrorException, NormalErrorException
    {
    	CMAttributeGroupAccessor attrGroupAccessor = new CMAttributeGroupAccessor(
			SystemInfo.getInstance().getXmlapiConfig(), getUserInfo().getClient());    	

    	List attrsModifiedCopy = (List) getDataSource().get("attributes");
    	List attrsOriginalCopy = (List) getDataSource().get(KEY_ATTRIBUTES_ORIGINAL_COPY);

		// Example: original [a,b] and edited [b,c] give remove [a] and add [c]. Entries that did
		// not change appear in neither list.
		List attrsToBeRemoved = difference(attrsOriginalCopy, attrsModifiedCopy);
		List attrsToBeAdded = difference(attrsModifiedCopy, attrsOriginalCopy);

		try
		{
			attrGroupAccessor.removeAttributes(attrGroupIdentifier, attrsToBeRemoved);
			attrGroupAccessor.addAttributes(attrGroupIdentifier, attrsToBeAdded);
		}
		catch(XMLAPIServerAnswerException e)
		{
			// A server answer error is reported as a normal error on the page; every other failure
			// is fatal.
			throw new NormalErrorException(e);
		}
		catch(LocalizableException e)
		{
			throw new FatalErrorException(e);
		}
    }
    
    private String getObjClassName() throws FatalErrorException
    {
    	if (getIsCreatePage())
    	{
    		// On a create page the class is read from the new object's data. Otherwise it is
    		// derived from the object id.
    		Map newObjectData = retrieveDataSourceFromNewObject();
    		return (String) newObjectData.get("objClass");
    	}
    	else
    	{
    		return CMAttributeGroupAccessor.extractObjClassName(getObjectId());
    	}
    }
    
    private boolean getIsDefaultAttributeGroup()
    {
    	// Resolved through get, which passes this key on to the superclass. A missing value counts
    	// as false.
    	Boolean isDefaultGroup = (Boolean) get("isDefaultGroup");
    
    	if (isDefaultGroup == null)
    	{
    		return false;
    	}
    	else
    	{
    		return isDefaultGroup.booleanValue();
    	}
    }




	/**
	 * Initializes the installed languages. Needs to be called before initializing any view.
	 */
	protected void fetchInstalledLanguages()
	{
		// getFetchKeys, getCreateKeys and getStoreKeys all read this list.
		setToTopLevelView("installedLanguages", SystemInfo.getInstance().getInstalledLanguages());
	}

	/**
	 * Returns the installed languages, retrieved by fetchInstalledLanguages().
	 *
	 * @return List of languages as Strings (for example "de", "en" ...)
	 */
	protected List getInstalledLanguages()
	{
		return (List)getFromTopLevelView("installedLanguages");
	}
	protected void actionLanguageTitle() throws RedirectException
	{
		try
		{
			// Values typed so far are taken into the DataSource before leaving for the language
			// title page.
			updateDataSourceFromRequest();
		}
		catch(NormalErrorException e)
		{
			redirectToNormalError(e);
		}
		redirectToSubPage(PAGE_LANGUAGE_TITLE, null, null, null);
	}


	protected void actionSubmitButton() throws FatalErrorException, RedirectException, StartMicrotranException
	{
		// The language title button is handled here; every other submit goes to EditPage.
		if (isButtonPressed(KEY_BUTTON_LANGUAGE_TITLE))
		{
			actionLanguageTitle();
		}
		else
		{
			super.actionSubmitButton();
		}
	}
	
	protected String getLanguageTitleSubmitButton()
	{
		return getSubmitButtonAsHTML(KEY_BUTTON_LANGUAGE_TITLE, getLocalizedString(LCL_BUTTON_LANGUAGE_TITLE));
	}
	
	
	/**
	 * Method to localize the language dependent Strings used in this class (or it's 
	 * subclasses)
	 * @param aStringKey Key of the String to be localized
	 * @return Localized String that matches with the given Key. The result depends on the
	 * language selected by the user and the Localizer to be used 
	 */
	public String getLocalizedString(String aStringKey)
		{ return getLocalizer().getLocalizedString(aStringKey, this); }

	public String getLocalizedString(String aStringKey, Object[] anArray)
		{ return getLocalizer().getLocalizedString(aStringKey, anArray, this); }

	public List getLocalizedList(List aStringKeyList)
		{ return getLocalizer().getLocalizedList(aStringKeyList, this); }
   
	public List getLocalizedList(List aStringKeyList1, List aStringKeyList2)
		{ return getLocalizer().getLocalizedList(aStringKeyList1, aStringKeyList2, this); }

	/**
	 * Returns the elements of a that do not occur in b, in a's order. removeAll drops every
	 * occurrence, so [x,y,y,z] minus [y] gives [x,z]. A null a gives an empty list.
	 */
	private static List difference(List a, List b)
	{
		if (a == null)
		{
			return new ArrayList();
		}
		else
		{
			List result = new ArrayList(a);
			result.removeAll(b);
			return result;
		}
	}

}
