/*
 * Renders one row of the attribute list from a map of attribute properties set by
 * CMObjClassAttributeListView, which also adds a string index counting the rows. The display
 * getters pass name, title and type through htmlDisplayValue. Each of the four move links wraps an
 * arrow image in an anchor whose target comes from the top-level view, cast to
 * CMObjClassAttributeGroupViewPageServlet, so that view must be the page the row is rendered in.
 */
package com.belbelio.cm.htmlgui;

import com.belbelio.libs.htmlgui.HTTPURL;
import com.belbelio.libs.htmlgui.HtmlDisplayValue;
import com.belbelio.libs.htmlgui.views.ListRowView;

import org.apache.ecs.html.A;
import org.apache.ecs.html.IMG;

public class CMObjClassAttributeListRowView extends ListRowView {

	/**
	 * Image file names resolved through the page's getImageURL for the four move arrows.
	 */
	private static final String LCL_ACTION_MOVE_TOP = "arrowDoubleUp.gif";
	private static final String LCL_ACTION_MOVE_UP = "arrowUp.gif";
	private static final String LCL_ACTION_MOVE_DOWN = "arrowDown.gif";
	private static final String LCL_ACTION_MOVE_BOTTOM = "arrowDoubleDown.gif";
	private static final String LCL_ICON_MOVE_TOP_ALT = "";
	private static final String LCL_ICON_MOVE_UP_ALT = "";
	private static final String LCL_ICON_MOVE_DOWN_ALT = "";
	private static final String LCL_ICON_MOVE_BOTTOM_ALT = "";

	protected static final String JSP_VIEW_ATTRIBUTE_LIST_ROW_VIEW = "CMObjClassAttributeListRowJSPView.jsp";

	/**
	 * Returns the name of a JSP-page which will render this view.
	 * 
	 */
	protected String getJSPViewName() {
		return JSP_VIEW_ATTRIBUTE_LIST_ROW_VIEW;
	}
	
	public String getTitle() {
		String displayTitle = (String) getObjectProperties().get("displayTitle");
		return HtmlDisplayValue.htmlDisplayValue(displayTitle);
	}

	public String getType() {
		String type = (String) getObjectProperties().get("type");
		return HtmlDisplayValue.htmlDisplayValue(type);
	}

	public String getDeletePageLink(String objectId) {
		return objectId;
	}

	public String getViewPageTextLink() {
		return "";
	}
	
	public String getAttributeName() {
		String name = (String)getObjectProperties().get("name");
		return HtmlDisplayValue.htmlDisplayValue(name); 
	}

	public String getViewPageIconLink() {
		// The attribute type is also used as the icon's alt text.
		return getViewPageIconLink(getIconNameForViewPageLink(), getType());
	}
	
	public String getViewPageIconLink(String iconName, String altText) {
		CMObjClassAttributeGroupViewPageServlet page = (CMObjClassAttributeGroupViewPageServlet) getTopLevelView();
		IMG img = new IMG(page.getImageURL(iconName).toString(), 0);
		img.setAlt(altText);
		return img.toString();
	}
	
	public String getIconNameForViewPageLink() {
		// The icon name is built from the raw type property: type string gives
		// attribute.string.gif, and a missing type gives attribute.null.gif.
		return new StringBuffer().append("attribute.").append((String) getObjectProperty("type")).append(".gif").toString();
	}
	
	public String getLinkForActionMoveUp() {
		String attrName = (String) getObjectProperties().get("name");
		// For rows built by setList this is the 0-based row position, for example "2" for the
		// third row.
		int index = Integer.parseInt((String) getObjectProperties().get("index"));
		CMObjClassAttributeGroupViewPageServlet page = (CMObjClassAttributeGroupViewPageServlet) getTopLevelView();
		// The page clamps the target, so the first row's up link points at index 0.
		String actionURL = page.getURLStringForActionMoveUp(attrName, index);
		HTTPURL imageURL = page.getImageURL(LCL_ACTION_MOVE_UP);
		IMG image = new IMG(imageURL.toString(), 0);
		image.setAlt(getLocalizedString(LCL_ICON_MOVE_UP_ALT));
		return new A(actionURL, image).toString();
	}
	
	public String getLinkForActionMoveDown() {
		String attrName = (String) getObjectProperties().get("name");
		int index = Integer.parseInt((String) getObjectProperties().get("index"));
		CMObjClassAttributeGroupViewPageServlet page = (CMObjClassAttributeGroupViewPageServlet) getTopLevelView();
		// The page clamps the down target to the last position in its attributeList.
		String actionURL = page.getURLStringForActionMoveDown(attrName, index);
		HTTPURL imageURL = page.getImageURL(LCL_ACTION_MOVE_DOWN);
		IMG image = new IMG(imageURL.toString(), 0);
		image.setAlt(getLocalizedString(LCL_ICON_MOVE_DOWN_ALT));
		return new A(actionURL, image).toString();
	}
	
	public String getLinkForActionMoveBottom() {
		String attrName = (String) getObjectProperties().get("name");
		CMObjClassAttributeGroupViewPageServlet page = (CMObjClassAttributeGroupViewPageServlet) getTopLevelView();
		// Bottom and top links need no index, because the page derives the target position itself.
		String actionURL = page.getURLStringForActionMoveBottom(attrName);
		HTTPURL imageURL = page.getImageURL(LCL_ACTION_MOVE_BOTTOM);
		IMG image = new IMG(imageURL.toString(), 0);
		image.setAlt(getLocalizedString(LCL_ICON_MOVE_BOTTOM_ALT));
		return new A(actionURL, image).toString();
	}
	
	public String getLinkForActionMoveTop() {
		String attrName = (String) getObjectProperties().get("name");
		CMObjClassAttributeGroupViewPageServlet page = (CMObjClassAttributeGroupViewPageServlet) getTopLevelView();
		String actionURL = page.getURLStringForActionMoveTop(attrName);
		HTTPURL imageURL = page.getImageURL(LCL_ACTION_MOVE_TOP);
		IMG image = new IMG(imageURL.toString(), 0);
		image.setAlt(getLocalizedString(LCL_ICON_MOVE_TOP_ALT));
		return new A(actionURL, image).toString();
	}
	
	public void setObjectId(String objectId) {
		// Colons become dots before the id is stored: a:b becomes a.b.
		super.setObjectId(objectId.replace(':', '.'));
	}

	public boolean getCurrentUserHasPermToPerformEdit() {
		// The top-level view must supply a Boolean for userHasEditPermission; a null value makes
		// booleanValue throw.
		Boolean userHasEditPermission = (Boolean) getFromTopLevelView("userHasEditPermission");
	
		return userHasEditPermission.booleanValue();
	}
}
