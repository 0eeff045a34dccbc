<%@ page extends="com.belbelio.cm.htmlgui.CMFatalErrorPageServlet" contentType="text/html; charset=UTF-8"
    import="com.belbelio.libs.htmlgui.View,com.belbelio.libs.util.StringUtils"
%><%
  // The fatal error recorded under the request parameter errorId: its message and the URL to
  // continue with (washParameters).
  View header = getSubView(VIEW_HEADER);
  if (header != null) {
    header.printHTML(out, request, response);
  }
%>
<p><%= StringUtils.encodeAsHtml(getLocalizedString(LCL_FATAL_ERROR_PAGE_INTRO)) %></p>
<p class="error"><%= StringUtils.encodeAsHtml((String) get("fatalErrorMessage")) %></p>
<p><a href="<%= StringUtils.encodeAsHtml((String) get("continuationURL")) %>"><%= StringUtils.encodeAsHtml(getLocalizedString(LCL_FATAL_ERROR_PAGE_CONTINUATION)) %></a></p>
<%
  View footer = getSubView(VIEW_FOOTER);
  if (footer != null) {
    footer.printHTML(out, request, response);
  }
%>
