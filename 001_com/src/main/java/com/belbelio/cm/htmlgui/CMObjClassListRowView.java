/*
 * Supplies one row of the object-class table: type and title are read from the row object's
 * properties and passed through HtmlDisplayValue, while the icon name is built from the raw object
 * type.
 */
package com.belbelio.cm.htmlgui;

import com.belbelio.libs.htmlgui.HtmlDisplayValue;
import com.belbelio.libs.htmlgui.views.ListRowView;

/**
 * List-row view for the main table.
 */
public class CMObjClassListRowView extends ListRowView {

    protected static final String JSP_VIEW_OBJ_CLASS_LIST_ROW_VIEW = "CMObjClassListRowJSPView.jsp";

    protected String getJSPViewName() {
        return JSP_VIEW_OBJ_CLASS_LIST_ROW_VIEW;
    }

    public String getType() {
        String objType = (String) getObjectProperties().get("objType");
        return HtmlDisplayValue.htmlDisplayValue(objType);
    }

    public String getTitle() {
        String title = (String) getObjectProperties().get("title");        
        return HtmlDisplayValue.htmlDisplayValue(title);
    }

    public String getIconNameForViewPageLink() {
        // Unlike type and title, the raw value is used here; a null objType gives "null.gif"
        // through string concatenation.
        return (String) getObjectProperty("objType") + ".gif";
    }

}
