<%@ page extends="com.belbelio.cm.htmlgui.CMAttributeListPageServlet" contentType="text/html; charset=UTF-8"
    import="com.belbelio.libs.htmlgui.View"
%><%
  // The attributes (CMAttributeListPageServlet): the search form (name, type) and the hits. The
  // form is sent with GET, so that the paging links of the list repeat the search.
  View header = getSubView(VIEW_HEADER);
  if (header != null) {
    header.printHTML(out, request, response);
  }
%>
<div class="error"><%= errorMessagesAsHTML() %></div>
<form name="actionForm" method="get" action="<%= getUrlForSubmitAction() %>">
<%= getFormFieldForSubmitAction() %>
<% getSubView(VIEW_SEARCH_FORM).printHTML(out, request, response); %>
</form>
<% getSubView(VIEW_LIST).printHTML(out, request, response); %>
<%
  View footer = getSubView(VIEW_FOOTER);
  if (footer != null) {
    footer.printHTML(out, request, response);
  }
%>
