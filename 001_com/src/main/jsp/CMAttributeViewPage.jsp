<%@ page extends="com.belbelio.cm.htmlgui.CMAttributeViewPageServlet" contentType="text/html; charset=UTF-8"
    import="com.belbelio.libs.htmlgui.View,com.belbelio.libs.util.StringUtils"
%><%
  // One attribute (CMAttributeViewPageServlet): its fields, those the attribute type has (values,
  // edit field, wanted tags, callbacks), and the buttons new, edit, delete if the user may edit.
  View header = getSubView(VIEW_HEADER);
  if (header != null) {
    header.printHTML(out, request, response);
  }
  String type = (String) get("type");
%>
<div class="error"><%= errorMessagesAsHTML() %></div>
<table>
<tr><th><%= StringUtils.encodeAsHtml(getLocalizedString("attribute_name")) %></th><td><%= getDisplayValue("name") %></td></tr>
<tr><th><%= StringUtils.encodeAsHtml(getLocalizedString("attribute_type")) %></th><td><% if (type != null) { %><%= getAttributeTypeIcon(type) %> <%= StringUtils.encodeAsHtml(getLocalizedString("attribute_type_" + type)) %><% } %></td></tr>
<tr><th><%= StringUtils.encodeAsHtml(getLocalizedString("attribute_title")) %></th><td><%= getDisplayValue("title") %></td></tr>
<tr><th><%= StringUtils.encodeAsHtml(getLocalizedString("attribute_help_text")) %></th><td><%= getDisplayValue("localizedHelpText") %></td></tr>
<tr><th><%= StringUtils.encodeAsHtml(getLocalizedString("attribute_is_searchable_in_cm")) %></th><td><%= getDisplayValue("isSearchableInCM") %></td></tr>
<tr><th><%= StringUtils.encodeAsHtml(getLocalizedString("attribute_is_searchable_in_te")) %></th><td><%= getDisplayValue("isSearchableInTE") %></td></tr>
<% if (get("values") != null) { %>
<tr><th><%= StringUtils.encodeAsHtml(getLocalizedString("attribute_values")) %></th><td><%= getDisplayValue("values") %></td></tr>
<% } %>
<% if (get("editFieldSpec") != null) { %>
<tr><th><%= StringUtils.encodeAsHtml(getLocalizedString("attribute_edit_field_type")) %></th><td><%= StringUtils.encodeAsHtml(getEditFieldType()) %></td></tr>
<% } %>
<% if (get("wantedTags") != null) { %>
<tr><th><%= StringUtils.encodeAsHtml(getLocalizedString("attribute_wanted_tags")) %></th><td><%= getDisplayValue("wantedTags") %></td></tr>
<% } %>
<% if (get("callback") != null && ((String) get("callback")).length() > 0) { %>
<tr><th><%= StringUtils.encodeAsHtml(getLocalizedString("attribute_callback")) %></th><td><%= getScript(StringUtils.encodeAsHtml((String) get("callback"))) %></td></tr>
<% } %>
<% if (get("displayValueCallback") != null && ((String) get("displayValueCallback")).length() > 0) { %>
<tr><th><%= StringUtils.encodeAsHtml(getLocalizedString("attribute_display_value_callback")) %></th><td><%= getScript(StringUtils.encodeAsHtml((String) get("displayValueCallback"))) %></td></tr>
<% } %>
</table>
<%= getActionForm() %>
<%
  View footer = getSubView(VIEW_FOOTER);
  if (footer != null) {
    footer.printHTML(out, request, response);
  }
%>
