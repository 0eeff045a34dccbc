/*
 * Configures the generic list view for workflows: it supplies the workflow list JSP, builds each
 * row with CMWorkflowListRowView, keys rows by the name property and takes the singular and plural
 * object names from the localized workflow strings.
 */
package com.belbelio.cm.htmlgui;

import com.belbelio.libs.htmlgui.StatelessPage;
import com.belbelio.libs.htmlgui.views.ListRowView;

public class CMWorkflowListView
    extends CMListView {

    protected static final String JSP_VIEW_WORKFLOW_VIEW =
            "CMWorkflowListJSPView.jsp";

    /**
     * Localization keys resolved through getLocalizedString for the singular and plural object
     * names.
     */
    protected static final String LCL_WORKFLOW = "workflow";
    protected static final String LCL_WORKFLOWS = "workflows";

    public static final String LCL_WORKFLOW_NAME = "workflow_name";
    public static final String LCL_WORKFLOW_TITLE = "workflow_title";

    public CMWorkflowListView(StatelessPage page) {
        super(page);
    }

    protected String getJSPViewName() {
        return JSP_VIEW_WORKFLOW_VIEW;
    }

    protected ListRowView getListRowView() {
        return new CMWorkflowListRowView();
    }

    protected String getPrimaryKeyName() {
        return "name";
    }

    protected String getObjectName() {
        return getLocalizedString(LCL_WORKFLOW);
    }

    protected String getObjectsName() {
        return getLocalizedString(LCL_WORKFLOWS);
    }
}
