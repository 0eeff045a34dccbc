package com.belbelio.cm.htmlgui;

import com.belbelio.libs.htmlgui.FatalErrorException;
import com.belbelio.libs.htmlgui.NameAlreadyUsedException;
import com.belbelio.libs.htmlgui.NormalErrorException;
import com.belbelio.libs.htmlgui.RedirectException;
import com.belbelio.libs.htmlgui.StartMicrotranException;
import com.belbelio.libs.htmlgui.views.ActionSelectionEditFieldView;
import com.belbelio.libs.htmlgui.views.BooleanEditFieldView;
import com.belbelio.libs.htmlgui.views.ListEditFieldView;
import com.belbelio.libs.htmlgui.views.PopupEditFieldView;
import com.belbelio.libs.htmlgui.views.TextEditFieldView;
import com.belbelio.libs.jif.cm.CMAttributeAccessor;
import com.belbelio.libs.util.LocalizableException;
import com.belbelio.libs.xml.XmlUtil;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Vector;

/**
 * main attribute edit page as an html frame where you can modify general attributes
 * settings.
 */
public abstract class CMAttributeMainEditPageServlet extends
		CMAttributeEditPageServlet {
	
	// global keys for language LCL_Data
	protected static final String LCL_HEADER_TITLE_ATTRIBUTE_MAIN_EDIT = "header_title_attribute_main_edit";
	protected static final String LCL_HEADER_TITLE_ATTRIBUTE_MAIN_NEW = "header_title_attribute_main_new";
	
	protected static final String LCL_HEADER_SUBTITLE_ATTRIBUTE_MAIN_EDIT = "header_subtitle_attribute_main_edit";
	protected static final String LCL_HEADER_SUBTITLE_ATTRIBUTE_MAIN_NEW = "header_subtitle_attribute_main_new";
	
	/**
	 * Localization key used as the title for the "html" edit field type, in place of the raw
	 * value.
	 */
	protected static final String LCL_EDIT_FIELD_TYPE_HTML = "html_editor";
	
	protected static final String KEY_ALL_ATTRIBUTE_TYPES = "allAttributeTypes";
	
	// constants for the text fields, text areas, popups
	protected static final int SIZE_FOR_TEXT_FIELDS = 50;
  protected static final int MAX_LENGTH_FOR_TEXT_FIELDS = 250;
	protected static final int NUM_COLS_FOR_TEXT_AREAS = 6;
	protected static final int NUM_ROWS_FOR_TEXT_AREAS = 25;
  
	// keys for the buttons
	protected static final String KEY_BUTTON_LANGUAGE_TITLE = "buttonOtherLangTitles";
	protected static final String LCL_BUTTON_LANGUAGE_TITLE = "attribute_button_other_lang_titles";
	
	protected static final String KEY_BUTTON_LANGUAGE_DESCRIPTION = "buttonOtherLangHelpTexts";
	protected static final String LCL_BUTTON_LANGUAGE_DESCRIPTION = "attribute_button_other_lang_helptexts";
  
	protected static final String KEY_BUTTON_EDIT_FIELD_DETAILS = "buttonEditFieldDetails";
	protected static final String LCL_BUTTON_EDIT_FIELD_DETAILS = "attribute_button_edit_field_details";
  
	protected static final String KEY_BUTTON_CALLBACKS = "buttonCallbacks";
	protected static final String LCL_BUTTON_CALLBACKS = "attribute_button_callbacks";
  
	// keys/ids for the subpages
	protected static final String PAGE_MAIN_EDIT = "CMAttributeMainEditPage.jsp";
	protected static final String PAGE_CALLBACKS = "CMAttributeCallbackEditPage.jsp";
	protected static final String PAGE_EDIT_FIELD = "CMAttributeEditFieldEditPage.jsp";
	protected static final String PAGE_LANGUAGE_TITLE = "CMAttributeLanguageTitleEditPage.jsp";
	protected static final String PAGE_LANGUAGE_DESCRIPTION = "CMAttributeLanguageDescriptionEditPage.jsp";
   
	/**
	 * In Store state write the data into the object. An important step
	 * which is not covered by the superclass implementation is the
	 * storing of the edit field data. 
	 */
	protected void storeObjectFromDataSource( Map dataSource )
		throws LocalizableException {
		CMSystemInfo systemInfo = getSystemInfo();
		CMAttributeAccessor accessor =
			new CMAttributeAccessor( systemInfo.getXmlapiConfig(), systemInfo.getClient() );
		
		// trigger edit field data storing if this object has such data...
		if (getGetKeys().contains( "editField" )) {
			storeEditFieldData( dataSource );
		}
		
		accessor.set( getObjectId(), dataSource );
	}

	/**
	 * Optional keys are fetched only outside the create page, because getKeys is fetched only
	 * there. The base keys and the per-language title and help text keys are always fetched.
	 */
	protected List getFetchKeys() {
		CMSystemInfo systemInfo = getSystemInfo();
		
		List installedLanguages = getInstalledLanguages();
		
		List fetchKeys = new Vector();
		
		List titleKeys = systemInfo.getKeysForLanguages( "title", installedLanguages );
		List helpTextKeys = systemInfo.getKeysForLanguages( "helpText", installedLanguages );
		
		fetchKeys.add( "name" );
    fetchKeys.add( "localizedHelpText" );
		fetchKeys.add( "displayTitle" );
    fetchKeys.add( "helpText" );		
		fetchKeys.add( "type" );
		fetchKeys.add( "isSearchableInCM" );
		fetchKeys.add( "isSearchableInTE" );
		fetchKeys.addAll( titleKeys );
		fetchKeys.addAll( helpTextKeys );
		
		List getKeys = getGetKeys();
		if (! getIsCreatePage()) {
			if (getKeys.contains( "callback" ))
				fetchKeys.add( "callback" );
				
			if (getKeys.contains( "values" ))
				fetchKeys.add( "values" );
			
			if (getKeys.contains( "validEditFieldTypes" ))
				fetchKeys.add( "validEditFieldTypes" );
			
			if (getKeys.contains( "validEditFieldKeys" ))
				fetchKeys.add( "validEditFieldKeys" );
			
			if (getKeys.contains( "wantedTags" ))
				fetchKeys.add( "wantedTags" );
				
			if (getKeys.contains( "displayValueCallback" ))
				fetchKeys.add( "displayValueCallback" );
		}
		
		return fetchKeys;
	}
	
	/**
	 * @return the key for the title for the current language
	 */
	protected String getTitleKey() {
		CMSystemInfo systemInfo = getSystemInfo();

		String titleKey = systemInfo.getKeyForLanguage( "title" );
			
		return titleKey;
	}
	
	/**
	 * @return the key for the help text for the current language
	 */
	protected String getHelpTextKey() {
		
      CMSystemInfo systemInfo = getSystemInfo();
          
      List installedLanguages = getInstalledLanguages();				
					
			List helpTextKeys = systemInfo.getKeysForLanguages( "helpText", installedLanguages );
		
			// take wanted language suffix
			// and else take helptext in first language
			String language = systemInfo.getLanguage();
			String help_text_key_in_user_language = (String) helpTextKeys.get(0);
		
			for (Iterator iterator = helpTextKeys.iterator(); iterator.hasNext();) {
				String key = (String) iterator.next();
        
				if (key.endsWith( language )) {
					help_text_key_in_user_language = key;
				}
			}
      
			return help_text_key_in_user_language;
	}
	
	/**
	 * Contains only keys the page can edit. Optional keys are added only when setKeys permits
	 * them.
	 */
	protected List getStoreKeys() {
		CMSystemInfo systemInfo = getSystemInfo();
		List installedLanguages = getInstalledLanguages();
		
		List storeKeys = new Vector();
		
		List titleKeys = systemInfo.getKeysForLanguages( "title", installedLanguages );
		List helpTextKeys = systemInfo.getKeysForLanguages( "helpText", installedLanguages );
		
		// here only such keys are stored that's in the GUI editable, other properties are default
		// values...
		
		storeKeys.add( "isSearchableInCM" );
		storeKeys.add( "isSearchableInTE" );
		storeKeys.add( "helpText" );
		storeKeys.addAll( titleKeys );
		storeKeys.addAll( helpTextKeys );
		
		// optionally store the callback
		List setKeys = getSetKeys();
		if (setKeys.contains( "callback" ))
			storeKeys.add( "callback" );
		
		// optionally store the values
		if (setKeys.contains( "values" ))
			storeKeys.add( "values" );
			
		// optionally store the wanted tags
		if (setKeys.contains( "wantedTags" ))
			storeKeys.add( "wantedTags" );				

		// optionally store the display value callback
		if (setKeys.contains( "displayValueCallback" ))
			storeKeys.add( "displayValueCallback" );				

		// store all valid edit field keys and edit field type
		List getKeys = getGetKeys();
		// "editFieldType" and the valid edit field keys are listed so that their values reach
		// dataSource. storeEditFieldData then routes them to editFieldSet instead of the general
		// attribute set.
		if (getKeys.contains( "editField" )) {
			List validEditFieldKeys = getValidEditFieldKeys();
		
			storeKeys.add( "editFieldType" );
	 
			if (validEditFieldKeys != null)
				storeKeys.addAll( validEditFieldKeys );
		}
		return storeKeys;
	}
	
	/**
	 * This method is only interesting in the Create proc.
	 * @return a list of keys for the object as default data
	 */
	protected List getCreateKeys() {
		CMSystemInfo systemInfo = getSystemInfo();
		List installedLanguages = getInstalledLanguages();
		
		List createKeys = new Vector();
		
		List titleKeys = systemInfo.getKeysForLanguages( "title", installedLanguages );
		List helpTextKeys = systemInfo.getKeysForLanguages( "helpText", installedLanguages );

		createKeys.addAll( titleKeys );
		createKeys.addAll( helpTextKeys );
		createKeys.add( "name" );
    createKeys.add( "helpText" );
		createKeys.add( "type" );
		createKeys.add( "isSearchableInCM" );
		createKeys.add( "isSearchableInTE" );

		return createKeys;
	}
	
	
	/**
	 * Registers an EditFieldView for each key. SubClass may overwrite this
	 * operation.
	 * 
	 * @param key for the EditFieldView
   **/
	protected void registerEditFieldViewForKey(String key)
	{
			try {
				if (key.equals( "name" )) {
					TextEditFieldView view = new TextEditFieldView( key );
	
					// An existing attribute cannot be renamed, so the name is editable only when
					// creating.
					if (! getIsCreatePage())
						view.setIsReadOnly();
	
					registerSubView( view, key );
				}
				else if (key.equals( "type" )) {
					List allAttrTypes = (List) getFromTopLevelView( KEY_ALL_ATTRIBUTE_TYPES );
					PopupEditFieldView view =
						new PopupEditFieldView( key, allAttrTypes, getLocalizedList(allAttrTypes), false);
	
					// The type is fixed after creation in the same way as the name. The popup
					// lists the types that fetchAllTypes put under KEY_ALL_ATTRIBUTE_TYPES.
					if (! getIsCreatePage())
						view.setIsReadOnly();
	
					registerSubView( view, key );
				}
				else if (key.equals( "title" )) {
					registerSubView( new TextEditFieldView( key ), key );
				}
				else if (key.equals( "helpText" )) {
					registerSubView( new TextEditFieldView( key ), key );
				}
				else if (key.equals( "isSearchableInCM" )
						|| key.equals( "isSearchableInTE" )) {
					registerSubView( new BooleanEditFieldView( key ), key );
				}
				else if( key.equals( getTitleKey() ) ) {
					registerSubView( new TextEditFieldView(key), makeViewName( key ) );
				}
					else if ( key.equals( getHelpTextKey() ) ) {
					registerSubView( new TextEditFieldView(key), makeViewName( key ) );
				}
			} catch (NameAlreadyUsedException exception) {
				// Wrapped unchecked because this method declares no checked exceptions. A
				// duplicate view name is a programming error here.
				throw new RuntimeException( exception.toString() );
			}
	}

	protected void initSubViews() {
		super.initSubViews();
		initAdditionalSubViews();
	}

	/**
	 * In this method the additional necessary SubViews are created
	 * in order to manage the attribute data.
	 */
	private void initAdditionalSubViews() {
		try {
			// These sub views exist only for an existing attribute, because getKeys is available
			// only outside the create page.
			if (! getIsCreatePage()) {
				List getKeys = getGetKeys();
				
				// register a SubView whose name is the key (i.e. multi selection field)... 
				if (getKeys.contains( "values" )) {
					// used for keys that results in a ListEditFieldView
					ListEditFieldView view = new ListEditFieldView("values",
						NUM_COLS_FOR_TEXT_AREAS, NUM_ROWS_FOR_TEXT_AREAS);
	
					registerSubView( view,  "values" );
				}	
	
				// this is for all edit field providing attributes, i.e. Multienum, Enum, String, Html, 
				// etc. beside the normal observable/valuable attribute data
				if (getKeys.contains( "editField" )) {
          
          // replace "html" with "html_editor" for the localized titles
          List validEditFieldTypes = (List) get( "validEditFieldTypes" );
          List validEditFieldTypescopy = new LinkedList();
          for (Iterator it = validEditFieldTypes.iterator(); it.hasNext(); ) {
            String element = (String) it.next();
            if ("html".equals(element)) {
              validEditFieldTypescopy.add(LCL_EDIT_FIELD_TYPE_HTML);
            } else {
              validEditFieldTypescopy.add(element);
            }
          }
          
					ActionSelectionEditFieldView view =
            new ActionSelectionEditFieldView( "editFieldType",
			                                   (List) get("validEditFieldTypes"),
			                                   getLocalizedList( validEditFieldTypescopy ) );
          
					view.setButtonName( KEY_BUTTON_EDIT_FIELD_DETAILS );
					view.setButtonTitle( getLocalizedString(LCL_BUTTON_EDIT_FIELD_DETAILS) );
	
					registerSubView( view, "editFieldType" );
				}
				
				// here we have a list editfield for the selection of a wanted tags
				if (getKeys.contains( "wantedTags" )) {
					ListEditFieldView view = new ListEditFieldView( "wantedTags" );
					registerSubView( view, "wantedTags" );
				}
			}
		} catch (NameAlreadyUsedException exception) {
			throw new RuntimeException( exception.toString() );
		}
	}

	protected Object get( String key ) {
		if (key.equals( "headerTitle" )) {
			if (! getIsCreatePage())
				return getLocalizedString( LCL_HEADER_TITLE_ATTRIBUTE_MAIN_EDIT );
			else
				return getLocalizedString( LCL_HEADER_TITLE_ATTRIBUTE_MAIN_NEW );
		}
		else if (key.equals( "headerSubtitle" )) {
			// The edit subtitle takes the attribute's displayTitle as its parameter. The new
			// subtitle has no parameter.
			if (! getIsCreatePage()) {
				return getLocalizedString( LCL_HEADER_SUBTITLE_ATTRIBUTE_MAIN_EDIT,
										   new String[] { getDisplayValue( "displayTitle" ) } );
			}
			else
				return getLocalizedString( LCL_HEADER_SUBTITLE_ATTRIBUTE_MAIN_NEW );
		}
		
		return super.get( key );
	}

	/*
	* Fetch the data source data from the source
	* for the initial setting of the proxy.
	* Outside the create page the "getKeys" and "setKeys"
	* lists are fetched first and put to the TopLevelView
	* so that they are accessible for other methods.
	*/
	protected void initDataSourcesInInitialStage()
		throws FatalErrorException {
		
		if (! getIsCreatePage())
			fetchValidGetAndSetKeys();

		fetchInstalledLanguages();

		super.initDataSourcesInInitialStage();
		
		fetchAllTypes();
		
		if (! getIsCreatePage())
			fetchEditFieldData();				
	}
	
	
	private void fetchValidGetAndSetKeys()
		throws FatalErrorException {
			
		Vector keys = new Vector();
		keys.add( "getKeys" );
		keys.add( "setKeys" );
		Map values = getValues( keys );
		
		setToTopLevelView( "getKeys", values.get( "getKeys" ) );
		setToTopLevelView( "setKeys", values.get( "setKeys" ) );
	}
	
	private void fetchAllTypes()
		throws FatalErrorException {
			
		CMSystemInfo systemInfo = getSystemInfo();
		
		CMAttributeAccessor accessor = new CMAttributeAccessor( systemInfo.getXmlapiConfig(), systemInfo.getClient() );
		
		// A LocalizableException from the accessor is turned into a FatalErrorException, so a
		// failed type lookup stops page initialisation.
		try {			
			setToTopLevelView( KEY_ALL_ATTRIBUTE_TYPES, accessor.types() );
		}
		catch (LocalizableException exception) {
			throw new FatalErrorException( exception );
		}
	}
	
	/**
	 * transfer the control to other page where you can edit 
	 * the other language titles
	 */
	protected void actionLanguageTitle() throws RedirectException {
		redirectToSubPage(PAGE_LANGUAGE_TITLE, null, null, null);
	}
	
	/**
	 * transfer the control to other page where you can edit 
	 * the other language help texts
	 */
	protected void actionLanguageDescription() throws RedirectException {
		redirectToSubPage(PAGE_LANGUAGE_DESCRIPTION, null, null, null);
	}
	

	/**
	 * Transfer the control to the page where you can modify the edit field
	 * specific data
	 */
	protected void actionEditFieldDetails() throws RedirectException {
		redirectToSubPage(PAGE_EDIT_FIELD, null, null, null);
	}
	
	/**
	 * Transfer the control to the page where you can edit the callback
	 */
	protected void actionCallbacks() throws RedirectException {
		redirectToSubPage(PAGE_CALLBACKS, null, null, null);
	}
	
	/**
	 * Handle all known submits
	 */
	protected void actionSubmitButton()
			  throws FatalErrorException, RedirectException, StartMicrotranException {
		// take over the request values before any button is handled
		try {
			updateDataSourceFromRequest();
		} catch (NormalErrorException exception) {
			redirectToNormalError(exception);
		}
		
		// Only the first pressed button in this order is handled. Any other submit goes to the
		// superclass.
		if ( isButtonPressed( KEY_BUTTON_LANGUAGE_TITLE ) ) {
			actionLanguageTitle();
		}
		else if ( isButtonPressed( KEY_BUTTON_LANGUAGE_DESCRIPTION ) ) {
			actionLanguageDescription();
		}
		else if ( isButtonPressed( KEY_BUTTON_EDIT_FIELD_DETAILS ) ) {
			actionEditFieldDetails();
		}
		else if ( isButtonPressed( KEY_BUTTON_CALLBACKS ) ) {
			actionCallbacks();
		}
		else
			super.actionSubmitButton();
	}
	
	/**
	 * Creates the button for other languages title submission
	 */
	protected String getLanguageTitleSubmitButton() {
		return getSubmitButtonAsHTML( KEY_BUTTON_LANGUAGE_TITLE, getLocalizedString( LCL_BUTTON_LANGUAGE_TITLE ) );
	}
	
	/**
	 * Creates the button for other languages for description submission
	 */
	protected String getLanguageDescriptionSubmitButton() {
		return getSubmitButtonAsHTML( KEY_BUTTON_LANGUAGE_DESCRIPTION, getLocalizedString( LCL_BUTTON_LANGUAGE_DESCRIPTION ) );
	}
	
	/**
	 * Creates the button for callbacks submission
	 */
	protected String getCallbackSubmitButton() {
		return getSubmitButtonAsHTML( KEY_BUTTON_CALLBACKS, getLocalizedString( LCL_BUTTON_CALLBACKS ) );
	}

	/**
	 * Must run after the superclass has loaded the data, because "validEditFieldKeys" is read
	 * through get() and is one of the fetch keys. A null list loads only the edit field type.
	 */
	private void fetchEditFieldData()
		throws FatalErrorException {
		// check if this attribute has such data...
		if (! getGetKeys().contains( "editField" ))
			return;	
		
		CMSystemInfo systemInfo = getSystemInfo();
		
		CMAttributeAccessor accessor = new CMAttributeAccessor( systemInfo.getXmlapiConfig(), systemInfo.getClient() );
		
		try {
			String type = accessor.editFieldGet( getObjectId(), "type"  );
			
			set( "editFieldType", type );
			
			List validEditFieldKeys = (List) get( "validEditFieldKeys" );
			
			if (validEditFieldKeys != null) {
				Iterator it = validEditFieldKeys.iterator();
				while (it.hasNext()) {
					String key = (String) it.next();
					Object value = accessor.editFieldGet( getObjectId(), key );
					
					// the 'nilAllowed'-key is converted into a boolean
					if (key.equals( 
						"nilAllowed" )) {
						// Stored as a Boolean here. storeEditFieldData writes it back with
						// value.toString(), so it travels as a string in both directions. A null
						// value from editFieldGet would fail on toString().
						value = XmlUtil.parseBoolean( value.toString() );
					}	

					set( key, value );
				}
			}
		}
		catch (LocalizableException exception) {
			throw new FatalErrorException( exception );
		}
	}
	
	/**
	 * Writes the edit field type and the valid edit field keys through editFieldSet, then removes
	 * each of them from dataSource. This leaves only general attribute keys for the later
	 * accessor.set. The type comes from the proxy via get(), not from dataSource.
	 */
	private void storeEditFieldData( Map dataSource )
		throws FatalErrorException {
		CMSystemInfo systemInfo = getSystemInfo();
		
		CMAttributeAccessor accessor = new CMAttributeAccessor( systemInfo.getXmlapiConfig(), systemInfo.getClient() );
		
		try {
			String editFieldType = (String) get( "editFieldType" );
			
			if (editFieldType != null) {
				accessor.editFieldSet( getObjectId(), "type", editFieldType );
				// remove the key so that this key is
				// not set as a general attribute type
				dataSource.remove( "editFieldType" );
			}
			
			List validEditFieldKeys = getValidEditFieldKeys();
			
			if (validEditFieldKeys != null) {
				Iterator it = validEditFieldKeys.iterator();
				while (it.hasNext()) {
					String key = (String) it.next();
					Object value = dataSource.get( key );
					
					if (value != null)
						accessor.editFieldSet( getObjectId(), key, 
													   value.toString() );
					// remove the key, so it is not set a second time as a general
					// attribute type
					dataSource.remove( key );
				}
			}			
		}
		catch (LocalizableException exception) {
			throw new FatalErrorException( exception );
		}
	}

	/**
	 * Query the Localizer for the proper String in the current
	 * language. A suitable Language View should be registered.
	 * @param key which indicate a text according to the localization
	 * scheme for the respective languages. 
	 * @see com.belbelio.libs.htmlgui.View#getLocalizedString(String, View)
	 */
	public String getLocalizedString(String key) {
		return getLocalizer().getLocalizedString(key, this);
	}

	/**
	 * Query the Localizer for the proper String in the current
	 * language. A suitable Language View should be registered.

	 * @param key which indicate a text according to the localization
	 * scheme for the respective languages. 
	 * @param params which are inserted in the text which is
	 * needed in case of a parameterized text.
	 * @see com.belbelio.libs.htmlgui.View#getLocalizedString(String, Object[], View)
	 */
	public String getLocalizedString(String key, Object[] params) {
		return getLocalizer().getLocalizedString(key, params, this);	
	}

    /**
     * For each key in <code>key</code> the method
     * getLocalizedString( <code>keyList.get( i )</code> )
     * is invoked.
     * @param keyList a List of keys
     * @return a List of values which correspond to the points
     * in <code>keyList</code>
     * @see com.belbelio.libs.htmlgui.View#getLocalizedList(java.util.List, View)
     */
	public List getLocalizedList(List keyList) {
		return getLocalizer().getLocalizedList(keyList, this);
	}

    /**
     * For each key in <code>key</code> the method
     * <code>getLocalizedString(keyListvalue, params.get(i) );</code> is invoked.
     * @param keyList
     * @param params for eah element in <code>key</code> a unique entry.
     * @return a List of localized values which correspond to the
     * points in <code>keyList</code>
     * @see com.belbelio.libs.htmlgui.View#getLocalizedList(java.util.List, List, View)
     */
	public List getLocalizedList(List keyList, List paramsList) {
		return getLocalizer().getLocalizedList(keyList, paramsList, this);
	}
} // end of CMAttributeMainEditPageServlet
