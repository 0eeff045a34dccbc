<%@ page extends="com.belbelio.cm.htmlgui.CMJspView" contentType="text/html; charset=UTF-8"
    import="java.util.Iterator,com.belbelio.libs.htmlgui.View,com.belbelio.libs.htmlgui.views.ListView,com.belbelio.libs.util.StringUtils"
%><%
  // The attribute groups of an object class (CMObjClassAttributeGroupListView): count and paging,
  // one row each.
  ListView list = (ListView) getView();
  if (list.hasList()) {
    out.print(list.getViewHeader());
    if (list.getList().isEmpty()) {
%><p><%= StringUtils.encodeAsHtml(list.getLocalizedString(ListView.LCL_NO_RESULTS_FOUND)) %></p>
<%
    } else {
%><table>
<tr><th></th><th><%= StringUtils.encodeAsHtml(getLocalizedString("attribute_group_name")) %></th><th><%= StringUtils.encodeAsHtml(getLocalizedString("attribute_group_title")) %></th><th></th><th></th></tr>
<%
      for (Iterator i = list.getSubViews().iterator(); i.hasNext();) {
        ((View) i.next()).printHTML(out, request, response);
      }
%></table>
<%
    }
  }
%>
