<%@ page extends="com.belbelio.cm.htmlgui.CMObjClassAttributeGroupViewPageServlet" contentType="text/html; charset=UTF-8"
    import="com.belbelio.libs.htmlgui.View,com.belbelio.libs.util.StringUtils"
%><%
  // One attribute group (CMObjClassAttributeGroupViewPageServlet): its name, title, whether it is
  // the default group, its attributes in their order (with the links that move them), the buttons
  // new, edit, delete (not for the default group) if the user may edit, and the button back to the
  // groups.
  View header = getSubView(VIEW_HEADER);
  if (header != null) {
    header.printHTML(out, request, response);
  }
%>
<div class="error"><%= errorMessagesAsHTML() %></div>
<table>
<tr><th><%= StringUtils.encodeAsHtml(getLocalizedString("attribute_group_name")) %></th><td><%= getDisplayValue("name") %></td></tr>
<tr><th><%= StringUtils.encodeAsHtml(getLocalizedString("attribute_group_title")) %></th><td><%= getDisplayValue("title") %></td></tr>
<tr><th><%= StringUtils.encodeAsHtml(getLocalizedString("attribute_group_is_default_group")) %></th><td><%= getDisplayValue("isDefaultGroup") %></td></tr>
</table>
<% getSubView(VIEW_LIST).printHTML(out, request, response); %>
<%= getActionForm() %>
<%
  View footer = getSubView(VIEW_FOOTER);
  if (footer != null) {
    footer.printHTML(out, request, response);
  }
%>
