package com.belbelio.cm.htmlgui;

import com.belbelio.libs.htmlgui.NameAlreadyUsedException;
import com.belbelio.libs.htmlgui.SystemInfo;

import java.util.List;

/**
 * Sub page of the attribute group edit page that shows the title of every installed language at
 * once. Keys, storing and attribute handling are inherited.
 */
public abstract class CMObjClassAttributeGroupLanguageTitleEditPageServlet extends CMObjClassAttributeGroupEditPageServlet {

    protected static final String LCL_HEADER_TITLE_DESCRIPTION = "header_title_attribute_group_language_description";
    protected static final String LCL_HEADER_SUBTITLE_DESCRIPTION = "header_subtitle_attribute_group_language_description";

    protected static final String LANGUAGES_VIEW= "languagesView";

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
			// These header texts replace those of the edit page and do not differ between create
			// and edit.
			return getLocalizedString(LCL_HEADER_TITLE_DESCRIPTION);
		}
		else if (key.equals("headerSubtitle"))
		{
			return getLocalizedString(LCL_HEADER_SUBTITLE_DESCRIPTION);
		}
		else
		{
			return super.get(key);
		}
	}

	protected void initSubViews()
	{
		try {
			// Gives one title key per installed language, the same keys that getStoreKeys writes.
			List keys = SystemInfo.getKeysForLanguages("title", getInstalledLanguages());
			CMLanguagesView languagesView = new CMLanguagesView(keys, false);
			registerSubView(languagesView, LANGUAGES_VIEW);
		} catch (NameAlreadyUsedException e) {
			throw new RuntimeException(e.toString());
		}
		// The languages view must be registered before initializeAll runs.
		initializeAll();
	}


	/**
	 * Localizes the String given.
	 *
	 * @param aStringKey String to localize.
	 * @return Localized String.
	 */
	public String getLocalizedString(String aStringKey)
		{ return getLocalizer().getLocalizedString(aStringKey, this); }

	/**
	 * Localizes the lcl-String given, using the given Object array as arguments.
	 *
	 * @param aStringKey String to localize.
	 * @param anArray Objects containing the replacement information.
	 * @return Localized lcl-String.
	 */
	public String getLocalizedString(String aStringKey, Object[] anArray)
		{ return getLocalizer().getLocalizedString(aStringKey, anArray, this); }

   /**
    * Localized a List of lcl-Strings.
    *
    * @param aStringKeyList List of strings to localize.
    * @return List of localized strings.
    */
	public List getLocalizedList(List aStringKeyList)
		{ return getLocalizer().getLocalizedList(aStringKeyList, this); }

	/**
	 * Localizes two key lists, with this page as context.
	 */
	public List getLocalizedList(List aStringKeyList1, List aStringKeyList2)
		{ return getLocalizer().getLocalizedList(aStringKeyList1, aStringKeyList2, this); }

}
