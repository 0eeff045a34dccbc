<%@ page extends="com.belbelio.cm.htmlgui.CMAttributeLanguageTitleEditPageServlet" contentType="text/html; charset=UTF-8"
    import="java.util.Iterator,java.util.List,com.belbelio.libs.htmlgui.View,com.belbelio.libs.util.StringUtils"
%><%
  // The titles of an attribute in the installed languages (CMAttributeLanguageTitleEditPageServlet,
  // a sub page of the main edit page): one field per language.
  View header = getSubView(VIEW_HEADER);
  if (header != null) {
    header.printHTML(out, request, response);
  }
  List languages = getInstalledLanguages();
%>
<div class="error"><%= errorMessagesAsHTML() %></div>
<form name="actionForm" method="post" action="<%= getUrlForSubmitAction() %>">
<%= getFormFieldForSubmitAction() %>
<table>
<%
  for (Iterator i = languages.iterator(); i.hasNext();) {
    String language = (String) i.next();
    View field = getSubView(makeViewName("title." + language));
    if (field != null) {
%><tr><th><%= StringUtils.encodeAsHtml(getLocalizedString("language_" + language)) %></th><td><% field.printHTML(out, request, response); %></td></tr>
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
