<%@ page extends="com.belbelio.cm.htmlgui.CMJspView" contentType="text/html; charset=UTF-8"
    import="com.belbelio.cm.htmlgui.UMUserListRowView"
%><%
  // One user of a list or of a picker (UMUserListRowView); the delete link only where the page
  // offers it and the user may edit.
  UMUserListRowView row = (UMUserListRowView) getView();
%><tr><td><%= row.getViewPageIconLink() %></td><td><%= row.getViewPageTextLink() %></td><td><%= row.getRealName() %></td><td><%= row.getEmail() %></td><td><%= row.getGroups() %></td><td><% if (row.userHasDeletePermission() && row.wantsDeletePageLink()) { %><%= row.getDeletePageLink(row.getObjectId()) %><% } %></td></tr>
