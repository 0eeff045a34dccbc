<%@ page extends="com.belbelio.cm.htmlgui.CMJspView" contentType="text/html; charset=UTF-8"
    import="com.belbelio.cm.htmlgui.CMJobEditPageServlet,com.belbelio.cm.htmlgui.CMJobScheduleEditView,com.belbelio.cm.htmlgui.CMJobScheduleView,com.belbelio.libs.jif.cm.JobSchedule,com.belbelio.libs.jif.cm.JobScheduleEntry,com.belbelio.libs.util.StringUtils"
%><%
  // The schedule on the job edit page (CMJobScheduleEditView): the entries as on the view page,
  // each with the buttons edit and delete, then the button that adds an entry, or, without a
  // schedule, the button that creates one.
  CMJobScheduleEditView view = (CMJobScheduleEditView) getView();
  JobSchedule schedule = view.getValue();
  if (schedule == null || schedule.size() == 0) {
%><%= StringUtils.encodeAsHtml(getLocalizedString(CMJobEditPageServlet.LCL_JOB_NO_SCHEDULE)) %>
<%= view.makeButtonForCreateSchedule() %>
<%
  } else {
    String[] headings = new String[] {CMJobScheduleView.LCL_SCHEDULE_MINUTES, CMJobScheduleView.LCL_SCHEDULE_HOURS,
        CMJobScheduleView.LCL_SCHEDULE_WEEKDAYS, CMJobScheduleView.LCL_SCHEDULE_DAYS,
        CMJobScheduleView.LCL_SCHEDULE_MONTHS, CMJobScheduleView.LCL_SCHEDULE_YEARS};
%><table class="list">
<tr><% for (int h = 0; h < headings.length; h++) { %><th><%= StringUtils.encodeAsHtml(getLocalizedString(headings[h])) %></th><% } %><th></th></tr>
<%
    for (int i = 0; i < schedule.size(); i++) {
      JobScheduleEntry e = schedule.getEntry(i);
%><tr><td><%= StringUtils.encodeAsHtml(view.formatMinutes(e)) %></td><td><%= StringUtils.encodeAsHtml(view.formatHours(e)) %></td><td><%= StringUtils.encodeAsHtml(view.formatWeekdays(e)) %></td><td><%= StringUtils.encodeAsHtml(view.formatDays(e)) %></td><td><%= StringUtils.encodeAsHtml(view.formatMonths(e)) %></td><td><%= StringUtils.encodeAsHtml(view.formatYears(e)) %></td><td><%= view.makeButtonForEditSchedule(i) %> <%= view.makeButtonForDeleteSchedule(i) %></td></tr>
<%
    }
%></table>
<%= view.makeButtonForAddScheduleEntry() %>
<%
  }
%>
