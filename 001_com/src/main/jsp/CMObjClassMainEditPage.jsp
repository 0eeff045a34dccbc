<%@ page extends="com.belbelio.cm.htmlgui.CMObjClassMainEditPageServlet" contentType="text/html; charset=UTF-8"
    import="com.belbelio.libs.htmlgui.View,com.belbelio.libs.util.StringUtils"
%><%
  // Creating or editing an object class (CMObjClassMainEditPageServlet): the fields the page
  // registered (name and type can be set only when creating), the attributes with their picker,
  // the workflow preset with its picker, OK, cancel and the buttons to the sub pages (sub-object
  // limits only for publications).
  View header = getSubView(VIEW_HEADER);
  if (header != null) {
    header.printHTML(out, request, response);
  }
  String[][] fields = {
    {"name", "obj_class_name"},
    {makeViewName(getTitleKey()), "obj_class_title"},
    {"objType", "obj_class_type"},
    {"isEnabled", "obj_class_is_enabled"},
    {"createPermission", "obj_class_create_permission"},
    {"canCreateNewsItems", "obj_class_can_create_news_items"},
    {"attributes", "obj_class_attributes"},
    {makeAttributeBaseKey("workflowName"), "obj_class_workflow"},
  };
%>
<div class="error"><%= errorMessagesAsHTML() %></div>
<form name="actionForm" method="post" action="<%= getUrlForSubmitAction() %>">
<%= getFormFieldForSubmitAction() %>
<table>
<%
  for (int i = 0; i < fields.length; i++) {
    View field = getSubView(fields[i][0]);
    if (field != null) {
%><tr><th><a name="<%= fields[i][0] %>"></a><%= StringUtils.encodeAsHtml(getLocalizedString(fields[i][1])) %></th><td><% field.printHTML(out, request, response); %></td></tr>
<%
    }
  }
%></table>
<p><%= getSubmitButtons() %></p>
<p><%= getLanguageTitleSubmitButton() %>
<%= getAttributeSettingsEditButtonAsHTML() %>
<%= getContentSettingEditButtonAsHTML() %>
<% if (isPublication()) { %><%= getSubObjectLimitsEditButtonAsHTML() %><% } %>
<%= getCallbackEditButtonAsHTML() %></p>
</form>
<%
  View footer = getSubView(VIEW_FOOTER);
  if (footer != null) {
    footer.printHTML(out, request, response);
  }
%>
