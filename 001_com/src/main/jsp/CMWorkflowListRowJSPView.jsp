<%@ page extends="com.belbelio.cm.htmlgui.CMJspView" contentType="text/html; charset=UTF-8"
    import="com.belbelio.cm.htmlgui.CMWorkflowListRowView"
%><%
  // One workflow of the list (CMWorkflowListRowView): icon and name linked to the view page (in
  // the picker: to its selection), the title, and the delete link where the page offers one.
  CMWorkflowListRowView row = (CMWorkflowListRowView) getView();
%><tr><td><%= row.getViewPageIconLink() %></td><td><%= row.getViewPageTextLink() %></td><td><%= row.getTitle() %></td><td><%= row.userHasDeletePermission() && row.wantsDeletePageLink() ? row.getDeletePageLink(row.getObjectId()) : "" %></td></tr>
