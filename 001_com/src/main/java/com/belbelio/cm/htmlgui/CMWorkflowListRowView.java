/*
 * Renders one row of the workflow list through its own JSP, with a fixed workflow icon for the
 * view-page link.
 */
package com.belbelio.cm.htmlgui;

import com.belbelio.libs.htmlgui.HtmlDisplayValue;
import com.belbelio.libs.htmlgui.views.ListRowView;

public class CMWorkflowListRowView extends ListRowView {

    protected static final String JSP_VIEW_WORKFLOW_LIST_ROW_VIEW =
            "CMWorkflowListRowJSPView.jsp";

    protected String getJSPViewName() {
        return JSP_VIEW_WORKFLOW_LIST_ROW_VIEW;
    }

    /**
     * Reads the "title" property that performSearch fetches for every row, encoded for HTML.
     */
    public String getTitle() {
        // The cast assumes the title property is stored as a String.
        return HtmlDisplayValue.htmlDisplayValue((String)getObjectProperties().get(
            "title"));
    }

    public String getIconNameForViewPageLink() {
        return "workflow.gif";
    }
}
