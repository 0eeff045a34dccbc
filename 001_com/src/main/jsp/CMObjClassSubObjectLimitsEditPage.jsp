<%@ page extends="com.belbelio.cm.htmlgui.CMObjClassSubObjectLimitsEditPageServlet" contentType="text/html; charset=UTF-8"
    import="com.belbelio.libs.htmlgui.View,com.belbelio.libs.util.StringUtils"
%><%
  // The sub-object limits of a publication class (CMObjClassSubObjectLimitsEditPageServlet, a sub
  // page of the main edit page): the classes allowed below it, with their picker, and the check.
  View header = getSubView(VIEW_HEADER);
  if (header != null) {
    header.printHTML(out, request, response);
  }
%>
<div class="error"><%= errorMessagesAsHTML() %></div>
<form name="actionForm" method="post" action="<%= getUrlForSubmitAction() %>">
<%= getFormFieldForSubmitAction() %>
<table>
<tr><th><%= StringUtils.encodeAsHtml(getLocalizedString("obj_class_valid_sub_obj_classes")) %></th><td><% getSubView("validSubObjClasses").printHTML(out, request, response); %></td></tr>
<tr><th><%= StringUtils.encodeAsHtml(getLocalizedString("obj_class_valid_sub_obj_class_check")) %></th><td><% getSubView("validSubObjClassCheck").printHTML(out, request, response); %></td></tr>
</table>
<p><%= getSubmitButtons() %></p>
</form>
<%
  View footer = getSubView(VIEW_FOOTER);
  if (footer != null) {
    footer.printHTML(out, request, response);
  }
%>
