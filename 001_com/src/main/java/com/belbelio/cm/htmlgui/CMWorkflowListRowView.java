package com.belbelio.cm.htmlgui;

import com.belbelio.libs.htmlgui.views.ListRowView;

public class CMWorkflowListRowView extends ListRowView {

    protected static final String JSP_VIEW_WORKFLOW_LIST_ROW_VIEW =
            "CMWorkflowListRowJSPView.jsp";

    protected String getJSPViewName() {
        return JSP_VIEW_WORKFLOW_LIST_ROW_VIEW;
    }

    /**
     * Reads the "title" property that performSearch fetches for every row.
     */
    public String getTitle() {
        return (String)getObjectProperties().get(
            "title");
    }

    public String getIconNameForViewPageLink() {
        return "workflow.gif";
    }
}
