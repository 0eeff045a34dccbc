<%@ page extends="com.belbelio.cm.htmlgui.CMJobCancelPageServlet" contentType="text/html; charset=UTF-8"
    import="com.belbelio.cm.htmlgui.CMJobViewPageServlet,com.belbelio.libs.htmlgui.View,com.belbelio.libs.util.StringUtils"
%><%
  // Asks whether the queued run of the job shall be cancelled (CMJobCancelPageServlet): OK takes it out of the queue.
  View header = getSubView(VIEW_HEADER);
  if (header != null) {
    header.printHTML(out, request, response);
  }
%>
<div class="error"><%= errorMessagesAsHTML() %></div>
<p><%= StringUtils.encodeAsHtml(getLocalizedString("really_cancel_job")) %></p>
<table class="values">
<tr><th><%= StringUtils.encodeAsHtml(getLocalizedString(CMJobViewPageServlet.LCL_JOB_NAME)) %></th><td><%= getDisplayValue("name") %></td></tr>
<tr><th><%= StringUtils.encodeAsHtml(getLocalizedString(CMJobViewPageServlet.LCL_JOB_TITLE)) %></th><td><%= getDisplayValue("title") %></td></tr>
</table>
<form name="actionForm" method="post" action="<%= getUrlForSubmitAction() %>">
<%= getFormFieldForSubmitAction() %>
<p><%= getSubmitButtons() %></p>
</form>
<%
  View footer = getSubView(VIEW_FOOTER);
  if (footer != null) {
    footer.printHTML(out, request, response);
  }
%>
