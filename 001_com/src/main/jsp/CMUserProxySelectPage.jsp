<%@ page extends="com.belbelio.cm.htmlgui.CMUserProxySelectPageServlet" contentType="text/html; charset=UTF-8"
    import="com.belbelio.libs.htmlgui.View"
%><%
  // Picking a user (CMUserProxySelectPageServlet, a sub page of the job edit page): the search
  // form, the hits (each linked to its selection) and cancel. The form is sent with GET, so that
  // the paging links of the list repeat the search.
  View header = getSubView(VIEW_HEADER);
  if (header != null) {
    header.printHTML(out, request, response);
  }
%>
<div class="error"><%= errorMessagesAsHTML() %></div>
<form name="actionForm" method="get" action="<%= getUrlForSubmitAction() %>">
<%= getFormFieldForSubmitAction() %>
<% getSubView(VIEW_SEARCH_FORM).printHTML(out, request, response); %>
<% getSubView(VIEW_LIST).printHTML(out, request, response); %>
<p><%= getAbortButtonAsHTML() %></p>
</form>
<%
  View footer = getSubView(VIEW_FOOTER);
  if (footer != null) {
    footer.printHTML(out, request, response);
  }
%>
