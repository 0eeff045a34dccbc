<%@ page contentType="text/html; charset=UTF-8"
    import="com.belbelio.cm.htmlgui.auth.LoginController,com.belbelio.libs.util.Localizer,com.belbelio.libs.util.StringUtils"
%><%
  // The view of LoginController.login: the model holds the last login and the failure message
  // after a failed attempt.
  Localizer localizer = Localizer.getLocalizer();
  String login = (String) request.getAttribute("login");
  String message = (String) request.getAttribute("message");
%><!DOCTYPE HTML PUBLIC "-//W3C//DTD HTML 4.01 Transitional//EN">
<html>
<head>
<meta http-equiv="Content-Type" content="text/html; charset=UTF-8">
<title><%= StringUtils.encodeAsHtml(localizer.getLocalizedString("login_page_title", LoginController.class)) %></title>
</head>
<body>
<h1><%= StringUtils.encodeAsHtml(localizer.getLocalizedString("login_page_title", LoginController.class)) %></h1>
<% if (message != null) { %>
<p class="error"><%= StringUtils.encodeAsHtml(localizer.getLocalizedString("login_failed", LoginController.class)) %>
<%= StringUtils.encodeAsHtml(message) %></p>
<% } %>
<form method="post" action="<%= response.encodeURL(request.getContextPath() + "/j_acegi_security_check") %>">
<table>
<tr>
<td><label for="j_username"><%= StringUtils.encodeAsHtml(localizer.getLocalizedString("login_label", LoginController.class)) %></label></td>
<td><input type="text" id="j_username" name="j_username" value="<%= login == null ? "" : StringUtils.encodeAsHtml(login) %>"></td>
</tr>
<tr>
<td><label for="j_password"><%= StringUtils.encodeAsHtml(localizer.getLocalizedString("password_label", LoginController.class)) %></label></td>
<td><input type="password" id="j_password" name="j_password"></td>
</tr>
</table>
<p><input type="submit" value="<%= StringUtils.encodeAsHtml(localizer.getLocalizedString("login_button", LoginController.class)) %>"></p>
</form>
</body>
</html>
