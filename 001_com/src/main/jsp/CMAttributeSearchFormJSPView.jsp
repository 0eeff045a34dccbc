<%@ page extends="com.belbelio.cm.htmlgui.CMJspView" contentType="text/html; charset=UTF-8"
    import="com.belbelio.cm.htmlgui.CMAttributeSearchFormView,com.belbelio.libs.htmlgui.views.SearchFormView,com.belbelio.libs.util.StringUtils"
%><%
  // The search form of the attribute list (CMAttributeSearchFormView): the name and the type.
  SearchFormView form = (SearchFormView) getView();
  Object question = form.getFromTopLevelView(SearchFormView.KEY_SEARCH_QUESTION);
%><table>
<tr><td><%= question == null ? "" : StringUtils.encodeAsHtml(question.toString()) %></td>
<td><% form.getSubView(SearchFormView.KEY_SEARCH_TEXT).printHTML(out, request, response); %></td></tr>
<tr><td><%= StringUtils.encodeAsHtml(getLocalizedString(CMAttributeSearchFormView.KEY_TYPE_QUESTION)) %></td>
<td><% form.getSubView("type").printHTML(out, request, response); %></td></tr>
</table>
<p><%= form.getSubmitButtons() %></p>
