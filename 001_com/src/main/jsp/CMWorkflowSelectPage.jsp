<%@ page extends="com.belbelio.cm.htmlgui.CMWorkflowSelectPageServlet" contentType="text/html; charset=UTF-8"
    import="com.belbelio.libs.htmlgui.View"
%><%
  // The workflow picker (CMWorkflowSelectPageServlet, a sub page of an edit page): the search
  // form and the workflows found, each linked to select it; the abort button returns without a
  // selection.
  View header = getSubView(VIEW_HEADER);
  if (header != null) {
    header.printHTML(out, request, response);
  }
%>
<div class="error"><%= errorMessagesAsHTML() %></div>
<form name="actionForm" method="get" action="<%= getUrlForSubmitAction() %>">
<%= getFormFieldForSubmitAction() %>
<% getSubView(VIEW_SEARCH_FORM).printHTML(out, request, response); %>
<p><%= getAbortButtonAsHTML() %></p>
</form>
<%
  getSubView(VIEW_LIST).printHTML(out, request, response);
  View footer = getSubView(VIEW_FOOTER);
  if (footer != null) {
    footer.printHTML(out, request, response);
  }
%>
