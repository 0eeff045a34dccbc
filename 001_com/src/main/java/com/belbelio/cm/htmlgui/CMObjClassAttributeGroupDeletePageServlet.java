package com.belbelio.cm.htmlgui;

import com.belbelio.libs.htmlgui.FatalErrorException;
import com.belbelio.libs.htmlgui.SystemInfo;
import com.belbelio.libs.htmlgui.views.DeletePage;
import com.belbelio.libs.jif.cm.CMAttributeGroupAccessor;
import com.belbelio.libs.util.LocalizableException;

import java.util.List;
import java.util.Map;
import java.util.Vector;

/**
 * Delete page for one attribute group. The values shown are read through CMAttributeGroupAccessor,
 * and the headers come from the two localization keys below.
 */
public abstract class CMObjClassAttributeGroupDeletePageServlet extends DeletePage {

	protected static final String LCL_HEADER_TITLE_ATTRIBUTE_GROUP_DELETE         = "header_title_attribute_group_delete";
	protected static final String LCL_HEADER_SUBTITLE_ATTRIBUTE_GROUP_DELETE      = "header_subtitle_attribute_group_delete";
	
	/**
	 * Method to get the name of the objects class, the actual displayed object belongs to.
	 * This method is used to evaluate important data of the localized texts.  
	 */
	protected String getClassNameOfObject()
		{ return "attributeGroup"; }
	
	
	/**
	 * Method to retrieve the data used to set the content of the DataSource on
	 * initialization.
	 * @param keys The list of keys to be set to the DataSource. One item of the 
	 * list is a String object, containing the value name assigned to the left
	 * part of the key value pair.
	 * @return A Map containing the key value pairs that are set to the content 
	 * of the DataSource. The keys of the retrieved map are Strings, while the 
	 * values are Objects of any type.
	 */
	protected Map getValues(List keys) throws FatalErrorException
	{
		Map values;
		CMAttributeGroupAccessor lAttrGroupAccessor;

		// A new accessor is built for each call, bound to the XML API config and the current
		// user's client.
		lAttrGroupAccessor = new CMAttributeGroupAccessor(
			SystemInfo.getInstance().getXmlapiConfig(), getUserInfo().getClient());
		try
		{
			// mget returns a Map from each requested key to its value for the object of this page.
			values = lAttrGroupAccessor.mget(getObjectId(), keys);
		}
		catch(LocalizableException e)
		{
			// Read failures are not shown as form errors; they end the page as fatal.
			throw new FatalErrorException(e);
		}

		return values;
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
		keys.add("name");
		// headerSubtitle reads displayTitle, so it has to stay in this list.
		keys.add("displayTitle");		
		keys.add("title");				
		keys.add("attributes");
		return keys;
	}

	
	/**
	 * Common instance method to request values obtained by the page.<br> 
	 * This method is used to obtain values of the page by name.
	 * The value returned by this method defines either the content of a special field 
	 * of the content page or decides the condition that defines how this content has
	 * to be shown.
	 * @param key String that represents the value to be returned. This string is the
	 * handle used to get the value.
	 * @return An Object of any type that represents the value required and that has 
	 * been obtained by this method.<br>
	 * The type depends on the kind of information obtained. If it's a text (e.g. the 
	 * label or header of a page element) it is a String. If it's a number (e.g. the 
	 * index of the currently selected line of a table) it is a list.  
	 */
	protected Object get(String key)
	{
		if (key.equals("headerTitle"))
		{
			return getLocalizedString(LCL_HEADER_TITLE_ATTRIBUTE_GROUP_DELETE);
		}
		else if (key.equals("headerSubtitle"))
		{
			// The group's display title fills the placeholder of the subtitle text.
			return getLocalizedString(LCL_HEADER_SUBTITLE_ATTRIBUTE_GROUP_DELETE, new String[] {getDisplayValue("displayTitle")});
		}
		else
		{
			// Any other key is left to DeletePage.
			return super.get(key);
		}
	}

	protected void deleteObjectWithObjectId(String id) throws LocalizableException
	{
		CMAttributeGroupAccessor lAttrGroupAccessor = new CMAttributeGroupAccessor(
			SystemInfo.getInstance().getXmlapiConfig(), getUserInfo().getClient());

		// Deletion goes through a fresh accessor bound to the current user's client, and a
		// LocalizableException reaches the caller unchanged.
		lAttrGroupAccessor.delete(getObjectId());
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

	/**
	 * As above, with anArray filling the placeholders of the localized text.
	 */
	public String getLocalizedString(String aStringKey, Object[] anArray)
		{ return getLocalizer().getLocalizedString(aStringKey, anArray, this); }

	/**
	 * Localizes each key of the list, with this page as context.
	 */
	public List getLocalizedList(List aStringKeyList)
		{ return getLocalizer().getLocalizedList(aStringKeyList, this); }
   
	public List getLocalizedList(List aStringKeyList1, List aStringKeyList2)
		{ return getLocalizer().getLocalizedList(aStringKeyList1, aStringKeyList2, this); }

}
