<%@ page extends="com.belbelio.cm.htmlgui.CMJspView" contentType="text/html; charset=UTF-8"
    import="com.belbelio.libs.htmlgui.FooterView"
%><%
  // The end of a page (FooterView): the copyright message (HTML).
  FooterView footer = (FooterView) getView();
  String copyright = footer.getCopyrightMessage();
%>
<% if (copyright != null) { %>
<p><%= copyright %></p>
<% } %>
</body>
</html>
