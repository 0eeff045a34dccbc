<%@ page extends="com.belbelio.cm.htmlgui.CMJspView" contentType="text/html; charset=UTF-8"
    import="com.belbelio.cm.htmlgui.CMWorkflowEditStepsBuilderView"
%><%
  // The edit steps of a workflow (CMWorkflowEditStepsBuilderView): one group field with its
  // picker per step, then the buttons that insert or remove a step at the chosen position.
  CMWorkflowEditStepsBuilderView view = (CMWorkflowEditStepsBuilderView) getView();
%><%= view.getAnchorString() %>
<table>
<% for (int i = 0; i < view.getNumberOfSteps(); i++) { %><tr><td><%= i + 1 %>.</td><td><%= view.editStepAsHTML(i) %></td></tr>
<% } %></table>
<%= view.makeHtmlButtonForMoreSteps() %><%= view.makeHtmlButtonForFewerSteps() %>
