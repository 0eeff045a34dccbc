<%@ page extends="com.belbelio.cm.htmlgui.CMJobLogPageServlet" contentType="text/html; charset=UTF-8"
    import="com.belbelio.cm.htmlgui.CMJobViewPageServlet,com.belbelio.libs.htmlgui.View,com.belbelio.libs.jif.cm.JobLog,com.belbelio.libs.jif.cm.JobLogEntry,com.belbelio.libs.util.StringUtils,java.util.Iterator"
%><%
  // The log of a job (CMJobLogPageServlet): one row per run with its start, end and result, and
  // a button that shows the output of that run.
  View header = getSubView(VIEW_HEADER);
  if (header != null) {
    header.printHTML(out, request, response);
  }
  JobLog log = (JobLog) get("logEntries");
%>
<div class="error"><%= errorMessagesAsHTML() %></div>
<form name="actionForm" method="post" action="<%= getUrlForSubmitAction() %>">
<%= getFormFieldForSubmitAction() %>
<table class="list">
<tr><th><%= StringUtils.encodeAsHtml(getLocalizedString(CMJobViewPageServlet.LCL_JOB_EXEC_START)) %></th><th><%= StringUtils.encodeAsHtml(getLocalizedString(CMJobViewPageServlet.LCL_JOB_EXEC_END)) %></th><th><%= StringUtils.encodeAsHtml(getLocalizedString(CMJobViewPageServlet.LCL_JOB_EXEC_RESULT)) %></th><th></th></tr>
<%
  if (log != null) {
    for (Iterator i = log.iterator(); i.hasNext();) {
      JobLogEntry entry = (JobLogEntry) i.next();
%><tr><td><%= StringUtils.encodeAsHtml(CMJobViewPageServlet.withServerTime(this, entry.getExecStart())) %></td><td><%= StringUtils.encodeAsHtml(CMJobViewPageServlet.withServerTime(this, entry.getExecEnd())) %></td><td><%= entry.getExecResult() == null ? "" : StringUtils.encodeAsHtml(entry.getExecResult()) %></td><td><%= makeButtonForViewOutput(entry.getId()) %></td></tr>
<%
    }
  }
%></table>
<p><%= getSubmitButtons() %></p>
</form>
<%
  View footer = getSubView(VIEW_FOOTER);
  if (footer != null) {
    footer.printHTML(out, request, response);
  }
%>
