<%@ page extends="com.belbelio.cm.htmlgui.CMJspView" contentType="text/html; charset=UTF-8"
    import="java.util.Iterator,com.belbelio.cm.htmlgui.CMObjClassAttributeListView,com.belbelio.libs.htmlgui.View,com.belbelio.libs.util.StringUtils"
%><%
  // The attributes of an attribute group (CMObjClassAttributeListView), one row each.
  CMObjClassAttributeListView list = (CMObjClassAttributeListView) getView();
  out.print(list.getViewHeader());
  if (list.getList().isEmpty()) {
%><p><%= StringUtils.encodeAsHtml(getLocalizedString("attribute_group_no_attributes")) %></p>
<%
  } else {
%><table>
<tr><th></th><th><%= StringUtils.encodeAsHtml(getLocalizedString(CMObjClassAttributeListView.LCL_ATTRIBUTE_NAME)) %></th><th><%= StringUtils.encodeAsHtml(getLocalizedString(CMObjClassAttributeListView.LCL_ATTRIBUTE_TITLE)) %></th><th><%= StringUtils.encodeAsHtml(getLocalizedString(CMObjClassAttributeListView.LCL_ATTRIBUTE_TYPE)) %></th><th></th></tr>
<%
    for (Iterator i = list.getList().iterator(); i.hasNext();) {
      ((View) i.next()).printHTML(out, request, response);
    }
%></table>
<%
  }
%>
