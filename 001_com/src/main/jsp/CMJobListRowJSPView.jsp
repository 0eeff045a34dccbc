<%@ page extends="com.belbelio.cm.htmlgui.CMJspView" contentType="text/html; charset=UTF-8"
    import="com.belbelio.cm.htmlgui.CMJobListRowView,com.belbelio.libs.htmlgui.HtmlDisplayValue"
%><%
  // One job of the list (CMJobListRowView): icon and name linked to the view page, title,
  // execution login, active or not, queue position (running ones in bold), last start, and the
  // delete link for users who may edit jobs (system jobs cannot be deleted).
  CMJobListRowView row = (CMJobListRowView) getView();
  String queuePos = row.getQueuePosHTML();
%><tr><td><%= row.getViewPageIconLink() %></td><td><%= row.getViewPageTextLink() %></td><td><%= row.getTitle() %></td><td><%= row.getExecLogin() %></td><td><%= row.getIsActive() %></td><td><%= row.isRunning() ? "<b>" + queuePos + "</b>" : queuePos %></td><td><%= HtmlDisplayValue.htmlDisplayValue(row.getLastExecStart()) %></td><td><%= row.userHasDeletePermission() && row.wantsDeletePageLink() && !row.isSystemJob() ? row.getDeletePageLink(row.getObjectId()) : "" %></td></tr>
