<%@ page extends="com.belbelio.cm.htmlgui.CMAttributeMainEditPageServlet" contentType="text/html; charset=UTF-8"
    import="com.belbelio.libs.htmlgui.View,com.belbelio.libs.util.StringUtils"
%><%
  // Creating or editing an attribute (CMAttributeMainEditPageServlet): the fields the page
  // registered (name and type can be set only when creating; values, edit field and wanted tags
  // only for attribute types that have them), OK, cancel and the buttons to the sub pages.
  View header = getSubView(VIEW_HEADER);
  if (header != null) {
    header.printHTML(out, request, response);
  }
  String[][] fields = {
    {"name", "attribute_name"},
    {"type", "attribute_type"},
    {makeViewName(getTitleKey()), "attribute_title"},
    {"helpText", "attribute_help_text"},
    {makeViewName(getHelpTextKey()), "attribute_help_text_in_user_language"},
    {"isSearchableInCM", "attribute_is_searchable_in_cm"},
    {"isSearchableInTE", "attribute_is_searchable_in_te"},
    {"values", "attribute_values"},
    {"editFieldType", "attribute_edit_field_type"},
    {"wantedTags", "attribute_wanted_tags"},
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
%><tr><th><%= StringUtils.encodeAsHtml(getLocalizedString(fields[i][1])) %></th><td><% field.printHTML(out, request, response); %></td></tr>
<%
    }
  }
%></table>
<p><%= getSubmitButtons() %></p>
<p><%= getLanguageTitleSubmitButton() %>
<%= getLanguageDescriptionSubmitButton() %>
<% if (!getIsCreatePage() && (getGetKeys().contains("callback") || getGetKeys().contains("displayValueCallback"))) { %><%= getCallbackSubmitButton() %><% } %></p>
</form>
<%
  View footer = getSubView(VIEW_FOOTER);
  if (footer != null) {
    footer.printHTML(out, request, response);
  }
%>
