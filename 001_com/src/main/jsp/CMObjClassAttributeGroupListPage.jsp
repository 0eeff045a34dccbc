<%@ page extends="com.belbelio.cm.htmlgui.CMObjClassAttributeGroupListPageServlet" contentType="text/html; charset=UTF-8"
    import="com.belbelio.libs.htmlgui.View"
%><%
  // The attribute groups of an object class (CMObjClassAttributeGroupListPageServlet), in their
  // order, with the links that move them; the button new (if the user may edit) and the button
  // back to the object class.
  View header = getSubView(VIEW_HEADER);
  if (header != null) {
    header.printHTML(out, request, response);
  }
%>
<div class="error"><%= errorMessagesAsHTML() %></div>
<% getSubView(VIEW_LIST).printHTML(out, request, response); %>
<%= getActionForm() %>
<%
  View footer = getSubView(VIEW_FOOTER);
  if (footer != null) {
    footer.printHTML(out, request, response);
  }
%>
