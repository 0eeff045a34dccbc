<%@ page extends="com.belbelio.cm.htmlgui.CMJspView" contentType="text/html; charset=UTF-8"
    import="com.belbelio.cm.htmlgui.CMJobListView,com.belbelio.libs.htmlgui.View,com.belbelio.libs.htmlgui.views.ListView,java.util.Iterator,com.belbelio.libs.util.StringUtils"
%><%
  // The jobs found (CMJobListView): the count with the paging links, then one row per job with
  // its name, title, execution login, state, queue position and last start. Nothing before the
  // first search.
  ListView list = (ListView) getView();
  if (list.hasList()) {
    if (list.getFullList().isEmpty()) {
%><p><%= StringUtils.encodeAsHtml(getLocalizedString(ListView.LCL_NO_RESULTS_FOUND)) %></p>
<%
    } else {
      String[] headings = new String[] {CMJobListView.LCL_JOB_NAME, CMJobListView.LCL_JOB_TITLE,
          CMJobListView.LCL_JOB_EXEC_LOGIN, CMJobListView.LCL_JOB_STATE, CMJobListView.LCL_JOB_POS,
          CMJobListView.LCL_JOB_LAST_EXEC_START};
%><%= list.getViewHeader() %>
<table class="list">
<tr><th></th><% for (int h = 0; h < headings.length; h++) { %><th><%= StringUtils.encodeAsHtml(getLocalizedString(headings[h])) %></th><% } %><th></th></tr>
<%
      for (Iterator i = list.getSubViews().iterator(); i.hasNext();) {
        ((View) i.next()).printHTML(out, request, response);
      }
%></table>
<%
    }
  }
%>
