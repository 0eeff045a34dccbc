<%@ page extends="com.belbelio.cm.htmlgui.CMJspView" contentType="text/html; charset=UTF-8"
    import="java.util.Iterator,com.belbelio.cm.htmlgui.UMUserListView,com.belbelio.libs.htmlgui.View,com.belbelio.libs.htmlgui.views.ListView,com.belbelio.libs.util.StringUtils"
%><%
  // The hits of a user search (UMUserListView, on the user list and the user pickers): count and
  // paging, one row each.
  ListView list = (ListView) getView();
  if (list.hasList()) {
    out.print(list.getViewHeader());
    if (list.getList().isEmpty()) {
%><p><%= StringUtils.encodeAsHtml(getLocalizedString(ListView.LCL_NO_RESULTS_FOUND)) %></p>
<%
    } else {
%><table>
<tr><th></th><th><%= StringUtils.encodeAsHtml(getLocalizedString(UMUserListView.LCL_USER_LOGIN)) %></th><th><%= StringUtils.encodeAsHtml(getLocalizedString(UMUserListView.LCL_USER_REAL_NAME)) %></th><th><%= StringUtils.encodeAsHtml(getLocalizedString(UMUserListView.LCL_USER_EMAIL)) %></th><th><%= StringUtils.encodeAsHtml(getLocalizedString(UMUserListView.LCL_USER_GROUPS)) %></th><th></th></tr>
<%
      for (Iterator i = list.getSubViews().iterator(); i.hasNext();) {
        ((View) i.next()).printHTML(out, request, response);
      }
%></table>
<%
    }
  }
%>
