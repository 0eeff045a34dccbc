<%@ page extends="com.belbelio.cm.htmlgui.CMChannelLanguageTitleEditPageServlet" contentType="text/html; charset=UTF-8"
    import="com.belbelio.libs.htmlgui.View,com.belbelio.libs.util.StringUtils,java.util.Iterator,java.util.Locale"
%><%
  // The titles of the channel in every installed language (CMChannelLanguageTitleEditPageServlet,
  // a sub page of the channel edit page): one field per language, labelled with the language.
  View header = getSubView(VIEW_HEADER);
  if (header != null) {
    header.printHTML(out, request, response);
  }
  Locale userLocale = getUserInfo().getLocale();
%>
<%= errorMessagesAsHTML() %>
<form name="actionForm" method="post" action="<%= getUrlForSubmitAction() %>">
<%= getFormFieldForSubmitAction() %>
<table class="form">
<%
  for (Iterator i = getEditFieldKeys().iterator(); i.hasNext();) {
    String key = (String) i.next();
    String language = key.substring(key.indexOf('.') + 1);
%><tr><th><%= StringUtils.encodeAsHtml(new Locale(language).getDisplayLanguage(userLocale)) %></th><td><% getSubView(makeViewName(key)).printHTML(out, request, response); %></td></tr>
<%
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
