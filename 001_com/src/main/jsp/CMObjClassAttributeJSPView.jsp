<%@ page extends="com.belbelio.cm.htmlgui.CMJspView" contentType="text/html; charset=UTF-8"
    import="com.belbelio.cm.htmlgui.CMObjClassEditPageServlet,com.belbelio.libs.htmlgui.View,com.belbelio.libs.util.StringUtils"
%><%
  // The settings of one attribute of an object class (CMObjClassAttributeView): its title, whether
  // it is mandatory, the body template, how it is preset and the preset value (those the view has).
  View attribute = getView();
  String[][] parts = {
    {"title", null},
    {CMObjClassEditPageServlet.KEY_ATTRIBUTE_MANDATORY, CMObjClassEditPageServlet.KEY_ATTRIBUTE_OPTION_MANDATORY},
    {CMObjClassEditPageServlet.KEY_ATTRIBUTE_PRESET_OPTION, null},
    {CMObjClassEditPageServlet.KEY_ATTRIBUTE_PRESET, null},
    {"bodyTemplateName", "obj_class_body_template_name"},
  };
%><table>
<%
  for (int i = 0; i < parts.length; i++) {
    View part = attribute.getSubView(parts[i][0]);
    if (part != null) {
%><tr><td><%= parts[i][1] == null ? "" : StringUtils.encodeAsHtml(getLocalizedString(parts[i][1])) %></td><td><% part.printHTML(out, request, response); %></td></tr>
<%
    }
  }
%></table>
