<%@ page extends="com.belbelio.cm.htmlgui.CMJobDeletePageServlet" contentType="text/html; charset=UTF-8"
    import="com.belbelio.cm.htmlgui.CMJobViewPageServlet,com.belbelio.libs.htmlgui.View,com.belbelio.libs.util.StringUtils"
%><%
  // Asks whether the job shall be deleted (CMJobDeletePageServlet): OK deletes it.
  View header = getSubView(VIEW_HEADER);
  if (header != null) {
    header.printHTML(out, request, response);
  }
%>
<div class="error"><%= errorMessagesAsHTML() %></div>
<p><%= StringUtils.encodeAsHtml(getLocalizedQuestion()) %></p>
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
