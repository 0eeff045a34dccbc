<%@ page contentType="text/html; charset=UTF-8"
    import="com.belbelio.libs.util.Localizer,com.belbelio.libs.util.StringUtils"
%><%
  // Shown by the session data filter when the application cannot be used.
  Localizer localizer = Localizer.getLocalizer();
  String title = localizer.getLocalizedString("web_app_not_initialized_title", getClass());
%><!DOCTYPE HTML PUBLIC "-//W3C//DTD HTML 4.01 Transitional//EN">
<html>
<head>
<meta http-equiv="Content-Type" content="text/html; charset=UTF-8">
<title><%= StringUtils.encodeAsHtml(title) %></title>
</head>
<body>
<h1><%= StringUtils.encodeAsHtml(title) %></h1>
<p><%= StringUtils.encodeAsHtml(localizer.getLocalizedString("web_app_not_initialized_message", getClass())) %></p>
<p><a href="<%= StringUtils.encodeAsHtml(request.getContextPath()) %>/NPS/Start"><%= StringUtils.encodeAsHtml(localizer.getLocalizedString("web_app_not_initialized_retry", getClass())) %></a></p>
</body>
</html>
