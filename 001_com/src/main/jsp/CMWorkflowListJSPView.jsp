<%@ page extends="com.belbelio.cm.htmlgui.CMJspView" contentType="text/html; charset=UTF-8"
    import="com.belbelio.cm.htmlgui.CMWorkflowListView,com.belbelio.libs.htmlgui.View,com.belbelio.libs.htmlgui.views.ListView,java.util.Iterator,com.belbelio.libs.util.StringUtils"
%><%
  // The workflows found (CMWorkflowListView, on the list page and in the picker): the count with
  // the paging links, then one row per workflow. Nothing before the first search.
  ListView list = (ListView) getView();
  if (list.hasList()) {
    if (list.getFullList().isEmpty()) {
%><p><%= StringUtils.encodeAsHtml(getLocalizedString(ListView.LCL_NO_RESULTS_FOUND)) %></p>
<%
    } else {
%><%= list.getViewHeader() %>
<table class="list">
<tr><th></th><th><%= StringUtils.encodeAsHtml(getLocalizedString(CMWorkflowListView.LCL_WORKFLOW_NAME)) %></th><th><%= StringUtils.encodeAsHtml(getLocalizedString(CMWorkflowListView.LCL_WORKFLOW_TITLE)) %></th><th></th></tr>
<%
      for (Iterator i = list.getSubViews().iterator(); i.hasNext();) {
        ((View) i.next()).printHTML(out, request, response);
      }
%></table>
<%
    }
  }
%>
