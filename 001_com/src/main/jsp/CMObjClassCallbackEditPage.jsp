<%@ page extends="com.belbelio.cm.htmlgui.CMObjClassCallbackEditPageServlet" contentType="text/html; charset=UTF-8"
    import="com.belbelio.libs.htmlgui.View,com.belbelio.libs.util.StringUtils"
%><%
  // The callbacks of an object class (CMObjClassCallbackEditPageServlet, a sub page of the main
  // edit page): the record set callback, the workflow modification and the completion check.
  View header = getSubView(VIEW_HEADER);
  if (header != null) {
    header.printHTML(out, request, response);
  }
  String[][] fields = {
    {"recordSetCallback", "obj_class_record_set_callback"},
    {"workflowModification", "obj_class_workflow_modification"},
    {"completionCheck", "obj_class_completion_check"},
  };
%>
<div class="error"><%= errorMessagesAsHTML() %></div>
<form name="actionForm" method="post" action="<%= getUrlForSubmitAction() %>">
<%= getFormFieldForSubmitAction() %>
<table>
<%
  for (int i = 0; i < fields.length; i++) {
%><tr><th><%= StringUtils.encodeAsHtml(getLocalizedString(fields[i][1])) %></th><td><% getSubView(fields[i][0]).printHTML(out, request, response); %></td></tr>
<%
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
