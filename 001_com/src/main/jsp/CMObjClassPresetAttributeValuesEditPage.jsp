<%@ page extends="com.belbelio.cm.htmlgui.CMObjClassPresetAttributeValuesEditPageServlet" contentType="text/html; charset=UTF-8"
    import="java.util.Iterator,com.belbelio.cm.htmlgui.CMObjClassAttributeView,com.belbelio.libs.htmlgui.View"
%><%
  // The attribute settings of an object class (CMObjClassPresetAttributeValuesEditPageServlet, a
  // sub page of the main edit page): for each attribute of the class whether it is mandatory and
  // how it is preset.
  View header = getSubView(VIEW_HEADER);
  if (header != null) {
    header.printHTML(out, request, response);
  }
%>
<div class="error"><%= errorMessagesAsHTML() %></div>
<form name="actionForm" method="post" action="<%= getUrlForSubmitAction() %>">
<%= getFormFieldForSubmitAction() %>
<%
  for (Iterator i = getSubViews().iterator(); i.hasNext();) {
    View attribute = (View) i.next();
    if (attribute instanceof CMObjClassAttributeView) {
%><a name="<%= attribute.getName() %>"></a><% attribute.printHTML(out, request, response); %><hr>
<%
    }
  }
%>
<p><%= getSubmitButtons() %></p>
</form>
<%
  View footer = getSubView(VIEW_FOOTER);
  if (footer != null) {
    footer.printHTML(out, request, response);
  }
%>
