<%@ page extends="com.belbelio.cm.htmlgui.CMInternalErrorPageServlet" contentType="text/html; charset=UTF-8"
    import="com.belbelio.libs.htmlgui.View"
%><%
  // The internal error recorded under the request parameter errorId: the occurrence id and a link
  // to start again (write). The session is reset afterwards (finishRendering).
  View header = getSubView(VIEW_HEADER);
  if (header != null) {
    header.printHTML(out, request, response);
  }
  write(out);
  View footer = getSubView(VIEW_FOOTER);
  if (footer != null) {
    footer.printHTML(out, request, response);
  }
  // Sent before the session is reset, which would drop the output still buffered.
  out.flush();
  finishRendering();
%>
