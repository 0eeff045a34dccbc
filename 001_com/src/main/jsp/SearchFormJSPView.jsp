<%@ page extends="com.belbelio.cm.htmlgui.CMJspView" contentType="text/html; charset=UTF-8"
    import="com.belbelio.libs.htmlgui.views.SearchFormView,com.belbelio.libs.util.StringUtils"
%><%
  // The search form of a list or select page (SearchFormView), inside the page's form: the
  // question of the page, the search text and the buttons (search, reset, new if permitted).
  SearchFormView form = (SearchFormView) getView();
  Object question = form.getFromTopLevelView(SearchFormView.KEY_SEARCH_QUESTION);
%><p><%= question == null ? "" : StringUtils.encodeAsHtml(question.toString()) %>
<% form.getSubView(SearchFormView.KEY_SEARCH_TEXT).printHTML(out, request, response); %>
<%= form.getSubmitButtons() %></p>
