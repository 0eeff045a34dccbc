<%@ page extends="com.belbelio.cm.htmlgui.CMJspView" contentType="text/html; charset=UTF-8"
    import="com.belbelio.cm.htmlgui.CMJobEditPageServlet,com.belbelio.cm.htmlgui.CMJobScheduleView,com.belbelio.libs.jif.cm.JobSchedule,com.belbelio.libs.jif.cm.JobScheduleEntry,com.belbelio.libs.util.StringUtils"
%><%
  // The schedule of a job (CMJobScheduleView): one row per entry with its minutes, hours,
  // weekdays, days, months and years; a note when the job has no schedule.
  CMJobScheduleView view = (CMJobScheduleView) getView();
  JobSchedule schedule = view.getValue();
  if (schedule == null || schedule.size() == 0) {
%><%= StringUtils.encodeAsHtml(getLocalizedString(CMJobEditPageServlet.LCL_JOB_NO_SCHEDULE)) %>
<%
  } else {
    String[] headings = new String[] {CMJobScheduleView.LCL_SCHEDULE_MINUTES, CMJobScheduleView.LCL_SCHEDULE_HOURS,
        CMJobScheduleView.LCL_SCHEDULE_WEEKDAYS, CMJobScheduleView.LCL_SCHEDULE_DAYS,
        CMJobScheduleView.LCL_SCHEDULE_MONTHS, CMJobScheduleView.LCL_SCHEDULE_YEARS};
%><table class="list">
<tr><% for (int h = 0; h < headings.length; h++) { %><th><%= StringUtils.encodeAsHtml(getLocalizedString(headings[h])) %></th><% } %></tr>
<%
    for (int i = 0; i < schedule.size(); i++) {
      JobScheduleEntry e = schedule.getEntry(i);
%><tr><td><%= StringUtils.encodeAsHtml(view.formatMinutes(e)) %></td><td><%= StringUtils.encodeAsHtml(view.formatHours(e)) %></td><td><%= StringUtils.encodeAsHtml(view.formatWeekdays(e)) %></td><td><%= StringUtils.encodeAsHtml(view.formatDays(e)) %></td><td><%= StringUtils.encodeAsHtml(view.formatMonths(e)) %></td><td><%= StringUtils.encodeAsHtml(view.formatYears(e)) %></td></tr>
<%
    }
%></table>
<%
  }
%>
