<%@ page extends="com.belbelio.cm.htmlgui.UMUserEditPageServlet" contentType="text/html; charset=UTF-8"
    import="java.util.HashMap,java.util.Iterator,java.util.Map,com.belbelio.libs.htmlgui.View,com.belbelio.libs.util.StringUtils"
%><%
  // Creating or editing a user (UMUserEditPageServlet): the fields the page registered, in the
  // order of its keys (the login can be set only when creating; owner and default group with a
  // picker; the groups, the global permissions and one field per external user attribute, which
  // is labelled with its name), OK and cancel.
  View header = getSubView(VIEW_HEADER);
  if (header != null) {
    header.printHTML(out, request, response);
  }
  Map labels = new HashMap();
  labels.put("login", "user_login");
  labels.put("displayTitle", "user_display_title");
  labels.put("realName", "user_real_name");
  labels.put("email", "user_email");
  labels.put("owner", "user_owner");
  labels.put("defaultGroup", "user_default_group");
  labels.put("userLocked", "user_locked");
  labels.put("groups", "user_groups");
  labels.put("globalPermissions", "user_global_permissions");
%>
<div class="error"><%= errorMessagesAsHTML() %></div>
<form name="actionForm" method="post" action="<%= getUrlForSubmitAction() %>">
<%= getFormFieldForSubmitAction() %>
<table>
<%
  for (Iterator i = getEditFieldKeys().iterator(); i.hasNext();) {
    String key = (String) i.next();
    View field = getSubView(key);
    if (field != null) {
      String label = labels.containsKey(key) ? getLocalizedString((String) labels.get(key)) : key;
%><tr><th><%= StringUtils.encodeAsHtml(label) %></th><td><% field.printHTML(out, request, response); %></td></tr>
<%
    }
  }
%></table>
<p><%= getSubmitButtons() %></p>
</form>
<%
  View footer = getSubView(VIEW_FOOTER);
  if (footer != null) {
    footer.printHTML(out, request, response);
  }
%>
