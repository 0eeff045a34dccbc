<%@ page extends="com.belbelio.cm.htmlgui.CMWorkflowViewPageServlet" contentType="text/html; charset=UTF-8"
    import="com.belbelio.cm.htmlgui.CMWorkflowListView,com.belbelio.libs.htmlgui.View,com.belbelio.libs.util.StringUtils,java.util.Iterator,java.util.List"
%><%
  // One workflow (CMWorkflowViewPageServlet): name, title, enabled, the edit steps (groups) and
  // the signature steps (attribute and group) by their titles, and the buttons new, edit and
  // delete for users who may edit workflows.
  View header = getSubView(VIEW_HEADER);
  if (header != null) {
    header.printHTML(out, request, response);
  }
  List editGroups = getEditGroups();
  List signDefs = getSignDefs();
%>
<div class="error"><%= errorMessagesAsHTML() %></div>
<table class="values">
<tr><th><%= StringUtils.encodeAsHtml(getLocalizedString(CMWorkflowListView.LCL_WORKFLOW_NAME)) %></th><td><%= getDisplayValue("name") %></td></tr>
<tr><th><%= StringUtils.encodeAsHtml(getLocalizedString(CMWorkflowListView.LCL_WORKFLOW_TITLE)) %></th><td><%= getDisplayValue("title") %></td></tr>
<tr><th><%= StringUtils.encodeAsHtml(getLocalizedString("workflow_is_enabled")) %></th><td><%= getDisplayValue("isEnabled") %></td></tr>
<tr><th><%= StringUtils.encodeAsHtml(getLocalizedString("workflow_allows_multiple_signatures")) %></th><td><%= getDisplayValue("allowsMultipleSignatures") %></td></tr>
<tr><th><%= StringUtils.encodeAsHtml(getLocalizedString("workflow_edit_groups")) %></th><td><ol>
<% for (Iterator i = editGroups.iterator(); i.hasNext();) { %><li><%= StringUtils.encodeAsHtml((String) i.next()) %></li>
<% } %></ol></td></tr>
<tr><th><%= StringUtils.encodeAsHtml(getLocalizedString("workflow_signature_defs")) %></th><td><ol>
<%
  for (Iterator i = signDefs.iterator(); i.hasNext();) {
    List def = (List) i.next();
%><li><%= StringUtils.encodeAsHtml(getLocalizedString("workflow_signature_def", new Object[] {def.get(0), def.get(1)})) %></li>
<% } %></ol></td></tr>
</table>
<%= getActionForm() %>
<%
  View footer = getSubView(VIEW_FOOTER);
  if (footer != null) {
    footer.printHTML(out, request, response);
  }
%>
