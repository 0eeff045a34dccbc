<%@ page extends="com.belbelio.cm.htmlgui.CMChannelMainEditPageServlet" contentType="text/html; charset=UTF-8"
    import="com.belbelio.cm.htmlgui.CMChannelListView,com.belbelio.libs.htmlgui.View,com.belbelio.libs.util.StringUtils"
%><%
  // Creates or edits a channel (CMChannelMainEditPageServlet): the name (read-only when editing)
  // and the title in the user's language; the titles in the other languages are edited on a sub
  // page.
  View header = getSubView(VIEW_HEADER);
  if (header != null) {
    header.printHTML(out, request, response);
  }
%>
<div class="error"><%= errorMessagesAsHTML() %></div>
<form name="actionForm" method="post" action="<%= getUrlForSubmitAction() %>">
<%= getFormFieldForSubmitAction() %>
<table class="form">
<tr><th><%= StringUtils.encodeAsHtml(getLocalizedString(CMChannelListView.LCL_CHANNEL_NAME)) %></th><td><% getSubView("name").printHTML(out, request, response); %></td></tr>
<tr><th><%= StringUtils.encodeAsHtml(getLocalizedString(CMChannelListView.LCL_CHANNEL_TITLE)) %></th><td><% getSubView(makeViewName(getTitleKey())).printHTML(out, request, response); %>
<%= getLanguageTitleSubmitButton() %></td></tr>
</table>
<p><%= getSubmitButtons() %></p>
</form>
<%
  View footer = getSubView(VIEW_FOOTER);
  if (footer != null) {
    footer.printHTML(out, request, response);
  }
%>
