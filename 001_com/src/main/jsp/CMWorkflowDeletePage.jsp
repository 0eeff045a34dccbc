<%@ page extends="com.belbelio.cm.htmlgui.CMWorkflowDeletePageServlet" contentType="text/html; charset=UTF-8"
    import="com.belbelio.cm.htmlgui.CMWorkflowListView,com.belbelio.libs.htmlgui.View,com.belbelio.libs.util.StringUtils"
%><%
  // Asks whether the workflow shall be deleted (CMWorkflowDeletePageServlet): its name and title,
  // OK deletes it.
  View header = getSubView(VIEW_HEADER);
  if (header != null) {
    header.printHTML(out, request, response);
  }
%>
<div class="error"><%= errorMessagesAsHTML() %></div>
<p><%= StringUtils.encodeAsHtml(getLocalizedQuestion()) %></p>
<table class="values">
<tr><th><%= StringUtils.encodeAsHtml(getLocalizedString(CMWorkflowListView.LCL_WORKFLOW_NAME)) %></th><td><%= getDisplayValue("name") %></td></tr>
<tr><th><%= StringUtils.encodeAsHtml(getLocalizedString(CMWorkflowListView.LCL_WORKFLOW_TITLE)) %></th><td><%= getDisplayValue("displayTitle") %></td></tr>
</table>
<form name="actionForm" method="post" action="<%= getUrlForSubmitAction() %>">
<%= getFormFieldForSubmitAction() %>
<p><%= getSubmitButtons() %></p>
</form>
<%
  View footer = getSubView(VIEW_FOOTER);
  if (footer != null) {
    footer.printHTML(out, request, response);
  }
%>
