<%@ page extends="com.belbelio.cm.htmlgui.CMJspView" contentType="text/html; charset=UTF-8"
    import="com.belbelio.cm.htmlgui.CMChannelListView,com.belbelio.libs.htmlgui.View,com.belbelio.libs.htmlgui.views.ListView,java.util.Iterator,com.belbelio.libs.util.StringUtils"
%><%
  // The channels found (CMChannelListView): the count with the paging links, then one row per
  // channel. Nothing before the first search.
  ListView list = (ListView) getView();
  if (list.hasList()) {
    if (list.getFullList().isEmpty()) {
%><p><%= StringUtils.encodeAsHtml(getLocalizedString(ListView.LCL_NO_RESULTS_FOUND)) %></p>
<%
    } else {
%><%= list.getViewHeader() %>
<table class="list">
<tr><th></th><th><%= StringUtils.encodeAsHtml(getLocalizedString(CMChannelListView.LCL_CHANNEL_NAME)) %></th><th><%= StringUtils.encodeAsHtml(getLocalizedString(CMChannelListView.LCL_CHANNEL_TITLE)) %></th><th></th></tr>
<%
      for (Iterator i = list.getSubViews().iterator(); i.hasNext();) {
        ((View) i.next()).printHTML(out, request, response);
      }
%></table>
<%
    }
  }
%>
