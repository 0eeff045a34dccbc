<%@ page extends="com.belbelio.cm.htmlgui.CMJspView" contentType="text/html; charset=UTF-8"
    import="java.util.Iterator,com.belbelio.cm.htmlgui.CMAttributeListView,com.belbelio.libs.htmlgui.View,com.belbelio.libs.htmlgui.views.ListView,com.belbelio.libs.util.StringUtils"
%><%
  // The hits of an attribute search (CMAttributeListView): count and paging, one row each.
  ListView list = (ListView) getView();
  if (list.hasList()) {
    out.print(list.getViewHeader());
    if (list.getList().isEmpty()) {
%><p><%= StringUtils.encodeAsHtml(list.getLocalizedString(ListView.LCL_NO_RESULTS_FOUND)) %></p>
<%
    } else {
%><table>
<tr><th></th><th><%= StringUtils.encodeAsHtml(getLocalizedString(CMAttributeListView.LCL_ATTRIBUTE_NAME)) %></th><th><%= StringUtils.encodeAsHtml(getLocalizedString(CMAttributeListView.LCL_ATTRIBUTE_TITLE)) %></th><th><%= StringUtils.encodeAsHtml(getLocalizedString(CMAttributeListView.LCL_ATTRIBUTE_TYPE)) %></th><th></th></tr>
<%
      for (Iterator i = list.getSubViews().iterator(); i.hasNext();) {
        ((View) i.next()).printHTML(out, request, response);
      }
%></table>
<%
    }
  }
%>
