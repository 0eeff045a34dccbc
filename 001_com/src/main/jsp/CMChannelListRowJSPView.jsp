<%@ page extends="com.belbelio.cm.htmlgui.CMJspView" contentType="text/html; charset=UTF-8"
    import="com.belbelio.cm.htmlgui.CMChannelListRowView"
%><%
  // One channel of the list (CMChannelListRowView): icon and name linked to the view page, the
  // title, and the delete link for users who may edit channels.
  CMChannelListRowView row = (CMChannelListRowView) getView();
%><tr><td><%= row.getViewPageIconLink() %></td><td><%= row.getViewPageTextLink() %></td><td><%= row.getTitle() %></td><td><%= row.userHasDeletePermission() && row.wantsDeletePageLink() ? row.getDeletePageLink(row.getObjectId()) : "" %></td></tr>
