/*
 * Edits one named permission of a single content object as a list of groups. entered fetches the
 * object's current permissions into a modifiable copy, picks the title and subtitle from the
 * permission name and, when that permission has a group list, builds a MultiPeopleField filled
 * with it. accept copies the field's groups back into the copy, and store writes the copy through
 * the session's object manager. The instance fields carry state between these steps, so entered
 * must run before accept and store. For the live server read permission, influencesMirrors makes
 * the inherited panel show a mirror hint.
 */
package com.belbelio.cm.htmlgui.browse.object;

import com.belbelio.cm.htmlgui.browse.BrowseManager;
import com.belbelio.cm.htmlgui.browse.BrowseUtil;
import com.belbelio.cm.htmlgui.browse.GuiSubpage;
import com.belbelio.cm.htmlgui.browse.Html;
import com.belbelio.cm.htmlgui.browse.userman.MultiPeopleField;
import com.belbelio.libs.htmlgui.SessionData;
import com.belbelio.libs.htmlgui.SystemInfo;
import com.belbelio.libs.i18n.LocalizedMessage;
import com.belbelio.libs.i18n.LocalizedString;
import com.belbelio.libs.oif.OifException;
import com.belbelio.libs.oif.cm.CMGroupManager;
import com.belbelio.libs.oif.cm.CMModifiableObjectPermissions;
import com.belbelio.libs.oif.cm.CMObject;
import com.belbelio.libs.oif.cm.CMObjectManager;
import com.belbelio.libs.oif.cm.CMObjectPermissions;
import com.belbelio.libs.page.HtmlWriter;
import com.belbelio.libs.page.PageException;
import com.belbelio.libs.page.RequestContext;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class ObjectPermissionsEditPage extends EditPage {

    private static final LocalizedString OBJECT_PERMISSION_READ_TITLE =
        new LocalizedMessage("object_permission_read_title", "com.belbelio.cm.htmlgui.browse.localizer");
    private static final LocalizedString OBJECT_PERMISSION_WRITE_TITLE =
        new LocalizedMessage("object_permission_write_title", "com.belbelio.cm.htmlgui.browse.localizer");
    private static final LocalizedString OBJECT_PERMISSION_ROOT_TITLE =
        new LocalizedMessage("object_permission_root_title", "com.belbelio.cm.htmlgui.browse.localizer");
    private static final LocalizedString OBJECT_PERMISSION_CREATE_CHILDREN_TITLE =
        new LocalizedMessage("object_permission_create_children_title", "com.belbelio.cm.htmlgui.browse.localizer");
    private static final LocalizedString OBJECT_PERMISSION_LIVE_SERVER_READ_TITLE =
        new LocalizedMessage(
            "object_permission_live_server_read_title", "com.belbelio.cm.htmlgui.browse.localizer");
    private static final LocalizedString OBJECT_PERMISSION_READ_SUBTITLE =
        new LocalizedMessage("object_permission_read_subtitle", "com.belbelio.cm.htmlgui.browse.localizer");
    private static final LocalizedString OBJECT_PERMISSION_WRITE_SUBTITLE =
        new LocalizedMessage("object_permission_write_subtitle", "com.belbelio.cm.htmlgui.browse.localizer");
    private static final LocalizedString OBJECT_PERMISSION_ROOT_SUBTITLE =
        new LocalizedMessage("object_permission_root_subtitle", "com.belbelio.cm.htmlgui.browse.localizer");
    private static final LocalizedString OBJECT_PERMISSION_CREATE_CHILDREN_SUBTITLE =
        new LocalizedMessage("object_permission_create_children_subtitle", "com.belbelio.cm.htmlgui.browse.localizer");
    private static final LocalizedString OBJECT_PERMISSION_LIVE_SERVER_READ_SUBTITLE =
        new LocalizedMessage(
            "object_permission_live_server_read_subtitle", "com.belbelio.cm.htmlgui.browse.localizer");
    private static final LocalizedString LABEL_ADD_GROUP =
        new LocalizedMessage("add_group", "com.belbelio.cm.htmlgui.browse.localizer");

    /**
     * Group picker for the edited permission. It stays null until entered finds a group list for
     * the permission name, and accept does nothing while it is null.
     */
    private MultiPeopleField _field;
    /**
     * Working copy of the object's permissions: entered fills it, accept changes it and store
     * persists it.
     */
    private CMModifiableObjectPermissions _permissions;

    public ObjectPermissionsEditPage(String name) {
        super(name, false);
    }

    /**
     * @param dataO an ObjectPermissionsEditPage.InputData.
     */
    protected void entered(RequestContext context, GuiSubpage.BasicInputData dataO) throws IOException, PageException {
        // Runs first so that the inherited state read by getObject is set up for this input.
        super.entered(context, dataO);
        CMObject obj = getObject();
        try {
            // Wraps the freshly fetched permissions, passing MIRROR_PERMISSIONS as the second
            // argument for a mirror object and ALL_PERMISSIONS for any other object. An
            // OifException from the fetch becomes a PageException for the page framework.
            _permissions = new CMModifiableObjectPermissions(
                obj.getHandle().fetchPermissions(),
                obj.isMirror() ?
                        CMObjectPermissions.MIRROR_PERMISSIONS :
                        CMObjectPermissions.ALL_PERMISSIONS);
        } catch (OifException oe) { throw BrowseUtil.createPageException(context, oe); }
        // The cast holds only for InputData. The name picks both headings, and an unknown name
        // throws IllegalArgumentException here, before the field is built.
        String pName = ((InputData) dataO).getPermissionName();
        setTitle(computeTitle(pName));
        setSubtitle(computeSubtitle(pName));
        // Cleared so that a permission without a group list does not keep the field from an
        // earlier entry.
        _field = null;
        List pGroups = _permissions.getPermissionWithName(pName);
        // A null list means this permission has no groups to edit, so no field is added and
        // renderFields draws nothing.
        if (pGroups != null) {
            SystemInfo systemInfo = SystemInfo.getInstance();
            CMGroupManager userManager;
            // Live server read groups come from the live group manager, and every other permission
            // uses the user manager.
            if ("permissionLiveServerRead".equals(pName)) {
                userManager = systemInfo.getLiveGroupManager();
            } else {
                userManager = systemInfo.getUserManager();
            }
            _field = new MultiPeopleField(
                pName, LABEL_ADD_GROUP, userManager,
                dataO.getManager(), context.getPreferredLocales(), true, false, 0, 0);
            // Turned off because renderMainPart places the field directly in one table cell
            // instead of a field table.
            _field.setWantsTableCellRendering(false);
            try {
                // Fills the picker with the groups that currently hold the permission.
                _field.setExtendedFieldValue(pGroups);
            } catch (OifException oe) { throw BrowseUtil.createPageException(context, oe); }
            getForm().addOrReplace(_field);
        }
    }

    /**
     * @param data an ObjectPermissionsEditPage.InputData.
     * @return true only when editing the live server read permission.
     */
    protected boolean influencesMirrors(BasicInputData data) {
        // Only the live server read permission counts as reaching mirrors. For it,
        // ObjectNodeSubpage.renderPanel shows the has-mirrors hint when the single affected node
        // has mirrors.
        String permissionName = ((InputData) data).getPermissionName();
        return permissionName.equals("permissionLiveServerRead");
    }

    /**
     * Maps each of the five supported permission names to its subtitle message, and any other name
     * throws IllegalArgumentException.
     */
    private LocalizedString computeSubtitle(String pName) {
        if (pName.equals("permissionRead")) return OBJECT_PERMISSION_READ_SUBTITLE;
        if (pName.equals("permissionWrite")) return OBJECT_PERMISSION_WRITE_SUBTITLE;
        if (pName.equals("permissionRoot")) return OBJECT_PERMISSION_ROOT_SUBTITLE;
        if (pName.equals("permissionCreateChildren"))
            return OBJECT_PERMISSION_CREATE_CHILDREN_SUBTITLE;
        if (pName.equals("permissionLiveServerRead"))
            return OBJECT_PERMISSION_LIVE_SERVER_READ_SUBTITLE;
        throw new IllegalArgumentException("unknown permission name " + pName);
    }

    /**
     * Uses the same mapping as computeSubtitle, but for the title. For example, permissionWrite
     * yields OBJECT_PERMISSION_WRITE_TITLE.
     */
    private LocalizedString computeTitle(String pName) {
        if (pName.equals("permissionRead")) return OBJECT_PERMISSION_READ_TITLE;
        if (pName.equals("permissionWrite")) return OBJECT_PERMISSION_WRITE_TITLE;
        if (pName.equals("permissionRoot")) return OBJECT_PERMISSION_ROOT_TITLE;
        if (pName.equals("permissionCreateChildren")) return OBJECT_PERMISSION_CREATE_CHILDREN_TITLE;
        if (pName.equals("permissionLiveServerRead")) return OBJECT_PERMISSION_LIVE_SERVER_READ_TITLE;
        throw new IllegalArgumentException("unknown permission name " + pName);
    }

    /**
     * Persists the working copy that entered filled and accept updated, using the object manager
     * of the current session user.
     */
    protected void store(RequestContext context) throws OifException {
        CMObjectManager otm = SessionData.getInstance().getUserInfo().getObjectManager();
        otm.storeObjectPermissions(_permissions);
    }

    protected void accept(RequestContext context) {
        // There is nothing to copy back when entered has not run or when the permission had no
        // group list.
        if (_permissions == null || _field == null) return;

        // The field was created with the permission name, so its name selects the same permission
        // again. The ArrayList copy keeps the stored list separate from the field's own list.
        _permissions.setPermissionWithName(
            _field.getName(), new ArrayList<>(_field.getExtendedFieldValue()));
    }

    /**
     * Returns false because the single group field is rendered by renderMainPart without the usual
     * field table.
     */
    protected boolean useTableForFields() {
        return false;
    }

    /**
     * Writes one row with one cell of classes main, dialog and main-select that holds the fields.
     */
    protected void renderMainPart(RequestContext context, HtmlWriter writer) throws IOException {
        writer.write("<tr"); Html.renderParam(writer, "class", "main"); writer.write(">");
        writer.write("<td"); Html.renderParam(writer, "class", "main dialog main-select"); writer.write(">\n");
        renderFields(context, writer);
        writer.write("\n</td></tr>\n");
    }

    protected void renderFields(RequestContext context, HtmlWriter writer) throws IOException {
        if (_field != null)
            _field.render(context, writer);
    }

    /**
     * Contains one ObjectNode, the id of the CMObject, the name of the attribute to change
     * and the name of the permission to edit.
     */
    public static class InputData extends EditPage.Data {
        /**
         * Names the permission to edit. Both entered and influencesMirrors read it, and entered
         * accepts only the five names that computeTitle handles.
         */
        private final String _permissionName;

        public InputData(
            ObjectNode affectedNode,
            String objectId,
            String attrName,
            BrowseManager navigator,
            String permissionName) {
            super(affectedNode, objectId, attrName, null, navigator, null, true);
            _permissionName = permissionName;
        }

        public String getPermissionName() {
            return _permissionName;
        }

    }

}
