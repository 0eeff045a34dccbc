<%@ page extends="com.belbelio.cm.htmlgui.CMObjClassLanguageTitleEditPageServlet" contentType="text/html; charset=UTF-8"
    import="com.belbelio.libs.htmlgui.View"
%><%
  // The titles of an object class in the installed languages
  // (CMObjClassLanguageTitleEditPageServlet, a sub page of the main edit page).
  View header = getSubView(VIEW_HEADER);
  if (header != null) {
    header.printHTML(out, request, response);
  }
%>
<div class="error"><%= errorMessagesAsHTML() %></div>
<form name="actionForm" method="post" action="<%= getUrlForSubmitAction() %>">
<%= getFormFieldForSubmitAction() %>
<% getSubView(LANGUAGES_VIEW).printHTML(out, request, response); %>
<p><%= getSubmitButtons() %></p>
</form>
<%
  View footer = getSubView(VIEW_FOOTER);
  if (footer != null) {
    footer.printHTML(out, request, response);
  }
%>
