package com.belbelio.cm.htmlgui;

import com.belbelio.libs.htmlgui.FatalErrorException;
import com.belbelio.libs.htmlgui.HTTPURL;
import com.belbelio.libs.htmlgui.RedirectException;
import com.belbelio.libs.htmlgui.StartMicrotranException;
import com.belbelio.libs.htmlgui.views.ListView;
import com.belbelio.libs.htmlgui.views.SearchFormView;
import com.belbelio.libs.jif.cm.CMAttributeGroupAccessor;
import com.belbelio.libs.jif.cm.CMObjClassAccessor;
import com.belbelio.libs.util.LocalizableException;

import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.apache.ecs.html.Form;
import org.apache.ecs.html.Input;

/**
* Class <itemizedlist>
* <listitem>This page shows a list of all AttributeGroups in an Object Class</listitem></itemizedlist>
*/
public abstract class CMObjClassAttributeGroupListPageServlet extends CMRTCListPage 
                                                               implements Comparator
{
	
	//------------------------------------------------------------------------
	// private instance fields
	//------------------------------------------------------------------------

	/**
	 * cache for the attribute Group list of this object class
	 */
	private List attributeGroupList
		= new Vector();
	
	//------------------------------------------------------------------------
	// protected class fields
	//------------------------------------------------------------------------

	/**
	 * JSP name key for a new AttributeGroup page
	 */
	protected static final String PAGE_ATTRIBUTE_GROUP_NEW
		= "CMObjClassAttributeGroupEditPage.jsp";

	/**
	 * JSP name key for an AttributeGroup view page
	 */
	protected static final String PAGE_ATTRIBUTE_GROUP_VIEW
		= "CMObjClassAttributeGroupViewPage.jsp";
		
	/**
	 * JSP name key for an AttributeGroup delete page
	 */
	protected static final String PAGE_ATTRIBUTE_GROUP_DELETE
		= "CMObjClassAttributeGroupDeletePage.jsp";
		
	/**
	 * JSP name key for the object class view page
	 */
	protected static final String PAGE_OBJ_CLASS_VIEW
		= "CMObjClassViewPage.jsp";
		 
			  /**
	 * page action key for letting a AttributeGroup move one index up or down
	 * or to a fixed position
	 */
	protected static final String PAGE_ACTION_MOVE
		= "actionMove";

	/**
	 * string (or view) key for the button which leads back to the object class view
	 */
	protected static final String KEY_BUTTON_BACK_TO_OBJCLASS_VIEW
		= "buttonBackToObjclassView";

	/**
	 * string (or view) key for the button of a new AttributeGroup page
	 */
	protected static final String KEY_BUTTON_NEW_ATTRIBUTE_GROUP
		= "buttonNewAttributeGroup";

	/**
	 * local name key for the title of the list of the AttributeGroups of an object class
	 */
	protected static final String LCL_HEADER_TITLE_ATTRIBUTE_GROUP_LIST
		= "header_title_attribute_group_list";

	/**
	 * local name key for the subtitle of the list of the AttributeGroups of an object class
	 */
	protected static final String LCL_HEADER_SUBTITLE_ATTRIBUTE_GROUP_LIST
		= "header_subtitle_attribute_group_list";
		
	/**
	 * local name key for the back to objclass view button
	 */
	protected static final String LCL_BUTTON_BACK_TO_OBJCLASS_VIEW
		= "button_back_to_objclass_view";

	/**
	 * local name key for the new attributeGroup button
	 */	
	protected static final String LCL_BUTTON_NEW_ATTRIBUTE_GROUP
		= "button_new_attribute_group";

	//------------------------------------------------------------------------
	// constructors
	//------------------------------------------------------------------------

	public CMObjClassAttributeGroupListPageServlet()
	{
		super();
	}
	
	//------------------------------------------------------------------------
	// public instance methods
	//------------------------------------------------------------------------

	protected String getNewPageName()
	{
		return PAGE_ATTRIBUTE_GROUP_NEW;
	}

	protected String getViewPageName()
	{
		return PAGE_ATTRIBUTE_GROUP_VIEW;
	}

	protected String getDeletePageName()
	{
		return PAGE_ATTRIBUTE_GROUP_DELETE;
	}

	protected ListView getListView()
	{
		return new CMObjClassAttributeGroupListView(this);
	}
			

	public String getFocusId()
	{
		return null;
	}
	
	/**
	 * Answers the three page-specific keys itself and passes every other key to the superclass.
	 * The subtitle is filled with the display title of the class named by the "objClass" request
	 * parameter.
	 */
	protected Object get(String key)
	{
		if (key.equals("selectedLocalNavigationTabView"))
			return "viewTabObjClassList";
		if (key.equals("headerTitle"))
			return getLocalizedString(LCL_HEADER_TITLE_ATTRIBUTE_GROUP_LIST);
		if (key.equals("headerSubtitle"))
		{
			String objClassName = (String) getParameter("objClass");
			return getLocalizedString(LCL_HEADER_SUBTITLE_ATTRIBUTE_GROUP_LIST,
						new String[] { getDisplayValueForObject(getObjClassDisplayTitle(objClassName)) });
		}
		
		return super.get(key);
	}
	
	protected void dispatchAction(String action)
		throws FatalErrorException, RedirectException, StartMicrotranException
	{
		// Only the move action is handled here; every other action goes through the superclass
		// dispatch.
		if (action.equals(PAGE_ACTION_MOVE))
			actionMove();
		else
			super.dispatchAction(action);
	}

	protected void actionDefaultPage()
		throws RedirectException, FatalErrorException,
			   StartMicrotranException
	{
		// The superclass default handling runs first. The list view's content is then replaced
		// with freshly fetched groups of the current object class.
		super.actionDefaultPage();

		String objClassName = (String) getParameter("objClass");
		
		((ListView) getSubView("listView"))
			.setList(fetchAttributeGroups(objClassName));
	}
	
	/**
	 * Loads all attribute groups of the class, adds an "identifier" to each and sorts them by
	 * "index". The result is also kept in attributeGroupList, which the move-down and move-bottom
	 * URL builders use for their bounds. Any fetch failure becomes a FatalErrorException.
	 */
	private List fetchAttributeGroups(String objClassName)	
		throws FatalErrorException
	{
		CMSystemInfo sysInfo = getSystemInfo();

		CMAttributeGroupAccessor agAccessor = new CMAttributeGroupAccessor(
				sysInfo.getXmlapiConfig(), sysInfo.getClient());
				
		// "index" is required by compare() and by the row view's move links. "name" is needed to
		// build the identifier.
		Vector propertyNames = new Vector();
		propertyNames.add("name");
		propertyNames.add("title");
		propertyNames.add("isDefaultGroup");	
		propertyNames.add("index");
		propertyNames.add("objClass");
		
		HashMap keys = new HashMap();
		// Restricts the query to groups whose objClass equals the requested class.
		keys.put("objClass", objClassName);
				
		try
		{
			attributeGroupList = agAccessor.mgetWhere(keys, propertyNames);
		}
		catch (LocalizableException exception)
		{
			throw new FatalErrorException(exception);
		}
		// A null result becomes an empty list, so the loop, the sort and the later size() calls
		// still work.
		if (attributeGroupList == null)
		{
			attributeGroupList = new Vector();
		}
		Iterator i = attributeGroupList.iterator();
		while (i.hasNext())
		{
			Object element = i.next();
			// The accessor result can hold Exception elements in place of rows. One such element
			// aborts the whole page.
			if (element instanceof Exception)
				throw new FatalErrorException((Exception) element);
			Map attributeGroup = (Map) element;
			String attributeGroupName = (String)attributeGroup.get("name");
			// The identifier is the list's primary key, in the form objClassName.groupName. For
			// example, "news" and "main" give "news.main". actionMove and the row view's
			// setObjectId use the same form.
			String identifier = objClassName + "." + attributeGroupName;
			attributeGroup.put("identifier", identifier);			
		}
		// Sorts the cached list in place, using this object as the comparator.
		Collections.sort(attributeGroupList, this);
			
		return attributeGroupList;
	}
	
	
	 /**
	 * implements the <code>Comparator</code> interface
	 * so that we get a result list by ascending index values
	 * 
	 */
   public int compare(Object o1, Object o2)
   {
      // "index" is stored as a String and must parse as an int. A missing or non-numeric value
      // throws NumberFormatException and aborts the sort. Explicit comparisons, rather than
      // index1 - index2, avoid int overflow.
      Map group1 = (Map) o1;
      Map group2 = (Map) o2;
      int index1 = (new Integer((String) group1.get("index"))).intValue();
      int index2 = (new Integer((String) group2.get("index"))).intValue();
      if (index1 == index2)
      	return 0;
   	 if(index1 < index2)
   	 	return -1;
   	 else
   	 	return 1;
   }	

	/**
	 * Moves the group named by the "name" parameter to the position given by the "index"
	 * parameter. The index string is passed to the accessor unchanged. The page is then rebuilt so
	 * the list shows the new order.
	 */
	private void actionMove() throws
		RedirectException, FatalErrorException,
		StartMicrotranException
	{

		String objClassName = (String) getParameter("objClass");
		String attrGroupName = (String) getParameter("name");
		String index = (String) getParameter("index");
		String attrGroupIdentifier = objClassName + "." + attrGroupName;

		// now let's move the AttributeGroup to the new position!
		CMSystemInfo sysInfo = getSystemInfo();
		CMAttributeGroupAccessor agAccessor = new CMAttributeGroupAccessor(sysInfo.getXmlapiConfig(), sysInfo.getClient());		
		
		try {
			agAccessor.moveToIndex(attrGroupIdentifier, index);
		}
		catch (LocalizableException e)
		{
			throw new FatalErrorException(e);
		}
		
		// finally prepare the page for re-display
		actionDefaultPage();
		
	} // end of actionMove		
	
	
	/**
	 * Targets one position up, never below 0. For example, index 3 gives 2, and index 0 stays 0.
	 */
	public String getURLStringForActionMoveUp(String attrGroupName, int index)
	{
		if (index > 0)
			return getURLStringForActionMove(attrGroupName,
											index-1);
		else
			return getURLStringForActionMove(attrGroupName,
											0);
	} // end of getURLStringForActionMoveUp(String, int)

	public String getURLStringForActionMoveDown(String attrGroupName, int index)
	{
		// The bound comes from the list cached by the last fetch. With 6 groups, bottom is 5, so
		// index 4 gives 5 and index 5 stays 5. With an empty list, bottom is -1.
		int bottom = attributeGroupList.size()-1;
		if (index < bottom)
			return getURLStringForActionMove(attrGroupName, index+1);
		else
			return getURLStringForActionMove(attrGroupName, bottom);
	} // end of getURLStringForActionMoveDown(String, int)

	public String getURLStringForActionMoveBottom(String attrGroupName)
	{
		int bottom = attributeGroupList.size() - 1;
		return getURLStringForActionMove(attrGroupName, bottom);
	} // end of getURLStringForActionMoveBottom(String)

	public String getURLStringForActionMoveTop(String attrGroupName)
	{
		return getURLStringForActionMove(attrGroupName, 0);
	} // end of getURLStringForActionMoveTop(String)
	
	
	/**
	 * Sets exactly the three parameters that actionMove reads back: name, objClass and index.
	 */
	private String getURLStringForActionMove(String attrGroupName, int index)
	{
		String objClassName = (String) getParameter("objClass");
		
		HTTPURL moveURL = getURL(PAGE_ACTION_MOVE);
		
		moveURL.setValueForParameter("name", attrGroupName);
		moveURL.setValueForParameter("objClass", objClassName);
		moveURL.setValueForParameter("index", String.valueOf(index));
		
		return moveURL.toURLString(_response);
		
	} // end of getURLStringForActionMove(String, int)	
	
	/**
	 * Get a HTTPURL for delete action for the object with the given objectId
	 */	
	protected HTTPURL getURLForDeleteAction(String objectId)
	{
		// Carries the object class along so the delete page keeps its context. The after-delete
		// and after-new URLs below do the same.
		HTTPURL deleteActionURL = super.getURLForDeleteAction(objectId);
		
		String objClassName = (String) getParameter("objClass");
		deleteActionURL.setValueForParameter("objClass", objClassName);
		
		return deleteActionURL;
	}

	/**
	* Get the url of the page that is navigated to after
	* a successfull delete action
	*/
	protected HTTPURL getAfterDeletePageURL()
	{
		// navigate to the page from where the delete was demanded
		String objClassName = (String) getParameter("objClass");
		HTTPURL afterDeleteURL = super.getAfterDeletePageURL();
		afterDeleteURL.setValueForParameter("objClass", objClassName);
		
		return afterDeleteURL;
	}


	/**
	 * Get the url of the page that is navigated to after a submit action.
	 */
	protected HTTPURL getAfterNewPageURL()
	{
		String objClassName = (String) getParameter("objClass");
		
		HTTPURL afterNewURL = super.getAfterNewPageURL();

		afterNewURL.setValueForParameter("objClass", objClassName);

		return afterNewURL;
	}
	
	
	/*
	*   manage standard buttons: cancel(=back to objclass view), new
	*/
	protected void actionSubmitButton()
		throws FatalErrorException, RedirectException, StartMicrotranException
	{
		// The back button is checked before the new button. Any other button goes to the
		// superclass.
		if (isButtonPressed(KEY_BUTTON_BACK_TO_OBJCLASS_VIEW))
			actionBackToObjclassView();
		else if (isButtonPressed(SearchFormView.KEY_BUTTON_NEW))
			actionNew();
		else
			super.actionSubmitButton();
	}


	protected Map newObjectData()
	{

		String objClassName = (String) getParameter("objClass");
		
		Map newObjectData = super.newObjectData();

		// A new group is pre-bound to the current object class.
		newObjectData.put("objClass", objClassName);

		return newObjectData;
	}
	
	/**
	* Execution of user action back to objclass view
	*/
	protected void actionBackToObjclassView()
		throws RedirectException
	{

		HTTPURL objclassViewPageURL = getURLForPage(PAGE_OBJ_CLASS_VIEW);
		String objClassName = (String) getParameter("objClass");
		// The class name is passed as the objectId of the class view page.
		objclassViewPageURL.setValueForParameter("objectId", objClassName);

		// Navigation happens by throwing a RedirectException, so this method never returns
		// normally.
		throw new RedirectException(objclassViewPageURL);
	}
	
	
	/*
	* get form for user actions
	* @return action form code
	*/
	protected String getActionForm()
	{
		// get URL for this page
		HTTPURL url = getURL();

		// create the form
		Form form = new Form(url.toURLString(_response));

		form.addElement(
			getFormFieldForSubmitAction());

		String objClassName = (String) getParameter("objClass");

		// The hidden field keeps the object class in the request when this form is submitted.
		form.addElement(new Input(
							"HIDDEN",
							"objClass",
							objClassName));

		// add buttons to form
		addButtonsToForm(form);

		// return the code of the form
		return form.toString();
	}
		
		
	/*
	* add buttons to <b>action form</b>
	*/
	protected void addButtonsToForm(Form form)
	{
		// "userHasEditPermission" must resolve to a non-null Boolean. The new button appears only
		// with edit permission, while the back button always appears.
		Boolean userHasEditPermission = (Boolean) get("userHasEditPermission");
		if (userHasEditPermission.booleanValue())			
		{
			form.addElement(getNewAttributeGroupButtonAsHTML());
		}
		form.addElement(getBackToObjClassViewButtonAsHTML());
	}


	/*
	* get the HTML of the back to objclass view button
	*/
	protected String getBackToObjClassViewButtonAsHTML()
	{
		return getSubmitButtonAsHTML(KEY_BUTTON_BACK_TO_OBJCLASS_VIEW,
							getLocalizedString(LCL_BUTTON_BACK_TO_OBJCLASS_VIEW));
	}
	
	/*
	* <span class="en">get the HTML of the new attribute group button</span>
	* <p><span class="de">Knopf zum Anlegen neuer Attributgruppe.</span>
	*/
	protected String getNewAttributeGroupButtonAsHTML()
	{
		return getSubmitButtonAsHTML(SearchFormView.KEY_BUTTON_NEW, 
							getLocalizedStringFromAbsoluteKey(SearchFormView.LCL_BUTTON_NEW));
	}


	/**
	 * get title of class for given object class name
	 */
	protected String getObjClassDisplayTitle(String objClassName)
	{
		String displayTitle;

		// get display title from class definition
		CMSystemInfo sysInfo = getSystemInfo();
		CMObjClassAccessor objClassAccessor = new CMObjClassAccessor(sysInfo.getXmlapiConfig(), sysInfo.getClient());
		try
		{
			displayTitle = (String) objClassAccessor.get(objClassName,
				"displayTitle");
		}
		catch (LocalizableException exception)
		{
			// A lookup failure is not fatal; the code below falls back to the class name.
			displayTitle = "";
		}
			
		// if display title could not be fetched, take class name instead
		if (displayTitle == null || displayTitle.equals(""))
			displayTitle = (String) getParameter("objClass");
		
		return displayTitle;	
	}	
		
	
	
	/** get the localized string for key
	*/
	public String getLocalizedString(String key)
	{
		return getLocalizer().getLocalizedString(key, this);
	}


	/** 
	* get the localized string for key with Object Array parameters
	*/
	public String getLocalizedString(String key, Object[] parameters)
	{
		return getLocalizer().getLocalizedString(key, parameters, this);
	} // end of getLocalizedString(String, Object[])	

	
	/**
	* get the localized list
	*/
	public List getLocalizedList(List keys)
	{
		return getLocalizer().getLocalizedList(keys, this);
	}
	
	/** 
	* get the localized list with parameters
	*/
	public List getLocalizedList(List keys, List parameters)
	{
		return getLocalizer().getLocalizedList(keys, parameters, this);
	} // end of getLocalizedList(List, List)	
		
} // end of class CMObjClassAttributeGroupListPageServlet
