<%@ page extends="com.belbelio.cm.htmlgui.CMJobViewPageServlet" contentType="text/html; charset=UTF-8"
    import="com.belbelio.libs.htmlgui.View,com.belbelio.libs.util.StringUtils,com.belbelio.libs.xmlapi.XMLAPICalendar"
%><%
  // One job (CMJobViewPageServlet): its settings, state and schedule, the script of user jobs,
  // and the buttons (new, edit, delete; execute or cancel; log and last output).
  View header = getSubView(VIEW_HEADER);
  if (header != null) {
    header.printHTML(out, request, response);
  }
  String execPerm = (String) get("execPerm");
  String script = (String) get("script");
%>
<div class="error"><%= errorMessagesAsHTML() %></div>
<table class="values">
<tr><th><%= StringUtils.encodeAsHtml(getLocalizedString(LCL_JOB_NAME)) %></th><td><%= getDisplayValue("name") %></td></tr>
<tr><th><%= StringUtils.encodeAsHtml(getLocalizedString(LCL_JOB_TITLE)) %></th><td><%= getDisplayValue("title") %></td></tr>
<tr><th><%= StringUtils.encodeAsHtml(getLocalizedString(LCL_JOB_CATEGORY)) %></th><td><%= StringUtils.encodeAsHtml(getDisplayValueForCategory()) %></td></tr>
<tr><th><%= StringUtils.encodeAsHtml(getLocalizedString(LCL_JOB_COMMENT)) %></th><td><%= getDisplayValue("comment") %></td></tr>
<tr><th><%= StringUtils.encodeAsHtml(getLocalizedString(LCL_JOB_EXEC_LOGIN)) %></th><td><%= getDisplayValue("execLogin") %></td></tr>
<tr><th><%= StringUtils.encodeAsHtml(getLocalizedString(LCL_JOB_EXEC_PERM)) %></th><td><%= execPerm == null ? "" : StringUtils.encodeAsHtml(getLocalizedString(execPerm)) %></td></tr>
<tr><th><%= StringUtils.encodeAsHtml(getLocalizedString(LCL_JOB_IS_ACTIVE)) %></th><td><%= getDisplayValue("isActive") %></td></tr>
<tr><th><%= StringUtils.encodeAsHtml(getLocalizedString(LCL_JOB_QUEUE_POS)) %></th><td><%= StringUtils.encodeAsHtml(getQueuePosDisplayValue()) %></td></tr>
<tr><th><%= StringUtils.encodeAsHtml(getLocalizedString(LCL_JOB_LAST_EXEC_START)) %></th><td><%= StringUtils.encodeAsHtml(withServerTime((XMLAPICalendar) get("lastExecStart"))) %></td></tr>
<tr><th><%= StringUtils.encodeAsHtml(getLocalizedString(LCL_JOB_LAST_EXEC_END)) %></th><td><%= StringUtils.encodeAsHtml(withServerTime((XMLAPICalendar) get("lastExecEnd"))) %></td></tr>
<tr><th><%= StringUtils.encodeAsHtml(getLocalizedString(LCL_JOB_LAST_EXEC_RESULT)) %></th><td><%= getDisplayValue("lastExecResult") %></td></tr>
<tr><th><%= StringUtils.encodeAsHtml(getLocalizedString(LCL_NEXT_EXEC_START)) %></th><td><%= StringUtils.encodeAsHtml(withServerTime((XMLAPICalendar) get("nextExecStart"))) %></td></tr>
<tr><th><%= StringUtils.encodeAsHtml(getLocalizedString(LCL_JOB_SCHEDULE)) %></th><td><% getSubView(VIEW_SCHEDULE).printHTML(out, request, response); %></td></tr>
<% if (script != null) { %><tr><th><%= StringUtils.encodeAsHtml(getLocalizedString(LCL_JOB_SCRIPT)) %></th><td><%= getScript(StringUtils.encodeAsHtml(script)) %></td></tr>
<% } %></table>
<%= getActionForm() %>
<%
  View footer = getSubView(VIEW_FOOTER);
  if (footer != null) {
    footer.printHTML(out, request, response);
  }
%>
