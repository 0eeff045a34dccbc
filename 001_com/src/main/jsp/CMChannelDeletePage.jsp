<%@ page extends="com.belbelio.cm.htmlgui.CMChannelDeletePageServlet" contentType="text/html; charset=UTF-8"
    import="com.belbelio.cm.htmlgui.CMChannelListView,com.belbelio.libs.htmlgui.View,com.belbelio.libs.util.StringUtils"
%><%
  // Asks whether the channel shall be deleted (CMChannelDeletePageServlet): its name and title,
  // OK deletes it.
  View header = getSubView(VIEW_HEADER);
  if (header != null) {
    header.printHTML(out, request, response);
  }
%>
<div class="error"><%= errorMessagesAsHTML() %></div>
<p><%= StringUtils.encodeAsHtml(getLocalizedQuestion()) %></p>
<table class="values">
<tr><th><%= StringUtils.encodeAsHtml(getLocalizedString(CMChannelListView.LCL_CHANNEL_NAME)) %></th><td><%= getDisplayValue("name") %></td></tr>
<tr><th><%= StringUtils.encodeAsHtml(getLocalizedString(CMChannelListView.LCL_CHANNEL_TITLE)) %></th><td><%= getDisplayValue("title") %></td></tr>
</table>
<form name="actionForm" method="post" action="<%= getUrlForSubmitAction() %>">
<%= getFormFieldForSubmitAction() %>
<p><%= getSubmitButtons() %></p>
</form>
<%
  View footer = getSubView(VIEW_FOOTER);
  if (footer != null) {
    footer.printHTML(out, request, response);
  }
%>
