<%@ page extends="com.belbelio.cm.htmlgui.CMJspView" contentType="text/html; charset=UTF-8"
    import="com.belbelio.cm.htmlgui.CMAttributeListRowView"
%><%
  // One attribute of a list or of a picker (CMAttributeListRowView); the delete link only where
  // the page offers it and the user may edit.
  CMAttributeListRowView row = (CMAttributeListRowView) getView();
%><tr><td><%= row.getViewPageIconLink() %></td><td><%= row.getViewPageTextLink() %></td><td><%= row.getTitle() %></td><td><%= row.getType() %></td><td><% if (row.userHasDeletePermission() && row.wantsDeletePageLink()) { %><%= row.getDeletePageLink(row.getObjectId()) %><% } %></td></tr>
