<%@ page extends="com.belbelio.cm.htmlgui.CMJspView" contentType="text/html; charset=UTF-8"
    import="com.belbelio.cm.htmlgui.CMObjClassAttributeGroupListRowView"
%><%
  // One attribute group of an object class (CMObjClassAttributeGroupListRowView); if the user may
  // edit: the links that move it to the top, up, down, to the bottom, and the delete link (none
  // for the default group).
  CMObjClassAttributeGroupListRowView row = (CMObjClassAttributeGroupListRowView) getView();
  boolean mayEdit = row.getCurrentUserHasPermToPerformEdit();
%><tr><td><%= row.getViewPageIconLink() %></td><td><%= row.getViewPageTextLink() %></td><td><%= row.getTitle() %></td><td><% if (mayEdit) { %><%= row.getLinkForActionMoveTop() %><%= row.getLinkForActionMoveUp() %><%= row.getLinkForActionMoveDown() %><%= row.getLinkForActionMoveBottom() %><% } %></td><td><% if (mayEdit && row.wantsDeletePageLink()) { %><%= row.getDeletePageLink(row.getObjectId()) %><% } %></td></tr>
