/*
 * Supplies the JSP view name and the display values for one row of an attribute list, read from
 * the row's object properties.
 */
package com.belbelio.cm.htmlgui;

import com.belbelio.libs.htmlgui.HtmlDisplayValue;
import com.belbelio.libs.htmlgui.views.ListRowView;

public class CMAttributeListRowView extends ListRowView {
    protected static final String JSP_VIEW_ATTRIBUTE_LIST_ROW_VIEW =
            "CMAttributeListRowJSPView.jsp";

    protected String getJSPViewName() {
        return JSP_VIEW_ATTRIBUTE_LIST_ROW_VIEW;
    }

    /**
     * The raw "type" property is passed through HtmlDisplayValue before it reaches the JSP.
     */
    public String getType() {
        String type = (String) getObjectProperties().get("type");
        return HtmlDisplayValue.htmlDisplayValue(type);
    }

    public String getTitle() {
        String title = (String) getObjectProperties().get("title");
        return HtmlDisplayValue.htmlDisplayValue(title);
    }
    
    /**
     * The raw type goes straight into the icon file name, so type "text" gives
     * "attribute.text.gif".
     */
    public String getIconNameForViewPageLink() {
        String type = (String) getObjectProperty("type");
        return new StringBuffer()
            .append("attribute.")
            .append(type)
            .append(".gif")
            .toString();
    }
}
