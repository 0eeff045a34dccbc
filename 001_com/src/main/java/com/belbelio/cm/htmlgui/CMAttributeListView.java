/*
 * Specializes CMListView for attributes. It names the JSP view, builds each row as a
 * CMAttributeListRowView, and identifies rows by their "name" property. The singular and plural
 * labels come from the localization keys "attribute" and "attributes".
 */
package com.belbelio.cm.htmlgui;

import com.belbelio.libs.htmlgui.StatelessPage;
import com.belbelio.libs.htmlgui.views.ListRowView;

public class CMAttributeListView extends CMListView {
    protected static final String JSP_VIEW_ATTRIBUTE_LIST_VIEW =
            "CMAttributeListJSPView.jsp";
    protected static final String LCL_ATTRIBUTE = "attribute";
    protected static final String LCL_ATTRIBUTES = "attributes";
    public static final String LCL_ATTRIBUTE_TITLE = "attribute_title";
    public static final String LCL_ATTRIBUTE_TYPE = "attribute_type";
    public static final String LCL_ATTRIBUTE_NAME = "attribute_name";

    public CMAttributeListView(StatelessPage statelessPage) {
        super(statelessPage);
    }

    /**
     * A new row view is returned on each call rather than a shared one.
     */
    protected ListRowView getListRowView() {
        return new CMAttributeListRowView();
    }

    /**
     * The attribute's "name" property is the key that identifies each row.
     */
    protected String getPrimaryKeyName() {
        return "name";
    }

    protected String getJSPViewName() {
        return JSP_VIEW_ATTRIBUTE_LIST_VIEW;
    }

    /**
     * The label is looked up by key through getLocalizedString rather than written as a literal.
     */
    protected String getObjectName() {
        return getLocalizedString(LCL_ATTRIBUTE);
    }

    protected String getObjectsName() {
        return getLocalizedString(LCL_ATTRIBUTES);
    }
}
