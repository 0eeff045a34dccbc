<%@ page extends="com.belbelio.cm.htmlgui.CMAttributeCallbackEditPageServlet" contentType="text/html; charset=UTF-8"
    import="com.belbelio.libs.htmlgui.View,com.belbelio.libs.util.StringUtils"
%><%
  // The callbacks of an attribute (CMAttributeCallbackEditPageServlet, a sub page of the main
  // edit page): the callback and the display value callback, those the attribute type has.
  View header = getSubView(VIEW_HEADER);
  if (header != null) {
    header.printHTML(out, request, response);
  }
  String[][] fields = {
    {"callback", "attribute_callback"},
    {"displayValueCallback", "attribute_display_value_callback"},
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
</form>
<%
  View footer = getSubView(VIEW_FOOTER);
  if (footer != null) {
    footer.printHTML(out, request, response);
  }
%>
