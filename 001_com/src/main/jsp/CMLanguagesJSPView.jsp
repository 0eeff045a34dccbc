<%@ page extends="com.belbelio.cm.htmlgui.CMJspView" contentType="text/html; charset=UTF-8"
    import="java.util.Iterator,com.belbelio.cm.htmlgui.CMLanguagesView,com.belbelio.libs.htmlgui.View,com.belbelio.libs.util.StringUtils"
%><%
  // One field per language (CMLanguagesView), for keys such as "title.de": the language and the
  // field.
  CMLanguagesView languages = (CMLanguagesView) getView();
%><table>
<%
  for (Iterator i = languages.getSubViewKeys().iterator(); i.hasNext();) {
    String key = (String) i.next();
    View field = languages.getSubView(key.replace('.', '_'));
    String language = key.substring(key.lastIndexOf('.') + 1);
%><tr><th><%= StringUtils.encodeAsHtml(getLocalizedString("language_" + language)) %></th><td><% field.printHTML(out, request, response); %></td></tr>
<%
  }
%></table>
