<%@ page extends="com.belbelio.cm.htmlgui.CMJspView" contentType="text/html; charset=UTF-8"
    import="com.belbelio.cm.htmlgui.UMGroupListRowView"
%><%
  // One group of a list or of a picker (UMGroupListRowView); the delete link only where the page
  // offers it and the user may edit.
  UMGroupListRowView row = (UMGroupListRowView) getView();
%><tr><td><%= row.getViewPageIconLink() %></td><td><%= row.getViewPageTextLink() %></td><td><%= row.getRealName() %></td><td><% if (row.userHasDeletePermission() && row.wantsDeletePageLink()) { %><%= row.getDeletePageLink(row.getObjectId()) %><% } %></td></tr>
