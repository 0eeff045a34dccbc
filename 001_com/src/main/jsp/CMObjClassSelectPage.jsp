<%@ page extends="com.belbelio.cm.htmlgui.CMObjClassSelectPageServlet" contentType="text/html; charset=UTF-8"
    import="com.belbelio.libs.htmlgui.View"
%><%
  // Picking an object class (CMObjClassSelectPageServlet, a sub page of an edit page): the search
  // form, the hits (each linked to its selection) and cancel.
  View header = getSubView(VIEW_HEADER);
  if (header != null) {
    header.printHTML(out, request, response);
  }
%>
<div class="error"><%= errorMessagesAsHTML() %></div>
<form name="actionForm" method="post" action="<%= getUrlForSubmitAction() %>">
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
