<%@ page extends="com.belbelio.cm.htmlgui.CMJspView" contentType="text/html; charset=UTF-8"
    import="com.belbelio.cm.htmlgui.CMObjClassAttributeListRowView"
%><%
  // One attribute of an attribute group (CMObjClassAttributeListRowView): its type icon, name,
  // title and type; if the user may edit, the links that move it.
  CMObjClassAttributeListRowView row = (CMObjClassAttributeListRowView) getView();
%><tr><td><%= row.getViewPageIconLink() %></td><td><%= row.getAttributeName() %></td><td><%= row.getTitle() %></td><td><%= row.getType() %></td><td><% if (row.getCurrentUserHasPermToPerformEdit()) { %><%= row.getLinkForActionMoveTop() %><%= row.getLinkForActionMoveUp() %><%= row.getLinkForActionMoveDown() %><%= row.getLinkForActionMoveBottom() %><% } %></td></tr>
