<%@ page extends="com.belbelio.cm.htmlgui.CMJobScheduleEntryEditPageServlet" contentType="text/html; charset=UTF-8"
    import="com.belbelio.libs.htmlgui.View,com.belbelio.libs.util.StringUtils"
%><%
  // One entry of a job's schedule (CMJobScheduleEntryEditPageServlet, a sub page of the job edit
  // page): the server time, and the selections of the entry.
  View header = getSubView(VIEW_HEADER);
  if (header != null) {
    header.printHTML(out, request, response);
  }
%>
<div class="error"><%= errorMessagesAsHTML() %></div>
<p><%= StringUtils.encodeAsHtml(getTime()) %></p>
<form name="actionForm" method="post" action="<%= getUrlForSubmitAction() %>">
<%= getFormFieldForSubmitAction() %>
<% getSubView(KEY_SCHEDULE_ENTRY).printHTML(out, request, response); %>
<p><%= getSubmitButtons() %></p>
</form>
<%
  View footer = getSubView(VIEW_FOOTER);
  if (footer != null) {
    footer.printHTML(out, request, response);
  }
%>
