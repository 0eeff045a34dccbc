<%@ page extends="com.belbelio.cm.htmlgui.CMObjClassDeletePageServlet" contentType="text/html; charset=UTF-8"
    import="com.belbelio.libs.htmlgui.View,com.belbelio.libs.util.StringUtils"
%><%
  // Deleting an object class (CMObjClassDeletePageServlet): the question, the class, OK and
  // cancel.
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
<tr><th><%= StringUtils.encodeAsHtml(getLocalizedString("obj_class_name")) %></th><td><%= getDisplayValue("name") %></td></tr>
<tr><th><%= StringUtils.encodeAsHtml(getLocalizedString("obj_class_title")) %></th><td><%= getDisplayValue("title") %></td></tr>
<tr><th><%= StringUtils.encodeAsHtml(getLocalizedString("obj_class_type")) %></th><td><%= StringUtils.encodeAsHtml(getLocalizedString(String.valueOf(get("objType")))) %></td></tr>
</table>
<p><%= getSubmitButtons() %></p>
</form>
<%
  View footer = getSubView(VIEW_FOOTER);
  if (footer != null) {
    footer.printHTML(out, request, response);
  }
%>
