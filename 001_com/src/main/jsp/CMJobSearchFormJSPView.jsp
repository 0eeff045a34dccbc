<%@ page extends="com.belbelio.cm.htmlgui.CMJspView" contentType="text/html; charset=UTF-8"
    import="com.belbelio.cm.htmlgui.CMJobSearchFormView,com.belbelio.libs.htmlgui.views.SearchFormView,com.belbelio.libs.util.StringUtils"
%><%
  // The search form of the job list (CMJobSearchFormView): the question, the title text, which
  // jobs to search (all, queued, active, executable by the user), the category and the buttons.
  SearchFormView form = (SearchFormView) getView();
  Object question = form.getFromTopLevelView(SearchFormView.KEY_SEARCH_QUESTION);
%><p><%= question == null ? "" : StringUtils.encodeAsHtml(question.toString()) %>
<% form.getSubView(SearchFormView.KEY_SEARCH_TEXT).printHTML(out, request, response); %>
<% form.getSubView(CMJobSearchFormView.KEY_SEARCH_IN).printHTML(out, request, response); %>
<% form.getSubView(CMJobSearchFormView.KEY_WHERE_CATEGORY).printHTML(out, request, response); %>
<%= form.getSubmitButtons() %></p>
