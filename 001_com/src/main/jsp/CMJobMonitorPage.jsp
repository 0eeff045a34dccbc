<%@ page extends="com.belbelio.cm.htmlgui.CMJobMonitorPageServlet" contentType="text/html; charset=UTF-8"
    import="com.belbelio.cm.htmlgui.CMJobViewPageServlet,com.belbelio.libs.htmlgui.View,com.belbelio.libs.util.StringUtils"
%><%
  // The output of a run of a job (CMJobMonitorPageServlet): start, end, result and the output;
  // while the run may still change, the page offers a reload and refreshes itself. The form is
  // sent with GET, so that the refresh of a reloaded page repeats the reload.
  View header = getSubView(VIEW_HEADER);
  if (header != null) {
    header.printHTML(out, request, response);
  }
  Object output = get(KEY_JOB_OUTPUT);
%>
<div class="error"><%= errorMessagesAsHTML() %></div>
<table class="values">
<tr><th><%= StringUtils.encodeAsHtml(getLocalizedString(CMJobViewPageServlet.LCL_JOB_EXEC_START)) %></th><td><%= StringUtils.encodeAsHtml(getExecStart()) %></td></tr>
<tr><th><%= StringUtils.encodeAsHtml(getLocalizedString(CMJobViewPageServlet.LCL_JOB_EXEC_END)) %></th><td><%= StringUtils.encodeAsHtml(getExecEnd()) %></td></tr>
<tr><th><%= StringUtils.encodeAsHtml(getLocalizedString(CMJobViewPageServlet.LCL_JOB_EXEC_RESULT)) %></th><td><%= getExecResult() == null ? "" : StringUtils.encodeAsHtml(getExecResult()) %></td></tr>
</table>
<pre><%= output == null ? "" : StringUtils.encodeAsHtml(output.toString()) %></pre>
<form name="actionForm" method="get" action="<%= getUrlForSubmitAction() %>">
<%= getFormFieldForSubmitAction() %>
<p><%= getSubmitButtons() %></p>
</form>
<%
  View footer = getSubView(VIEW_FOOTER);
  if (footer != null) {
    footer.printHTML(out, request, response);
  }
%>
