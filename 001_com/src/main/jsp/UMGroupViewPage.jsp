<%@ page extends="com.belbelio.cm.htmlgui.UMGroupViewPageServlet" contentType="text/html; charset=UTF-8"
    import="com.belbelio.libs.htmlgui.View,com.belbelio.libs.util.StringUtils"
%><%
  // One group (UMGroupViewPageServlet): its fields, members and global permissions; the buttons
  // new, edit and delete as the user's permissions allow.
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
<table>
<% for (int i = 0; i < fields.length; i++) { %>
<tr><th><%= StringUtils.encodeAsHtml(getLocalizedString(fields[i][1])) %></th><td><%= getDisplayValue(fields[i][0]) %></td></tr>
<% } %>
</table>
<%= getActionForm() %>
<%
  View footer = getSubView(VIEW_FOOTER);
  if (footer != null) {
    footer.printHTML(out, request, response);
  }
%>
