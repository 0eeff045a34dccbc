<%@ page extends="com.belbelio.cm.htmlgui.CMJspView" contentType="text/html; charset=UTF-8"
    import="com.belbelio.cm.htmlgui.CMObjClassListRowView"
%><%
  // One object class of a list or of a picker (CMObjClassListRowView); the delete link only where
  // the page offers it and the user may edit.
  CMObjClassListRowView row = (CMObjClassListRowView) getView();
%><tr><td><%= row.getViewPageIconLink() %></td><td><%= row.getViewPageTextLink() %></td><td><%= row.getTitle() %></td><td><%= row.getType() %></td><td><% if (row.userHasDeletePermission() && row.wantsDeletePageLink()) { %><%= row.getDeletePageLink(row.getObjectId()) %><% } %></td></tr>
