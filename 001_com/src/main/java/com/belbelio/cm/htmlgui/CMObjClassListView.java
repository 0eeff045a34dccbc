/*
 * Configures the generic list view for object classes: each row is rendered by
 * CMObjClassListRowView, rows are keyed by their "name" property, and the singular and plural
 * object labels come from localized strings.
 */
package com.belbelio.cm.htmlgui;

import com.belbelio.libs.htmlgui.StatelessPage;
import com.belbelio.libs.htmlgui.views.ListRowView;

/**
 * List view for the main table.
 */
public class CMObjClassListView extends CMListView {

    protected static final String JSP_VIEW_OBJ_CLASS_VIEW = "CMObjClassListJSPView.jsp";

    /**
     * These are localization keys, not display text; getObjectName and getObjectsName resolve them
     * through getLocalizedString.
     */
    protected static final String LCL_OBJ_CLASS = "class";
    protected static final String LCL_OBJ_CLASSES = "classes";

    public static final String LCL_OBJ_CLASS_NAME = "obj_class_name";
    public static final String LCL_OBJ_CLASS_TITLE = "obj_class_title";
    public static final String LCL_OBJ_CLASS_TYPE = "obj_class_type";

    public CMObjClassListView(StatelessPage statelessPage) {
        super(statelessPage);
    }

    protected ListRowView getListRowView() {
        return new CMObjClassListRowView();
    }

    /**
     * This matches the "name" property that the select page's search asks for along with title and
     * objType.
     */
    protected String getPrimaryKeyName() {
        return "name";
    }

    protected String getJSPViewName() {
        return JSP_VIEW_OBJ_CLASS_VIEW;
    }

    protected String getObjectName() {
        return getLocalizedString(LCL_OBJ_CLASS);
    }

    protected String getObjectsName() {
        return getLocalizedString(LCL_OBJ_CLASSES);
    }
}
