<%@ page extends="com.belbelio.cm.htmlgui.CMObjClassAttributeGroupDeletePageServlet" contentType="text/html; charset=UTF-8"
    import="com.belbelio.libs.htmlgui.View,com.belbelio.libs.util.StringUtils"
%><%
  // Deleting an attribute group (CMObjClassAttributeGroupDeletePageServlet): the question, the
  // group, OK and cancel.
  View header = getSubView(VIEW_HEADER);
  if (header != null) {
    header.printHTML(out, request, response);
  }
%>
<div class="error"><%= errorMessagesAsHTML() %></div>
<form name="actionForm" method="post" action="<%= getUrlForSubmitAction() %>">
<%= getFormFieldForSubmitAction() %>
<p><%= StringUtils.encodeAsHtml(getLocalizedQuestion()) %></p>
<table>
<tr><th><%= StringUtils.encodeAsHtml(getLocalizedString("attribute_group_name")) %></th><td><%= getDisplayValue("name") %></td></tr>
<tr><th><%= StringUtils.encodeAsHtml(getLocalizedString("attribute_group_title")) %></th><td><%= getDisplayValue("title") %></td></tr>
<tr><th><%= StringUtils.encodeAsHtml(getLocalizedString("attribute_group_attributes")) %></th><td><%= getDisplayValue("attributes") %></td></tr>
</table>
<p><%= getSubmitButtons() %></p>
</form>
<%
  View footer = getSubView(VIEW_FOOTER);
  if (footer != null) {
    footer.printHTML(out, request, response);
  }
%>
