<%@ page extends="com.belbelio.cm.htmlgui.CMJspView" contentType="text/html; charset=UTF-8"
    import="com.belbelio.cm.htmlgui.browse.GuiPages,com.belbelio.libs.htmlgui.HeaderView,com.belbelio.libs.htmlgui.SessionData,com.belbelio.libs.page.StyleSheetPage,com.belbelio.libs.util.StringUtils"
%><%
  // The beginning of a page (HeaderView): the document head with the theme's style sheet, the
  // title and subtitle of the page (the subtitle is HTML: the page servlets encode its values),
  // its jumpbar and toolbar.
  HeaderView header = (HeaderView) getView();
  String title = header.getTitle() == null ? "" : StringUtils.encodeAsHtml(header.getTitle());
%><!DOCTYPE HTML PUBLIC "-//W3C//DTD HTML 4.01 Transitional//EN">
<html <%= header.getAdditionalHTMLElementAttributes() %>>
<head>
<meta http-equiv="Content-Type" content="text/html; charset=UTF-8">
<title><%= title %></title>
<link rel="stylesheet" type="text/css" href="<%= StringUtils.encodeAsHtml(StyleSheetPage.getUri(null, GuiPages.STYLE_SHEET_PAGE, SessionData.getInstance().getTheme())) %>">
<%= header.getAdditionalHEADElementContent() %>
</head>
<body <%= header.getAdditionalBODYElementAttributes() %>>
<%= header.getAdditionalHTMLElementContent() %>
<h1><%= title %></h1>
<% if (header.getSubtitle().length() > 0) { %>
<h2><%= header.getSubtitle() %></h2>
<% } %>
<% if (header.getHelpPageUrl() != null) { %>
<p><a href="<%= StringUtils.encodeAsHtml(header.getHelpPageUrl().toString()) %>" target="_blank"><%= StringUtils.encodeAsHtml(getLocalizedString("help")) %></a></p>
<% } %>
<%
  if (header.hasJumpbar()) {
    header.getJumpbarView().printHTML(out, request, response);
  }
  if (header.hasToolbar()) {
    header.getToolbarView().printHTML(out, request, response);
  }
%>
