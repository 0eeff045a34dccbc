<%@ page extends="com.belbelio.cm.htmlgui.CMJspView" contentType="text/html; charset=UTF-8"
    import="com.belbelio.cm.htmlgui.CMChannelSearchFormView,com.belbelio.libs.htmlgui.views.SearchFormView,com.belbelio.libs.util.StringUtils"
%><%
  // The search form of the channel list (CMChannelSearchFormView): the question, the search text,
  // how the text matches the channel names (infix or prefix) and the buttons.
  SearchFormView form = (SearchFormView) getView();
  Object question = form.getFromTopLevelView(SearchFormView.KEY_SEARCH_QUESTION);
%><p><%= question == null ? "" : StringUtils.encodeAsHtml(question.toString()) %>
<% form.getSubView(SearchFormView.KEY_SEARCH_TEXT).printHTML(out, request, response); %>
<% form.getSubView(CMChannelSearchFormView.KEY_MATCHING).printHTML(out, request, response); %>
<%= form.getSubmitButtons() %></p>
