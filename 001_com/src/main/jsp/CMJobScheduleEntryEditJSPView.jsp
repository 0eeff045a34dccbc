<%@ page extends="com.belbelio.cm.htmlgui.CMJspView" contentType="text/html; charset=UTF-8"
    import="com.belbelio.cm.htmlgui.CMJobScheduleEntryEditView,com.belbelio.cm.htmlgui.CMJobScheduleView,com.belbelio.libs.jif.cm.JobScheduleEntry,com.belbelio.libs.util.StringUtils"
%><%
  // One schedule entry (CMJobScheduleEntryEditView): a multiple selection each for the minutes,
  // hours, weekdays, days, months and years; nothing selected in a list means every value.
  CMJobScheduleEntryEditView view = (CMJobScheduleEntryEditView) getView();
  JobScheduleEntry e = (JobScheduleEntry) view.getValue();
  String[] headings = new String[] {CMJobScheduleView.LCL_SCHEDULE_MINUTES, CMJobScheduleView.LCL_SCHEDULE_HOURS,
      CMJobScheduleView.LCL_SCHEDULE_WEEKDAYS, CMJobScheduleView.LCL_SCHEDULE_DAYS,
      CMJobScheduleView.LCL_SCHEDULE_MONTHS, CMJobScheduleView.LCL_SCHEDULE_YEARS};
%><table class="form">
<tr><% for (int h = 0; h < headings.length; h++) { %><th><%= StringUtils.encodeAsHtml(getLocalizedString(headings[h])) %></th><% } %></tr>
<tr valign="top"><td><%= view.minutesSelection(e) %></td><td><%= view.hoursSelection(e) %></td><td><%= view.weekdaysSelection(e) %></td><td><%= view.daysSelection(e) %></td><td><%= view.monthsSelection(e) %></td><td><%= view.yearsSelection(e) %></td></tr>
</table>
