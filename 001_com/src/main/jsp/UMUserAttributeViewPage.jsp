<%@ page extends="com.belbelio.cm.htmlgui.UMUserAttributeViewPageServlet" contentType="text/html; charset=UTF-8"
    import="com.belbelio.libs.htmlgui.View,com.belbelio.libs.util.StringUtils"
%><%
  // One user attribute (UMUserAttributeViewPageServlet): name, type and, for the types enum and
  // multienum, the values; the buttons new, edit (values, enum types only) and delete if the user
  // may edit user attributes.
  View header = getSubView(VIEW_HEADER);
  if (header != null) {
    header.printHTML(out, request, response);
  }
%>
<div class="error"><%= errorMessagesAsHTML() %></div>
<table>
<tr><th><%= StringUtils.encodeAsHtml(getLocalizedString("user_attribute_name")) %></th><td><%= getDisplayValue("name") %></td></tr>
<tr><th><%= StringUtils.encodeAsHtml(getLocalizedString("user_attribute_type")) %></th><td><%= StringUtils.encodeAsHtml(getLocalizedString((String) get("type"))) %></td></tr>
<% if (isEnumAttribute()) { %>
<tr><th><%= StringUtils.encodeAsHtml(getLocalizedString("user_attribute_values")) %></th><td><%= getDisplayValue("values") %></td></tr>
<% } %>
</table>
<%= getActionForm() %>
<%
  View footer = getSubView(VIEW_FOOTER);
  if (footer != null) {
    footer.printHTML(out, request, response);
  }
%>
