package com.belbelio.cm.htmlgui;

import com.belbelio.libs.htmlgui.StatelessPage;
import com.belbelio.libs.htmlgui.views.ListRowView;

/**
* Class CMObjClassAttributeGroupListView
* <itemizedlist><listitem>This class gives a user interface for the attribute group list of an object class</listitem></itemizedlist>
*/
public class CMObjClassAttributeGroupListView extends CMListView
{


	//------------------------------------------------------------------------
	// protected class fields
	//------------------------------------------------------------------------

	/**
	 * name of the JSP view
	 */
	protected static final String JSP_VIEW_ATTRIBUTE_GROUP_LIST_VIEW
		= "CMObjClassAttributeGroupListJSPView.jsp";

	/**
	 * local name key for the &quot;attribute group&quot; presentation in the list header
	 */
	protected static final String LCL_ATTRIBUTE_GROUP
		= "attribute_group";

	/**
	 * local name key for the &quot;attribute groups&quot; presentation in the list header
	 */
	protected static final String LCL_ATTRIBUTE_GROUPS
		= "attribute_groups";
		
	public static final String LCL_ATTRIBUTE_TITLE
		= "attribute_title";

	public static final String LCL_ATTRIBUTE_TYPE
		= "attribute_type";
		
	public static final String LCL_ATTRIBUTE_NAME
		= "attribute_name";
		
    //------------------------------------------------------------------------
    // constructors
    //------------------------------------------------------------------------

	public CMObjClassAttributeGroupListView(StatelessPage page)
	{
		super(page);
	}

    //------------------------------------------------------------------------
    // protected instance methods
    //------------------------------------------------------------------------


	/**
	 * get rowview of this list
	 * @return rowview for this list
	 */
	protected ListRowView getListRowView()
	{
		// A new row view is returned on every call.
		return new CMObjClassAttributeGroupListRowView();
	}

	/**
	 * get the name of the primary key key
	 */
	protected String getPrimaryKeyName()
	{
		// "identifier" is not a stored property. The list page adds it to each row in the form
		// objClassName.groupName before the list is set.
		return "identifier";

	}

	/**
	 * get the name of the corresponding JSP view
	 */
	protected String getJSPViewName()
	{
		return JSP_VIEW_ATTRIBUTE_GROUP_LIST_VIEW;
	}


	/**
	 * get the translated name of the object
	 */
	protected String getObjectName()
	{
		// The singular and plural labels are looked up through this view's localizer keys.
		return getLocalizedString(LCL_ATTRIBUTE_GROUP);
	}
	
	/**
	 * get the translated name of the objects
	 */
	protected String getObjectsName()
	{
		return getLocalizedString(LCL_ATTRIBUTE_GROUPS);
	}
		
	
} // end of class CMObjClassAttributeGroupListView
