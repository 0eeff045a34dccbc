<%@ page extends="com.belbelio.cm.htmlgui.CMWorkflowMainEditPageServlet" contentType="text/html; charset=UTF-8"
    import="com.belbelio.cm.htmlgui.CMWorkflowListView,com.belbelio.libs.htmlgui.View,com.belbelio.libs.util.StringUtils"
%><%
  // Creates or edits a workflow (CMWorkflowMainEditPageServlet): name (read-only when editing),
  // title in the user's language (other languages on a sub page), enabled, multiple signatures,
  // the edit steps and the signature steps, each step with the picker of its group or attribute.
  View header = getSubView(VIEW_HEADER);
  if (header != null) {
    header.printHTML(out, request, response);
  }
  String[][] fields = new String[][] {
      {"name", CMWorkflowListView.LCL_WORKFLOW_NAME},
      {makeViewName(getTitleKey()), CMWorkflowListView.LCL_WORKFLOW_TITLE},
      {"isEnabled", "workflow_is_enabled"},
      {"allowsMultipleSignatures", "workflow_allows_multiple_signatures"},
      {"editGroups", "workflow_edit_groups"},
      {"signatureDefs", "workflow_signature_defs"}};
%>
<div class="error"><%= errorMessagesAsHTML() %></div>
<form name="actionForm" method="post" action="<%= getUrlForSubmitAction() %>">
<%= getFormFieldForSubmitAction() %>
<table class="form">
<%
  for (int i = 0; i < fields.length; i++) {
    View field = getSubView(fields[i][0]);
    if (field != null) {
%><tr><th><%= StringUtils.encodeAsHtml(getLocalizedString(fields[i][1])) %></th><td><% field.printHTML(out, request, response); %><%= i == 1 ? " " + getLanguageTitleSubmitButton() : "" %></td></tr>
<%
    }
  }
%></table>
<p><%= getSubmitButtons() %></p>
</form>
<%
  View footer = getSubView(VIEW_FOOTER);
  if (footer != null) {
    footer.printHTML(out, request, response);
  }
%>
