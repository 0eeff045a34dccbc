<%@ page extends="com.belbelio.cm.htmlgui.CMChannelViewPageServlet" contentType="text/html; charset=UTF-8"
    import="com.belbelio.cm.htmlgui.CMChannelListView,com.belbelio.libs.htmlgui.View,com.belbelio.libs.util.StringUtils"
%><%
  // One channel (CMChannelViewPageServlet): its name and title, and the buttons new, edit and
  // delete for users who may edit channels.
  View header = getSubView(VIEW_HEADER);
  if (header != null) {
    header.printHTML(out, request, response);
  }
%>
<div class="error"><%= errorMessagesAsHTML() %></div>
<p><%= getChannelIcon() %></p>
<table class="values">
<tr><th><%= StringUtils.encodeAsHtml(getLocalizedString(CMChannelListView.LCL_CHANNEL_NAME)) %></th><td><%= getDisplayValue("name") %></td></tr>
<tr><th><%= StringUtils.encodeAsHtml(getLocalizedString(CMChannelListView.LCL_CHANNEL_TITLE)) %></th><td><%= getDisplayValue("title") %></td></tr>
</table>
<%= getActionForm() %>
<%
  View footer = getSubView(VIEW_FOOTER);
  if (footer != null) {
    footer.printHTML(out, request, response);
  }
%>
