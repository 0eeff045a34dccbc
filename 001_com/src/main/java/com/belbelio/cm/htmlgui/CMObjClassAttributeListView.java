package com.belbelio.cm.htmlgui;

import com.belbelio.libs.htmlgui.NameAlreadyUsedException;
import com.belbelio.libs.htmlgui.StatelessPage;
import com.belbelio.libs.htmlgui.views.ListRowView;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.ecs.html.TD;
import org.apache.ecs.html.TR;
import org.apache.ecs.html.Table;

/**
 * List view over attribute row maps. Each map becomes a CMObjClassAttributeListRowView registered
 * as a numbered sub-view.
 */
public class CMObjClassAttributeListView extends CMListView {

	protected static final String JSP_VIEW_ATTRIBUTE_LIST_VIEW = "CMObjClassAttributeListJSPView.jsp";

	protected static final String LCL_ATTRIBUTE_GROUP = "attribute_group";

	protected static final String LCL_ATTRIBUTE_GROUPS = "attribute_groups";

	public static final String LCL_ATTRIBUTE_TITLE = "attribute_title";

	public static final String LCL_ATTRIBUTE_TYPE = "attribute_type";

	public static final String LCL_ATTRIBUTE_NAME ="attribute_name";

	public CMObjClassAttributeListView(StatelessPage page) {
		super(page);
	}

	protected ListRowView getListRowView() {
		return new CMObjClassAttributeListRowView();
	}

	/**
	 * This method enables connecting control data with display data of a entry
	 * in a list. If your javascript uses checkboxes to referr the entries in
	 * the list, you can return the name of a datafield which value is delivered
	 * within an entries array, if you select a checkbox.
	 * 
	 */
	protected String getPrimaryKeyName() {
		return "identifier";
	}

	/**
	 * Returns the name of a JSP-page which will render this view.
	 * 
	 */
	protected String getJSPViewName() {
		return JSP_VIEW_ATTRIBUTE_LIST_VIEW;
	}

	protected String getObjectName() {
		return getLocalizedString(LCL_ATTRIBUTE_GROUP);
	}

	protected String getObjectsName() {
		return getLocalizedString(LCL_ATTRIBUTE_GROUPS);
	}

	/**
	 * Returns List of ListRoWViews of this instance.
	 */
	public List getList() {
		return getSubViews();
	}

	/**
	 * Return the header information to be displayed in the list.
	 */
	public String getViewHeader() {
		// A full-width table holding one empty, right-aligned cell.
		Table table = new Table();
		table.setWidth("100%");
		TR tr = new TR();
		table.addElement(tr);
		TD td = new TD();
		td.setAlign("right");
		tr.addElement(td);
		return table.toString();
	}

	/**
	 * Entries that are not maps, nulls included, are skipped without using up an index, so indexes
	 * stay contiguous. For example, [m0, null, m1] gives m1 index "1" and sub-view VIEW_LIST_ROW1.
	 */
	public void setList(List list) {
		try {
			Iterator iterator = list.iterator();
			int counter = 0;
			while (iterator.hasNext()) {
				Object element = iterator.next();
				if (!(element instanceof Map)) {
					continue;
				}

				Map objectProperties = (Map) element;
				ListRowView listRowView = getListRowView();
				
				// Writes into the caller's map. The row view later parses this string for the move
				// links.
				objectProperties.put("index", new Integer(counter).toString());
				listRowView.setObjectProperties(objectProperties);
				listRowView.setListView(this);
				registerSubView(listRowView, new StringBuffer().append(
						VIEW_LIST_ROW).append(counter).toString());
				counter++;
			}
		} catch (NameAlreadyUsedException exception) {
			// Calling setList twice on one view reuses the row names and ends here.
			throw new RuntimeException(exception.toString());
		}
	}

}
