<%@ page extends="com.belbelio.cm.htmlgui.CMChannelListPageServlet" contentType="text/html; charset=UTF-8"
    import="com.belbelio.libs.htmlgui.View"
%><%
  // The channel list (CMChannelListPageServlet): the search form (sent with GET, so that the
  // paging links of the list repeat the search) and the channels found.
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
<%
  getSubView(VIEW_LIST).printHTML(out, request, response);
  View footer = getSubView(VIEW_FOOTER);
  if (footer != null) {
    footer.printHTML(out, request, response);
  }
%>
