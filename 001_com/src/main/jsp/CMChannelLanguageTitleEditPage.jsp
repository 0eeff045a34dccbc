<%@ page extends="com.belbelio.cm.htmlgui.CMChannelLanguageTitleEditPageServlet" contentType="text/html; charset=UTF-8"
    import="com.belbelio.libs.htmlgui.View,com.belbelio.libs.util.StringUtils,java.util.Iterator"
%><%
  // The titles of the channel in every installed language (CMChannelLanguageTitleEditPageServlet,
  // a sub page of the channel edit page): one field per language, labelled with the language.
  View header = getSubView(VIEW_HEADER);
  if (header != null) {
    header.printHTML(out, request, response);
  }
%>
<div class="error"><%= errorMessagesAsHTML() %></div>
<form name="actionForm" method="post" action="<%= getUrlForSubmitAction() %>">
<%= getFormFieldForSubmitAction() %>
<table class="form">
<%
  for (Iterator i = getEditFieldKeys().iterator(); i.hasNext();) {
    String key = (String) i.next();
    String language = key.substring(key.indexOf('.') + 1);
%><tr><th><%= StringUtils.encodeAsHtml(getLocalizedString("language_" + language)) %></th><td><% getSubView(makeViewName(key)).printHTML(out, request, response); %></td></tr>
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
