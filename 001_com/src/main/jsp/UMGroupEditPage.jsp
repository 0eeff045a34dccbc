<%@ page extends="com.belbelio.cm.htmlgui.UMGroupEditPageServlet" contentType="text/html; charset=UTF-8"
    import="com.belbelio.libs.htmlgui.View,com.belbelio.libs.util.StringUtils"
%><%
  // Creating or editing a group (UMGroupEditPageServlet): the fields the page registered (the
  // name can be set only when creating; the owner and the members with a picker; the global
  // permissions), OK and cancel.
  View header = getSubView(VIEW_HEADER);
  if (header != null) {
    header.printHTML(out, request, response);
  }
  String[][] fields = {
    {"name", "group_name"},
    {"realName", "group_real_name"},
    {"owner", "group_owner"},
    {"users", "group_users"},
    {"globalPermissions", "group_global_permissions"},
  };
%>
<div class="error"><%= errorMessagesAsHTML() %></div>
<form name="actionForm" method="post" action="<%= getUrlForSubmitAction() %>">
<%= getFormFieldForSubmitAction() %>
<table>
<%
  for (int i = 0; i < fields.length; i++) {
    View field = getSubView(fields[i][0]);
    if (field != null) {
%><tr><th><%= StringUtils.encodeAsHtml(getLocalizedString(fields[i][1])) %></th><td><% field.printHTML(out, request, response); %></td></tr>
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
