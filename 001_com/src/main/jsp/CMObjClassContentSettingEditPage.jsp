<%@ page extends="com.belbelio.cm.htmlgui.CMObjClassContentSettingEditPageServlet" contentType="text/html; charset=UTF-8"
    import="com.belbelio.libs.htmlgui.View,com.belbelio.libs.util.StringUtils"
%><%
  // The content settings of an object class (CMObjClassContentSettingEditPageServlet, a sub page
  // of the main edit page): the allowed content types and the blob editors.
  View header = getSubView(VIEW_HEADER);
  if (header != null) {
    header.printHTML(out, request, response);
  }
%>
<div class="error"><%= errorMessagesAsHTML() %></div>
<form name="actionForm" method="post" action="<%= getUrlForSubmitAction() %>">
<%= getFormFieldForSubmitAction() %>
<table>
<tr><th><%= StringUtils.encodeAsHtml(getLocalizedString("obj_class_valid_content_types")) %></th><td><% getSubView("validContentTypes").printHTML(out, request, response); %></td></tr>
<tr><th><%= StringUtils.encodeAsHtml(getLocalizedString("obj_class_available_blob_editors")) %></th><td><% getSubView("availableBlobEditors").printHTML(out, request, response); %></td></tr>
</table>
<p><%= getSubmitButtons() %></p>
</form>
<%
  View footer = getSubView(VIEW_FOOTER);
  if (footer != null) {
    footer.printHTML(out, request, response);
  }
%>
