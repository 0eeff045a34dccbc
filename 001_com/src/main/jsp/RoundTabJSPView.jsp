<%@ page extends="com.belbelio.cm.htmlgui.CMJspView" contentType="text/html; charset=UTF-8"
    import="com.belbelio.libs.htmlgui.HTTPURL,com.belbelio.libs.htmlgui.TabView,com.belbelio.libs.util.StringUtils"
%><%
  // One tab of a tab row (TabView, printed by its TabListView): the icon and the label, linked to
  // the tab's page; the selected tab's label is bold.
  TabView tab = (TabView) getView();
  boolean selected = tab.isSelected();
  HTTPURL icon = selected ? tab.getSelectedIconURL() : tab.getUnselectedIconURL();
  String label = StringUtils.encodeAsHtml(getLocalizedString(tab.getLclKey()));
  String alt = selected ? tab.getSelectedAltAttribute() : tab.getAltAttribute();
%><span class="<%= selected ? "tabSelected" : "tab" %>"><a href="<%= tab.getTopLevelView().urlAsString(tab.getLinkURL()) %>"><% if (icon != null) { %><img src="<%= icon %>" border="0" alt="<%= alt == null ? "" : StringUtils.encodeAsHtml(alt) %>"> <% } %><%= selected ? "<b>" + label + "</b>" : label %></a></span>
