<%@ page extends="com.belbelio.cm.htmlgui.UMUserAttributeEditPageServlet" contentType="text/html; charset=UTF-8"
    import="com.belbelio.libs.htmlgui.View,com.belbelio.libs.util.StringUtils"
%><%
  // Creating a user attribute (name and type) or editing the values of an enum or multienum
  // attribute (UMUserAttributeEditPageServlet, one value a line), OK and cancel.
  View header = getSubView(VIEW_HEADER);
  if (header != null) {
    header.printHTML(out, request, response);
  }
  String[][] fields = {
    {"name", "user_attribute_name"},
    {"type", "user_attribute_type"},
    {"values", "user_attribute_values"},
  };
%>
<div class="error"><%= errorMessagesAsHTML() %></div>
<form name="actionForm" method="post" action="<%= getUrlForSubmitAction() %>">
<%= getFormFieldForSubmitAction() %>
<% if (getIsCreatePage()) { %>
<p><%= StringUtils.encodeAsHtml(getLocalizedString(LCL_USER_ATTRIBUTE_NEW_NAME_TEXT)) %></p>
<% } %>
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
