<%@ page extends="com.belbelio.cm.htmlgui.CMAttributeEditFieldEditPageServlet" contentType="text/html; charset=UTF-8"
    import="java.util.Iterator,java.util.List,com.belbelio.libs.htmlgui.View,com.belbelio.libs.util.StringUtils"
%><%
  // The settings of an attribute's edit field (CMAttributeEditFieldEditPageServlet, a sub page of
  // the main edit page): one field per setting the chosen edit field type has.
  View header = getSubView(VIEW_HEADER);
  if (header != null) {
    header.printHTML(out, request, response);
  }
  List keys = getValidEditFieldKeys();
%>
<div class="error"><%= errorMessagesAsHTML() %></div>
<form name="actionForm" method="post" action="<%= getUrlForSubmitAction() %>">
<%= getFormFieldForSubmitAction() %>
<table>
<tr><th><%= StringUtils.encodeAsHtml(getLocalizedString("attribute_edit_field_type")) %></th><td><%= StringUtils.encodeAsHtml(getLocalizedString("html".equals(get(KEY_EDIT_FIELD_TYPE)) ? "html_editor" : String.valueOf(get(KEY_EDIT_FIELD_TYPE)))) %></td></tr>
<%
  if (keys != null) {
    for (Iterator i = keys.iterator(); i.hasNext();) {
      String key = (String) i.next();
      View field = getSubView(key);
      if (field != null) {
%><tr><th><%= StringUtils.encodeAsHtml(getLocalizedString("edit_field_" + key)) %></th><td><% field.printHTML(out, request, response); %></td></tr>
<%
      }
    }
  }
%></table>
<p><%= getSubmitButtons() %></p>
</form>
<%
  View footer = getSubView(VIEW_FOOTER);
  if (footer != null) {
    footer.printHTML(out, request, response);
  }
%>
