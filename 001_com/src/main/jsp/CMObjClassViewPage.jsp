<%@ page extends="com.belbelio.cm.htmlgui.CMObjClassViewPageServlet" contentType="text/html; charset=UTF-8"
    import="java.util.Iterator,java.util.List,java.util.Map,com.belbelio.libs.htmlgui.View,com.belbelio.libs.util.StringUtils"
%><%
  // One object class (CMObjClassViewPageServlet): its fields (those of its type), the preset
  // attribute values, the callbacks, the buttons new, edit, delete if the user may edit, and the
  // button to the attribute groups.
  View header = getSubView(VIEW_HEADER);
  if (header != null) {
    header.printHTML(out, request, response);
  }
  String[][] fields = {
    {"name", "obj_class_name"},
    {"title", "obj_class_title"},
    {"objType", "obj_class_type"},
    {"isEnabled", "obj_class_is_enabled"},
    {"createPermission", "obj_class_create_permission"},
    {"attributes", "obj_class_attributes"},
    {"mandatoryAttributes", "obj_class_mandatory_attributes"},
    {"presetFromParentAttributes", "obj_class_preset_from_parent_attributes"},
    {"validContentTypes", "obj_class_valid_content_types"},
    {"bodyTemplateName", "obj_class_body_template_name"},
    {"validSubObjClasses", "obj_class_valid_sub_obj_classes"},
    {"canCreateNewsItems", LCL_OBJ_CLASS_CAN_CREATE_NEWS_ITEMS},
  };
  String[][] scripts = {
    {"validSubObjClassCheck", "obj_class_valid_sub_obj_class_check"},
    {"recordSetCallback", "obj_class_record_set_callback"},
    {"workflowModification", "obj_class_workflow_modification"},
    {"completionCheck", "obj_class_completion_check"},
  };
  String objType = (String) get("objType");
%>
<div class="error"><%= errorMessagesAsHTML() %></div>
<table>
<%
  for (int i = 0; i < fields.length; i++) {
    Object value = get(fields[i][0]);
    if (value != null) {
      String shown = fields[i][0].equals("objType") ? StringUtils.encodeAsHtml(getLocalizedString(objType))
          : fields[i][0].equals("createPermission") ? StringUtils.encodeAsHtml(getLocalizedString((String) value))
          : getDisplayValue(fields[i][0]);
%><tr><th><%= StringUtils.encodeAsHtml(getLocalizedString(fields[i][1])) %></th><td><%= shown %></td></tr>
<%
    }
  }
  List presetKeys = (List) get("presetAttributesKeys");
  Map preset = (Map) get("presetAttributes");
  if (presetKeys != null && preset != null) {
%><tr><th><%= StringUtils.encodeAsHtml(getLocalizedString("obj_class_preset_attributes")) %></th><td><%
    for (Iterator i = presetKeys.iterator(); i.hasNext();) {
      String key = (String) i.next();
%><%= StringUtils.encodeAsHtml(key) %>: <%= getDisplayValueForObject(preset.get(key)) %><br>
<%
    }
%></td></tr>
<%
  }
  for (int i = 0; i < scripts.length; i++) {
    String script = (String) get(scripts[i][0]);
    if (script != null && script.length() > 0) {
%><tr><th><%= StringUtils.encodeAsHtml(getLocalizedString(scripts[i][1])) %></th><td><%= getScript(StringUtils.encodeAsHtml(script)) %></td></tr>
<%
    }
  }
%></table>
<%= getActionForm() %>
<%
  View footer = getSubView(VIEW_FOOTER);
  if (footer != null) {
    footer.printHTML(out, request, response);
  }
%>
