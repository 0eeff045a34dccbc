<%@ page extends="com.belbelio.cm.htmlgui.UMUserViewPageServlet" contentType="text/html; charset=UTF-8"
    import="java.util.Iterator,java.util.List,java.util.Map,java.util.TreeMap,com.belbelio.libs.htmlgui.HtmlDisplayValue,com.belbelio.libs.htmlgui.View,com.belbelio.libs.util.StringUtils,com.belbelio.libs.xmlapi.XMLAPICalendar"
%><%
  // One user (UMUserViewPageServlet): its fields and the values of its external user attributes;
  // the buttons new, edit and delete as the user's permissions allow, and the buttons to the
  // user's password and preferences (opened in a new window) if the user may edit this user.
  View header = getSubView(VIEW_HEADER);
  if (header != null) {
    header.printHTML(out, request, response);
  }
  String[][] fields = {
    {"login", "user_login"},
    {"realName", "user_real_name"},
    {"email", "user_email"},
    {"owner", "user_owner"},
    {"defaultGroup", "user_default_group"},
    {"groups", "user_groups"},
    {"userLocked", "user_locked"},
  };
  List permissions = (List) get("globalPermissions");
  Map external = (Map) get(KEY_USER_EXTERNAL_USERATTRIBUTES);
%>
<div class="error"><%= errorMessagesAsHTML() %></div>
<table>
<% for (int i = 0; i < fields.length; i++) { %>
<tr><th><%= StringUtils.encodeAsHtml(getLocalizedString(fields[i][1])) %></th><td><%= getDisplayValue(fields[i][0]) %></td></tr>
<% } %>
<tr><th><%= StringUtils.encodeAsHtml(getLocalizedString("user_global_permissions")) %></th><td><%= permissions == null ? "" : getDisplayValueForObject(getLocalizedList(permissions)) %></td></tr>
</table>
<% if (external != null && !external.isEmpty()) { %>
<h3><%= StringUtils.encodeAsHtml(getLocalizedString("user_external_attributes")) %></h3>
<table>
<%
    for (Iterator i = new TreeMap(external).entrySet().iterator(); i.hasNext();) {
      Map.Entry entry = (Map.Entry) i.next();
      Object value = entry.getValue();
%><tr><th><%= StringUtils.encodeAsHtml((String) entry.getKey()) %></th><td><%= value instanceof XMLAPICalendar ? HtmlDisplayValue.htmlDisplayValue((XMLAPICalendar) value) : getDisplayValueForObject(value) %></td></tr>
<%
    }
%></table>
<% } %>
<%= getActionForm() %>
<%= getNewWindowActionForm() %>
<%
  View footer = getSubView(VIEW_FOOTER);
  if (footer != null) {
    footer.printHTML(out, request, response);
  }
%>
