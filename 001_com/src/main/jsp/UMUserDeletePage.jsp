<%@ page extends="com.belbelio.cm.htmlgui.UMUserDeletePageServlet" contentType="text/html; charset=UTF-8"
    import="com.belbelio.libs.htmlgui.View,com.belbelio.libs.util.StringUtils"
%><%
  // Deleting a user (UMUserDeletePageServlet): the question, the user, OK and cancel.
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
<tr><th><%= StringUtils.encodeAsHtml(getLocalizedString("user_login")) %></th><td><%= getDisplayValue("login") %></td></tr>
<tr><th><%= StringUtils.encodeAsHtml(getLocalizedString("user_real_name")) %></th><td><%= getDisplayValue("realName") %></td></tr>
</table>
<p><%= getSubmitButtons() %></p>
</form>
<%
  View footer = getSubView(VIEW_FOOTER);
  if (footer != null) {
    footer.printHTML(out, request, response);
  }
%>
