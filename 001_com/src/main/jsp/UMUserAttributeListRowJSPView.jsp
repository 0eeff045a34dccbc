<%@ page extends="com.belbelio.cm.htmlgui.CMJspView" contentType="text/html; charset=UTF-8"
    import="com.belbelio.cm.htmlgui.UMUserAttributeListRowView"
%><%
  // One user attribute of the list (UMUserAttributeListRowView); the delete link only if the user
  // may edit user attributes.
  UMUserAttributeListRowView row = (UMUserAttributeListRowView) getView();
%><tr><td><%= row.getViewPageIconLink() %></td><td><%= row.getViewPageTextLink() %></td><td><%= row.getType() %></td><td><% if (row.userHasDeletePermission() && row.wantsDeletePageLink()) { %><%= row.getDeletePageLink(row.getObjectId()) %><% } %></td></tr>
