package com.belbelio.cm.htmlgui;

import com.belbelio.libs.htmlgui.HTTPURL;
import com.belbelio.libs.htmlgui.views.ListRowView;
import com.belbelio.libs.htmlgui.views.ListViewSupportPage;

import org.apache.ecs.html.A;
import org.apache.ecs.html.IMG;

/**
 * Renders one attribute group row. It reads the "name", "title" and "index" properties and builds
 * its move links through the enclosing list page servlet.
 */
public class CMObjClassAttributeGroupListRowView extends ListRowView
{

    //------------------------------------------------------------------------
    // private class fields
    //------------------------------------------------------------------------
   
    private static final String IMG_ACTION_MOVE_TOP
      = "arrowDoubleUp.gif";
   
    private static final String IMG_ACTION_MOVE_UP
		= "arrowUp.gif";
		
    private static final String IMG_ACTION_MOVE_DOWN
		= "arrowDown.gif";
		
    private static final String IMG_ACTION_MOVE_BOTTOM
      = "arrowDoubleDown.gif";	
   
    private static final String LCL_ICON_MOVE_TOP_ALT
      = ""; 
   
	private static final String LCL_ICON_MOVE_UP_ALT
		= ""; 

	private static final String LCL_ICON_MOVE_DOWN_ALT
		= ""; 
								
    private static final String LCL_ICON_MOVE_BOTTOM_ALT
      = ""; 
   
	/**
	 * A group with this name never gets a delete link.
	 */
	private static final String BASE_GROUP_NAME
		= "baseGroup";
		
	private static final String IMAGE_NO_LINK
		= "24x24.gif";
		
	private static final String LCL_ATT_GROUP_IMAGE
		= "attributeGroup.gif";
		
   /**
    * name of the JSP view
    */
   protected static final String JSP_VIEW_ATTRIBUTE_GROUP_LIST_ROW_VIEW
      = "CMObjClassAttributeGroupListRowJSPView.jsp";
   
   	protected String getJSPViewName() {
		return JSP_VIEW_ATTRIBUTE_GROUP_LIST_ROW_VIEW;
   }

  	/**
   * <span class="en">get title of object</span>
   * <p><span class="de">ermittle Titel</span>
   */
   public String getTitle()
   {
      return getDisplayValueForObject(getObjectProperties().get("title")); 
   } // end of getTitle()

	/**
	 * Get text link to view page for the view of this object.
	 */
	public String getViewPageTextLink()
	{
		
		return super.getViewPageTextLink();
	} // end of getViewPageTextLink()
	
	
	/**
	 * <span class="en">get the link to the "delete" page for the view of this object as icon (to be delete)</span>
	 * <p><span class="de"> icon Link zur "delete" Seite.</span>
	 * @return String
	 */
	public String getDeletePageLink(String objectId)
	{
		String attributeGroupName = (String) getObjectProperties().get("name");
		// "name" must be present, otherwise equals throws a NullPointerException. A plain image
		// without a link stands in for the delete link.
		if (attributeGroupName.equals(BASE_GROUP_NAME))
		{
			// we want no delete button, so we put an empty image here
			
			ListViewSupportPage listViewSupportPage = 
				(ListViewSupportPage) getTopLevelView();
				
			HTTPURL imgURL = listViewSupportPage.getImageURL(IMAGE_NO_LINK);
			IMG img = new IMG(imgURL.toString(), 0);
			return img.toString();
			
		} else {
			// use standard delete 
			return super.getDeletePageLink(objectId);
		}
	}
	
	
//======
	
	/**
	* Get the link to the icon view page for the view of this object.
	*/
	public String getViewPageIconLink() {
		String attributeGroupName = (String) getObjectProperties().get("name");
		
		return super.getViewPageIconLink(getIconNameForViewPageLink(),
										attributeGroupName);

	}

	/**
	 * get icon name for view for view page link
	 * @return image file name
	 */
	public String getIconNameForViewPageLink()
	{
		return LCL_ATT_GROUP_IMAGE;
	}


	/**
	 * get text for view page link
	 */
	public String getTextForViewPageLink()
	{
		return getDisplayValueForObject(getObjectProperties().get("name"));
	}


	/**
	 * get link for action move up
	 */
	public String getLinkForActionMoveUp()
	{
		String attrGroupName = 
	
			(String) getObjectProperties().get("name");

		// "index" must parse as an int. The servlet clamps the target, for example 0 stays 0.
		int index = 
			Integer.parseInt((String)getObjectProperties().get("index"));

		// The top-level view must be the attribute group list page servlet, otherwise this cast
		// fails. The other move links rely on the same cast.
		CMObjClassAttributeGroupListPageServlet listPage = (CMObjClassAttributeGroupListPageServlet) getTopLevelView();

		String actionURL = listPage.getURLStringForActionMoveUp(
									attrGroupName, index);
		HTTPURL imgURL = listPage.getImageURL(IMG_ACTION_MOVE_UP);

		IMG img = new IMG(imgURL.toString(), 0);
		img.setAlt(getLocalizedString(LCL_ICON_MOVE_UP_ALT));

		return (new A(actionURL, img)).toString();
	}
	
	/**
	 * <span class="en">get link for action move down</span>
	 * <p><span class="de">hole link für move down.</span>
	 */
	public String getLinkForActionMoveDown()
	{
		String attrGroupName = 
	
			(String) getObjectProperties().get("name");

		int index = 
			Integer.parseInt((String)getObjectProperties().get("index"));

		CMObjClassAttributeGroupListPageServlet listPage = (CMObjClassAttributeGroupListPageServlet) getTopLevelView();

		String actionURL = listPage.getURLStringForActionMoveDown(
									attrGroupName, index);
		HTTPURL imgURL = listPage.getImageURL(IMG_ACTION_MOVE_DOWN);

		IMG img = new IMG(imgURL.toString(), 0);
		img.setAlt(getLocalizedString(LCL_ICON_MOVE_DOWN_ALT));

		return (new A(actionURL, img)).toString();
	}	

	/**
	 * <span class="en">get link for action move to bottom</span>
	 * <p><span class="de">hole link für move bottom.</span>
	 */
	public String getLinkForActionMoveBottom()
	{
		String attrGroupName = 
	
			(String) getObjectProperties().get("name");

		// Top and bottom moves need no current index; the servlet supplies 0 or the list size
		// minus one.
		CMObjClassAttributeGroupListPageServlet listPage = (CMObjClassAttributeGroupListPageServlet) getTopLevelView();

		String actionURL = listPage.getURLStringForActionMoveBottom(attrGroupName);
		HTTPURL imgURL = listPage.getImageURL(IMG_ACTION_MOVE_BOTTOM);

		IMG img = new IMG(imgURL.toString(), 0);
		img.setAlt(getLocalizedString(LCL_ICON_MOVE_BOTTOM_ALT));

		return (new A(actionURL, img)).toString();
	} // end of getLinkForActionMoveBottom()
	
	/**
	 * <span class="en">get link for action move to top</span>
	 * <p><span class="de">hole link für move top.</span>
	 */
	public String getLinkForActionMoveTop()
	{
		String attrGroupName = 
	
			(String) getObjectProperties().get("name");

		CMObjClassAttributeGroupListPageServlet listPage = 
			(CMObjClassAttributeGroupListPageServlet) getTopLevelView();

		String actionURL = listPage.getURLStringForActionMoveTop(attrGroupName);
		HTTPURL imgURL = listPage.getImageURL(IMG_ACTION_MOVE_TOP);

		IMG img = new IMG(imgURL.toString(), 0);
		img.setAlt(getLocalizedString(LCL_ICON_MOVE_TOP_ALT));

		return (new A(actionURL, img)).toString();
	} // end of getLinkForActionMoveTop()	

   
	/*
	* The object id uses ':' as separator; it is stored with '.' instead,
	* in the form objClassName.attrGroupName
	* <p><span class="de">Objekt Id für Attribut Gruppe.</span>
	*/	
	public void setObjectId(String objectId)
	{
	   
		// Turns every ':' into '.'. For example, "news:main" becomes "news.main", matching the
		// "identifier" built by the list page.
		super.setObjectId(objectId.replace(':', '.'));
	}	

    
	/**
	 * Get Boolean to perform an edit in this class.
	 * 
	 * @return boolean
	 */
	public boolean getCurrentUserHasPermToPerformEdit()
	{
		// "userHasEditPermission" must be a non-null Boolean, otherwise unboxing throws a
		// NullPointerException.
		Boolean result = (Boolean) getFromTopLevelView("userHasEditPermission");
	
		return result.booleanValue();
	} // end of getCurrentUserHasPermToPerformEdit()

} // end of class CMObjClassAttributeGroupListRowView
