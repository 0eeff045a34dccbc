<%@ page extends="com.belbelio.cm.htmlgui.CMJobEditPageServlet" contentType="text/html; charset=UTF-8"
    import="com.belbelio.cm.htmlgui.CMJobViewPageServlet,com.belbelio.libs.htmlgui.View,com.belbelio.libs.util.StringUtils"
%><%
  // Creates or edits a job (CMJobEditPageServlet): name (read-only when editing), title, comment,
  // execution login (with the user picker), execution permission, active, the schedule with its
  // entry buttons, and the script of user jobs.
  View header = getSubView(VIEW_HEADER);
  if (header != null) {
    header.printHTML(out, request, response);
  }
  String[][] fields = new String[][] {
      {"name", CMJobViewPageServlet.LCL_JOB_NAME},
      {"title", CMJobViewPageServlet.LCL_JOB_TITLE},
      {"comment", CMJobViewPageServlet.LCL_JOB_COMMENT},
      {"execLogin", CMJobViewPageServlet.LCL_JOB_EXEC_LOGIN},
      {"execPerm", CMJobViewPageServlet.LCL_JOB_EXEC_PERM},
      {"isActive", CMJobViewPageServlet.LCL_JOB_IS_ACTIVE},
      {"schedule", LCL_JOB_SCHEDULE},
      {"script", CMJobViewPageServlet.LCL_JOB_SCRIPT}};
%>
<div class="error"><%= errorMessagesAsHTML() %></div>
<form name="actionForm" method="post" action="<%= getUrlForSubmitAction() %>">
<%= getFormFieldForSubmitAction() %>
<table class="form">
<%
  for (int i = 0; i < fields.length; i++) {
    View field = getSubView(fields[i][0]);
    if (field != null) {
%><tr><th><%= StringUtils.encodeAsHtml(getLocalizedString(fields[i][1])) %></th><td><% field.printHTML(out, request, response); %></td></tr>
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
