<%@ page extends="com.belbelio.cm.htmlgui.CMCustomCommandPageServlet" contentType="text/html; charset=UTF-8"
%><%
  // The output of a classic custom command (CMCustomCommandPageServlet), shown in the frame of
  // the command page: written as it comes, plain text inside a pre element.
  writeOut(response, out);
%>
