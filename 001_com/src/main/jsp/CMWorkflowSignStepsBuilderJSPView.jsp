<%@ page extends="com.belbelio.cm.htmlgui.CMJspView" contentType="text/html; charset=UTF-8"
    import="com.belbelio.cm.htmlgui.CMWorkflowSignStepsBuilderView,com.belbelio.libs.util.StringUtils"
%><%
  // The signature steps of a workflow (CMWorkflowSignStepsBuilderView): per step the signature
  // attribute and the signing group, each field with its picker, then the buttons that insert or
  // remove a step at the chosen position.
  CMWorkflowSignStepsBuilderView view = (CMWorkflowSignStepsBuilderView) getView();
%><%= view.getAnchorString() %>
<table>
<% if (view.getNumberOfSteps() > 0) { %><tr><th></th><th><%= StringUtils.encodeAsHtml(getLocalizedString("workflow_signature_attribute")) %></th><th><%= StringUtils.encodeAsHtml(getLocalizedString("workflow_signature_group")) %></th></tr>
<% } %><% for (int i = 0; i < view.getNumberOfSteps(); i++) { %><tr><td><%= i + 1 %>.</td><td><%= view.signStepAttributeAsHTML(i) %></td><td><%= view.signStepGroupAsHTML(i) %></td></tr>
<% } %></table>
<%= view.makeHtmlButtonForMoreSteps() %><%= view.makeHtmlButtonForFewerSteps() %>
