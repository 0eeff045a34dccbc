/*
 * Exposes one content-management object's attributes to the inspector as tool objects. Each public
 * getter logs its property name, fetches the object through the shared handle with fetchMiniObject
 * or fetchObject, and wraps one value with a localized label, display text and edit markup. Most
 * getters catch NoReadPermissionException and return a placeholder tool, null or false instead of
 * failing. Edit links come from getEditMarkup, which weighs root permission and mirror status
 * before asking the inspector. Link lists are built by computeSuperlinksRawValue from icon and
 * follow-link HTML rendered to strings. The only state is the inspector, request context, locales
 * and handle fixed at construction, so getters may be called in any order.
 */
package com.belbelio.cm.htmlgui.browse.inspector;

import com.belbelio.cm.htmlgui.browse.BrowseUtil;
import com.belbelio.cm.htmlgui.browse.Html;
import com.belbelio.cm.htmlgui.browse.browser.ViewConfig;
import com.belbelio.cm.htmlgui.browse.object.ObjectNode;
import com.belbelio.cm.htmlgui.browse.object.ReminderNode;
import com.belbelio.libs.i18n.ClippedString;
import com.belbelio.libs.i18n.LocalizedMessage;
import com.belbelio.libs.oif.OifException;
import com.belbelio.libs.oif.cm.CMAbstractSuperlink;
import com.belbelio.libs.oif.cm.CMContentHandle;
import com.belbelio.libs.oif.cm.CMGroupHandle;
import com.belbelio.libs.oif.cm.CMMicroObject;
import com.belbelio.libs.oif.cm.CMMiniObject;
import com.belbelio.libs.oif.cm.CMMirrorLink;
import com.belbelio.libs.oif.cm.CMObjClass;
import com.belbelio.libs.oif.cm.CMObject;
import com.belbelio.libs.oif.cm.CMObjectHandle;
import com.belbelio.libs.oif.cm.CMObjectType;
import com.belbelio.libs.oif.cm.CMReminder;
import com.belbelio.libs.oif.cm.CMSimpleGroup;
import com.belbelio.libs.oif.cm.CMSuperlink;
import com.belbelio.libs.oif.cm.CMWorkflowHandle;
import com.belbelio.libs.oif.cm.ContentDoesNotExistException;
import com.belbelio.libs.oif.cm.GroupDoesNotExistException;
import com.belbelio.libs.oif.cm.NoReadPermissionException;
import com.belbelio.libs.oif.cm.ObjClassDoesNotExistException;
import com.belbelio.libs.oif.cm.ObjectDoesNotExistException;
import com.belbelio.libs.page.HtmlWriter;
import com.belbelio.libs.page.RequestContext;
import com.belbelio.libs.page.Util;
import com.belbelio.libs.util.StringUtils;

import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Nothing fetched is kept between calls: every getter goes through _handle again, so two getters
 * used in one page each fetch the object themselves.
 */
public class ObjectTool extends AbstractTool {

    ObjectTool(
            ValueInspector inspector, RequestContext context, CMObjectHandle handle) {
        // The name handed to AbstractTool is "Object#" followed by the handle's object id, so id
        // 42 gives "Object#42".
        super("Object#" + handle.getObjectId());
        _inspector = inspector;
        _context = context;
        // Locales are read once here and used for almost every label; getState and the icon
        // helpers ask the context for preferred locales again.
        _locales = context.getPreferredLocales();
        _handle = handle;
    }

    /**
     * Raw and display value are both the id; it is never editable, so the markup is always empty.
     */
    public AttributeTool getId() throws OifException {
        logGetter("id");
        CMMicroObject obj = _handle.fetchMiniObject(true);
        return new AttributeTool(
                new LocalizedMessage("object_id", "com.belbelio.cm.htmlgui.browse.localizer").get(_locales),
                obj.getId(), "string", false, EditMarkup.EMPTY_MARKUP);
    }

    public AttributeTool getName() throws OifException {
        logGetter("name");
        CMMicroObject microObj = _handle.fetchMiniObject(true);
        String label = new LocalizedMessage("object_name", "com.belbelio.cm.htmlgui.browse.localizer").get(_locales);
        // Edit markup needs the full object, and that is fetched only when the mini object reports
        // read permission. An unreadable object still shows its name, just without an edit link,
        // instead of failing in fetchObject(false).
        EditMarkup edit = microObj.userHasReadPermission()
                ? getEditMarkup(_handle.fetchObject(false), "name", null, null)
                : EditMarkup.EMPTY_MARKUP;
        return new AttributeTool(label, microObj.getName(), "string", true, edit);
    }

    /**
     * Always read-only. getVisiblePath uses the same label key but reads a different path from the
     * full object.
     */
    public AttributeTool getPath() throws OifException {
        logGetter("path");
        CMMicroObject obj = _handle.fetchMiniObject(true);
        return new AttributeTool(
                new LocalizedMessage("object_path", "com.belbelio.cm.htmlgui.browse.localizer").get(_locales),
                obj.getPath(), "string", false, EditMarkup.EMPTY_MARKUP);
    }

    /**
     * The raw value is the DisplayDate and the display value its localized text. With no reminder
     * these are null and "" and the tooltip is null, yet edit markup is still built, because
     * getEditMarkup lets "reminder" be edited without root permission.
     */
    public AttributeTool getReminder() throws OifException {
        logGetter("reminder");
        LocalizedMessage label = new LocalizedMessage("object_reminder", "com.belbelio.cm.htmlgui.browse.localizer");
        try {
            CMObject object = _handle.fetchObject(false);
            CMReminder reminder = object.getReminder();
            DisplayDate from = reminder == null
                    ? null 
                    : new DisplayDate("com.belbelio.cm.htmlgui.browse.localizer", reminder.getFrom());
            String formattedFrom = from == null ? "" : from.get(_locales);
            String tooltip = getReminderDetailsHtml(reminder);
            EditMarkup edit = getEditMarkup(object, "reminder", null, tooltip);
            return new AttributeTool(label.get(_locales), from, formattedFrom, "date", false, edit);
        } catch (NoReadPermissionException e) {
            return AttributeTool.getNoReadPermAttributeTool(label, _locales);
        }
        catch (IOException e) {
            // The IOException comes from building the tooltip HTML in memory; it is rethrown
            // unchecked so the getter's signature keeps only OifException.
            throw new RuntimeException(e);
        }
    }

    /**
     * Builds the tooltip as the from date in BrowseUtil's format, " - ", the recipients as
     * ReminderNode formats them, then spacing and the comment. A null reminder gives a null
     * tooltip.
     */
    private String getReminderDetailsHtml(CMReminder reminder) throws IOException {
        String tooltip = null;
        if (reminder != null) {
            StringWriter s = new StringWriter();
            HtmlWriter out = new HtmlWriter(s);
            out.write(BrowseUtil.getDateFormat().format(reminder.getFrom()));
            out.write(" - ");
            out.write(ReminderNode.formatRecipients(reminder.getRecipients(), _locales));
    
            String comment = reminder.getComment();
            // A comment of only spaces adds nothing. A comment "  call back " is trimmed to "call
            // back" and HTML-encoded before it is written.
            if (comment != null && comment.trim().length() > 0) {
                Html.renderSmallVerticalSpacing(out);
                out.writeEncoded(comment.trim());
            } 
    
            tooltip = s.toString();
        }
        return tooltip;
    }

    public AttributeTool getType() throws OifException {
        logGetter("type");
        CMMicroObject obj = _handle.fetchMiniObject(true);
        // The raw value is the type's name and the display value its title in the preferred
        // locales.
        return new AttributeTool(
                new LocalizedMessage("object_type", "com.belbelio.cm.htmlgui.browse.localizer").get(_locales),
                obj.getType().getName(), obj.getType().getTitle().get(_locales), "string", false,
                EditMarkup.EMPTY_MARKUP);
    }

    public AttributeTool getVisiblePath() throws OifException {
        logGetter("visiblePath");
        LocalizedMessage message = new LocalizedMessage("object_path", "com.belbelio.cm.htmlgui.browse.localizer");
        try {
            // The visible path needs the full object, so unlike getPath this can fail for lack of
            // read permission and then yields the placeholder tool.
            CMObject obj = _handle.fetchObject(false);
            return new AttributeTool(message.get(_locales),
                    obj.getVisiblePath(), "string", false, EditMarkup.EMPTY_MARKUP);
        } catch (NoReadPermissionException e) {
            return AttributeTool.getNoReadPermAttributeTool(message, _locales);
        }
    }

    public AttributeTool getObjClass() throws OifException {
        logGetter("objClass");
        LocalizedMessage message =
            new LocalizedMessage("object_class", "com.belbelio.cm.htmlgui.browse.localizer");
        try {
            CMObject obj = _handle.fetchObject(false);
            // Edit markup is built before the class is looked up, so it does not depend on whether
            // the class record exists.
            EditMarkup edit = getEditMarkup(obj, "objClass", null, null);
            String title;
            try {
                CMObjClass objClass = obj.getObjClassHandle().fetchObjClass();
                title = objClass.getDisplayTitle().get(_locales);
            } catch (ObjClassDoesNotExistException e) {
                // If the class no longer exists, the display title falls back to the class name,
                // so the attribute still shows; the raw value is the same name in both cases.
                title = obj.getObjClassHandle().getName();
            }
            return new AttributeTool(message.get(_locales),
                    obj.getObjClassHandle().getName(), title, "string", true, edit);
        } catch (NoReadPermissionException e) {
            return AttributeTool.getNoReadPermAttributeTool(message, _locales);
        }
    }

    public AttributeTool getIsExportSuppressed() throws OifException {
        logGetter("isExportSuppressed");
        LocalizedMessage message = new LocalizedMessage(
                "object_suppressexport", "com.belbelio.cm.htmlgui.browse.localizer");
        try {
            CMObject obj = _handle.fetchObject(false);
            // The edit name is "suppressexport", which differs from the getter's property name.
            EditMarkup edit = getEditMarkup(obj, "suppressexport", null, null);
            return new AttributeTool(message.get(_locales),
                    obj.isExportSuppressed(), true, edit, _locales);
        } catch (NoReadPermissionException e) {
            return AttributeTool.getNoReadPermAttributeTool(message, _locales);
        }
    }

    public AttributeTool getIsExportable() throws OifException {
        logGetter("isExportable");
        LocalizedMessage message = new LocalizedMessage(
                "object_isExportable", "com.belbelio.cm.htmlgui.browse.localizer");
        try {
            CMObject obj = _handle.fetchObject(false);
            // Never editable, whatever the permissions.
            return new AttributeTool(message.get(_locales),
                    obj.isExportable(), false, EditMarkup.EMPTY_MARKUP, _locales);
        } catch (NoReadPermissionException e) {
            return AttributeTool.getNoReadPermAttributeTool(message, _locales);
        }
    }

    public AttributeTool getState() {
        logGetter("state");
        LocalizedMessage message = new LocalizedMessage("object_state", "com.belbelio.cm.htmlgui.browse.localizer");
        // This getter does no fetch of its own. A null key from ObjectNode.getStateKey is treated
        // as missing read permission and yields the placeholder tool.
        String key = ObjectNode.getStateKey(_handle);
        if (key != null) {
            String iconName = ObjectNode.getStateIconName(_handle);
            LocalizedMessage state = new LocalizedMessage(
                    "object_state_" + ("no".equals(key) ? "empty" : key), "com.belbelio.cm.htmlgui.browse.localizer");
            String html;
            try {
                Writer writer = new StringWriter();
                HtmlWriter out = new HtmlWriter(writer);
                // When ObjectNode names a state icon, it is rendered with middle alignment and
                // followed by a space, ahead of the state text.
                if (iconName != null) {
                    Html.renderImage(out, iconName,
                        null, null, null, null, "middle", _context.getPreferredLocales(), null);
                    out.write(" ");
                }
                out.write(state, _locales);
                // Flushing first makes sure any output still held by the HtmlWriter reaches the
                // StringWriter before it is read.
                out.flush();
                html = writer.toString();
            } catch (IOException e) {
                // If rendering fails, the display falls back to the plain localized state text
                // without an icon.
                html = state.get(_locales);
            }
            
            // The raw value is null; the rendered HTML is the display value, typed "html".
            return new AttributeTool(
                    message.get(_locales), null, html, "html", false, EditMarkup.EMPTY_MARKUP);
        } else {
            return AttributeTool.getNoReadPermAttributeTool(message, _locales);
        }
    }

    public AttributeTool getIsNotReadable() {
        logGetter("isNotReadable");
        String m = new LocalizedMessage("object_objectIsNotReadable", "com.belbelio.cm.htmlgui.browse.localizer")
                .get(_locales);
        // There is no label, only the localized message as the value.
        return new AttributeTool(null, m, "string", false, EditMarkup.EMPTY_MARKUP);
    }

    public AttributeTool getIsEdited() throws OifException {
        logGetter("isEdited");
        LocalizedMessage message = new LocalizedMessage("object_isedited", "com.belbelio.cm.htmlgui.browse.localizer");
        try {
            // This fetch sits inside the NoReadPermissionException catch, so an unreadable object
            // becomes the placeholder tool. The same holds in getIsReleased.
            CMMiniObject obj = _handle.fetchMiniObject();
            return new AttributeTool(message.get(_locales),
                    obj.isEditedOrCommitted(), false, EditMarkup.EMPTY_MARKUP, _locales);
        } catch (NoReadPermissionException e) {
            return AttributeTool.getNoReadPermAttributeTool(message, _locales);
        }
    }

    public AttributeTool getIsReleased() throws OifException {
        logGetter("isReleased");
        LocalizedMessage message = new LocalizedMessage("object_isreleased", "com.belbelio.cm.htmlgui.browse.localizer");
        try {
            CMMiniObject obj = _handle.fetchMiniObject();
            return new AttributeTool(message.get(_locales), obj.isReleased(), false, EditMarkup.EMPTY_MARKUP, _locales);
        } catch (NoReadPermissionException e) {
            return AttributeTool.getNoReadPermAttributeTool(message, _locales);
        }
    }

    public ContentTool getEditedContent() throws OifException {
        logGetter("editedContent");
        try {
            CMMiniObject obj = _handle.fetchMiniObject();
            // Returns null when there is no edited or committed content. ContentTool receives
            // !isMirror, so the flag is false for any mirror.
            return obj.isEditedOrCommitted()
                    ? new ContentTool(_inspector,
                    _context, obj.getEditedContentHandle(), !obj.isMirror()) : null;
        }
        catch (NoReadPermissionException e) {
            return null;
        }
    }

    public ContentTool getReleasedContent() throws OifException {
        logGetter("releasedContent");
        try {
            CMMiniObject obj = _handle.fetchMiniObject();
            // Returns null unless a released version exists; otherwise it mirrors getEditedContent
            // with the released handle.
            return obj.isReleased() ?
                    new ContentTool(_inspector,
                    _context, obj.getReleasedContentHandle(), !obj.isMirror()) : null;
        }
        catch (NoReadPermissionException e) {
            return null;
        }
    }

    public ContentTool getContent() throws OifException {
        logGetter("content");
        try {
            CMMiniObject obj = _handle.fetchMiniObject();
            ViewConfig viewConfig = _inspector.getViewManager().getViewConfig();
            // The content to show is chosen from the inspector's current view config. A null
            // handle means this view has no content for the object, and the getter returns null.
            CMContentHandle handle = ObjectNode.getContentHandle(obj, viewConfig);
            return handle == null ? null :
                new ContentTool(_inspector, _context, handle, !obj.isMirror());
        }
        catch (NoReadPermissionException e) {
            return null;
        }
    }

    public AttributeTool getWorkflow() throws OifException {
        logGetter("workflow");
        LocalizedMessage message = new LocalizedMessage("object_workflow", "com.belbelio.cm.htmlgui.browse.localizer");
        try {
            CMObject obj = _handle.fetchObject(false);
            CMWorkflowHandle wfHandle = obj.getWorkflowHandle();
            String name = wfHandle == null ? null : wfHandle.getName();
            // Without a workflow, the raw name is null and the display is "", and fetchWorkflow is
            // called only when a handle exists.
            String displayTitle = wfHandle == null
                    ? "" : wfHandle.fetchWorkflow().getDisplayTitle().get(_locales);
            EditMarkup edit = getEditMarkup(obj, "workflow", null, null);
            return new AttributeTool(message.get(_locales),
                    name, displayTitle, "string", false, edit);
        } catch (NoReadPermissionException e) {
            return AttributeTool.getNoReadPermAttributeTool(message, _locales);
        }
    }

    public AttributeTool getVersion()
            throws ObjectDoesNotExistException, ContentDoesNotExistException, OifException
    {
        logGetter("version");
        LocalizedMessage message =
                new LocalizedMessage("object_version", "com.belbelio.cm.htmlgui.browse.localizer");
        try {
            CMObject obj = _handle.fetchObject(false);
            // Raw version value, never editable.
            return new AttributeTool(message.get(_locales),
                    obj.getVersion(), false, EditMarkup.EMPTY_MARKUP);
        }
        catch (NoReadPermissionException e) {
            return AttributeTool.getNoReadPermAttributeTool(message, _locales);
        }
    }

    public AbstractAttributeTool getMirrorSuperlinks() throws OifException {
        logGetter("mirrorSuperlinks");
        LocalizedMessage message =
                new LocalizedMessage("object_mirror_super_links", "com.belbelio.cm.htmlgui.browse.localizer");

        try {
            List<CMAbstractSuperlink> links =
                    collectUniqueMirrorSuperlinks();

            List rawValue = computeSuperlinksRawValue(links);
            return new LinkListTool(
                    message.get(_locales), rawValue, false, EditMarkup.EMPTY_MARKUP, false);
        }
        catch (NoReadPermissionException e) {
            return AttributeTool.getNoReadPermAttributeTool(message, _locales);
        }
    }

    // Superlinks of all mirror sources, one per source object.
    private List<CMAbstractSuperlink> collectUniqueMirrorSuperlinks()
            throws ObjectDoesNotExistException, OifException
    {
        // Keyed by the identifier of each superlink's source object. A later superlink from the
        // same source replaces the earlier one, and HashMap values come in no defined order, so
        // the list order may vary between calls.
        Map<Object, CMAbstractSuperlink> mirrorSuperLinks =
                new HashMap<Object, CMAbstractSuperlink>();
        for (Object mirrorLinkEntry : _handle.fetchMirrorLinks()) {
            // Each entry from fetchMirrorLinks is cast, so an entry of another type would throw
            // ClassCastException here.
            CMMirrorLink mirrorLink = (CMMirrorLink) mirrorLinkEntry;
            List<CMSuperlink> superlinks = mirrorLink.getSourceObjectHandle().fetchSuperlinks();
            for (CMSuperlink superlink : superlinks) {
                mirrorSuperLinks.put(
                        superlink.getSourceObjectHandle().getIdentifier(),
                        superlink);
            }
        }
        return new ArrayList(mirrorSuperLinks.values());
    }

    public AbstractAttributeTool getSuperlinks() throws OifException {
        logGetter("superlinks");
        LocalizedMessage message =
                new LocalizedMessage("object_super_links", "com.belbelio.cm.htmlgui.browse.localizer");
        try {
            // These are the superlinks pointing directly at this object, shown as a non-editable
            // link list.
            List<CMAbstractSuperlink> links = _handle.fetchSuperlinks();
            List rawValue = computeSuperlinksRawValue(links);
            return new LinkListTool(
                    message.get(_locales), rawValue, false, EditMarkup.EMPTY_MARKUP, false);
        }
        catch (NoReadPermissionException e) {
            return AttributeTool.getNoReadPermAttributeTool(message, _locales);
        }
    }

    /**
     * Each link becomes a LinkTool with the source type's icon, the HTML-encoded source path, no
     * label, follow-link markup that browses to the source, the source handle and this object's
     * handle. getMirrors also passes its mirror-link list here, so entries must be
     * CMAbstractSuperlink instances or the loop's cast fails.
     */
    private List computeSuperlinksRawValue(final List<CMAbstractSuperlink> links) {
        List rawValues = new ArrayList(links.size());
        for (CMAbstractSuperlink link : links) {
            rawValues.add(new LinkTool(_inspector,
                    _context,
                    getIconMarkup(link.getSourceObjectType()),
                    StringUtils.encodeAsHtml(link.getSourcePath()),
                    null,
                    getFollowLinkMarkup(link.getSourceObjectHandle().getObjectId()),
                    true,
                    link.getSourceObjectHandle(),
                    _handle));
        }
        return rawValues;
    }

    private String getIconMarkup(CMObjectType objType) {
        try {
            StringWriter sout = new StringWriter();
            HtmlWriter hout = new HtmlWriter(sout);
            // The icon is the one ObjectNode names for the type, rendered with middle alignment
            // into a string.
            Html.renderImage(hout, ObjectNode.getIconName(objType, false),
                    null, "middle", _context.getPreferredLocales());
            hout.close();
            return sout.toString();
        }
        catch (IOException e) {
            throw new RuntimeException("Cannot happen with string operations", e);
        }
    }

    private String getFollowLinkMarkup(String objectId) {
        try {
            StringWriter sout = new StringWriter();
            HtmlWriter hout = new HtmlWriter(sout);
            // The URL is the browse button's href for the current page with the single parameter
            // object=objectId. The image map rendered below links to it. Superlink rows and
            // getOriginal use this.
            String url = _inspector.getBrowseButton().getHrefUri(
                    _context.getPage(), Collections.singletonMap("object", objectId));
            sout = new StringWriter();
            hout = new HtmlWriter(sout);
            InspectorUtil.renderImageMap(_context, hout, url, false);
            hout.close();
            return sout.toString();
        }
        catch (IOException e) {
            throw new RuntimeException("Cannot happen with string operations", e);
        }
    }

    /**
     * Builds the same icon and follow-link markup as the two helpers above, but for this object
     * itself, adding its localized label and passing null as the source handle.
     */
    public LinkTool getLink() throws OifException {
        logGetter("link");
        CMMicroObject obj = _handle.fetchMiniObject(true);
        try {
            StringWriter sout = new StringWriter();
            HtmlWriter hout = new HtmlWriter(sout);
            // The icon follows the object's own type, through the same ObjectNode lookup that
            // getIconMarkup uses.
            Html.renderImage(hout, ObjectNode.getIconName(obj.getType(), false),
                    null, "middle", _context.getPreferredLocales());
            hout.close();
            String iconMarkup = sout.toString();
            String url = _inspector.getBrowseButton().getHrefUri(_context.getPage(),
                    Collections.singletonMap("object", _handle.getObjectId()));
            sout = new StringWriter();
            hout = new HtmlWriter(sout);
            InspectorUtil.renderImageMap(_context, hout, url, false);
            hout.close();
            String followLinkMarkup = sout.toString();
            return new LinkTool(_inspector, _context, iconMarkup,
                    StringUtils.encodeAsHtml(obj.getPath()), obj.getLabel().get(_locales),
                    followLinkMarkup, true, null, _handle);
        }
        catch (IOException e) {
            throw new RuntimeException("Cannot happen with string operations", e);
        }
    }

    /**
     * If the object can't be read, hasPerm becomes false instead of the placeholder tool, so these
     * four flag getters still return a boolean attribute. None of them is editable.
     */
    public AttributeTool getHasPermissionRead() throws OifException {
        logGetter("hasPermissionRead");
        boolean hasPerm;
        try {
            CMObject obj = _handle.fetchObject(false);
            hasPerm = obj.isGrantedPermissionRead();
        }
        catch (NoReadPermissionException e) {
            hasPerm = false;
        }
        return new AttributeTool(
                new LocalizedMessage("permissionRead",
                        "com.belbelio.cm.htmlgui.browse.localizer").get(_locales),
                hasPerm, false, EditMarkup.EMPTY_MARKUP, _locales);
    }

    /**
     * Same pattern as getHasPermissionRead, reading the write grant.
     */
    public AttributeTool getHasPermissionWrite() throws OifException {
        logGetter("hasPermissionWrite");
        boolean hasPerm;
        try {
            CMObject obj = _handle.fetchObject(false);
            hasPerm = obj.isGrantedPermissionWrite();
        }
        catch (NoReadPermissionException e) {
            hasPerm = false;
        }
        return new AttributeTool(
                new LocalizedMessage("permissionWrite",
                        "com.belbelio.cm.htmlgui.browse.localizer").get(_locales),
                hasPerm, false, EditMarkup.EMPTY_MARKUP, _locales);
    }

    /**
     * Same pattern, reading the root grant. Root permission also decides editability in
     * getEditMarkup.
     */
    public AttributeTool getHasPermissionRoot() throws OifException {
        logGetter("hasPermissionRoot");
        boolean hasPerm;
        try {
            CMObject obj = _handle.fetchObject(false);
            hasPerm = obj.isGrantedPermissionRoot();
        }
        catch (NoReadPermissionException e) {
            hasPerm = false;
        }
        return new AttributeTool(
                new LocalizedMessage("permissionRoot",
                        "com.belbelio.cm.htmlgui.browse.localizer").get(_locales),
                hasPerm, false, EditMarkup.EMPTY_MARKUP, _locales);
    }

    /**
     * Same pattern, reading the create-children grant.
     */
    public AttributeTool getHasPermissionCreateChildren() throws OifException {
        logGetter("hasPermissionCreateChildren");
        boolean hasPerm;
        try {
            CMObject obj = _handle.fetchObject(false);
            hasPerm = obj.isGrantedPermissionCreateChildren();
        }
        catch (NoReadPermissionException e) {
            hasPerm = false;
        }
        return new AttributeTool(
                new LocalizedMessage("permissionCreateChildren",
                        "com.belbelio.cm.htmlgui.browse.localizer").get(_locales),
                hasPerm, false, EditMarkup.EMPTY_MARKUP, _locales);
    }

    public AttributeTool getPermissionRead() throws OifException {
        logGetter("permissionRead");
        LocalizedMessage message =
                new LocalizedMessage("permissionRead", "com.belbelio.cm.htmlgui.browse.localizer");
        try {
            // Both the permission lists and the full object are fetched inside the catch, so
            // failing read permission on either yields the placeholder tool. The other four list
            // getters follow the same pattern.
            List<CMGroupHandle> groupHandles = _handle.fetchPermissions().getPermissionRead();
            return computePermissionAttributeTool(message, groupHandles,
                    _handle.fetchObject(false), "permissionRead");
        }
        catch (NoReadPermissionException e) {
            return AttributeTool.getNoReadPermAttributeTool(message, _locales);
        }
    }

    public AttributeTool getPermissionWrite() throws OifException {
        logGetter("permissionWrite");
        LocalizedMessage message =
                new LocalizedMessage("permissionWrite", "com.belbelio.cm.htmlgui.browse.localizer");
        try {
            List<CMGroupHandle> groupHandles = _handle.fetchPermissions().getPermissionWrite();
            return computePermissionAttributeTool(message, groupHandles,
                    _handle.fetchObject(false), "permissionWrite");
        }
        catch (NoReadPermissionException e) {
            return AttributeTool.getNoReadPermAttributeTool(message, _locales);
        }
    }

    public AttributeTool getPermissionRoot() throws OifException {
        logGetter("permissionRoot");
        LocalizedMessage message =
                new LocalizedMessage("permissionRoot", "com.belbelio.cm.htmlgui.browse.localizer");
        try {
            List<CMGroupHandle> groupHandles = _handle.fetchPermissions().getPermissionRoot();
            return computePermissionAttributeTool(message, groupHandles,
                    _handle.fetchObject(false), "permissionRoot");
        }
        catch (NoReadPermissionException e) {
            return AttributeTool.getNoReadPermAttributeTool(message, _locales);
        }
    }

    public AttributeTool getPermissionCreateChildren() throws OifException {
        logGetter("permissionCreateChildren");
        LocalizedMessage message =
                new LocalizedMessage(
                        "permissionCreateChildren", "com.belbelio.cm.htmlgui.browse.localizer");
        try {
            List<CMGroupHandle> groupHandles =
                    _handle.fetchPermissions().getPermissionCreateChildren();
            return computePermissionAttributeTool(message, groupHandles,
                    _handle.fetchObject(false), "permissionCreateChildren");
        }
        catch (NoReadPermissionException e) {
            return AttributeTool.getNoReadPermAttributeTool(message, _locales);
        }
    }

    public AttributeTool getPermissionLiveServerRead() throws OifException {
        logGetter("permissionLiveServerRead");
        LocalizedMessage message =
                new LocalizedMessage(
                        "permissionLiveServerRead", "com.belbelio.cm.htmlgui.browse.localizer");
        try {
            List<CMGroupHandle> groupHandles =
                    _handle.fetchPermissions().getPermissionLiveServerRead();
            return computePermissionAttributeTool(message, groupHandles,
                    _handle.fetchObject(false), "permissionLiveServerRead");
        }
        catch (NoReadPermissionException e) {
            return AttributeTool.getNoReadPermAttributeTool(message, _locales);
        }
    }

    private AttributeTool computePermissionAttributeTool(
            LocalizedMessage message,
            List<CMGroupHandle> groupHandles,
            CMObject object,
            String permissionName) throws GroupDoesNotExistException, OifException
    {
        // Names need no fetch. computeGroupTitles fetches every group, so a single missing group
        // raises GroupDoesNotExistException out of the getter instead of being skipped.
        List names = computeGroupNames(groupHandles);
        List titles = computeGroupTitles(groupHandles);
        Map additionalParams = new HashMap();
        // The "permission" parameter tells the inspector which of the five lists an edit applies
        // to, under the shared edit name "permissions".
        additionalParams.put("permission", permissionName);
        // A plain mirror takes every list from its original. An explicit mirror does so for all
        // lists but root. An explicit mirror with "permissionRoot" gives false, so getEditMarkup
        // decides; with "permissionRead" it gives true and empty markup. A non-mirror always
        // reaches getEditMarkup.
        boolean isPermissionFromOriginal = object.isMirror()
                && (!object.isExplicitMirror() || !permissionName.equals("permissionRoot"));
        EditMarkup edit;
        if (isPermissionFromOriginal) {
            edit = EditMarkup.EMPTY_MARKUP;
        }
        else {
            edit = getEditMarkup(object, "permissions", additionalParams, null);
        }
        // The raw value is the list of group names. The display joins the group titles using
        // Util.computeListDisplayValue, and the type is "multienum".
        String displayValue = Util.computeListDisplayValue(titles);
        return new AttributeTool(
                message.get(_locales),
                names, displayValue, "multienum", false, edit);
    }

    private List computeGroupNames(final List<CMGroupHandle> groupHandles) {
        List names = new ArrayList();
        for (CMGroupHandle groupHandle : groupHandles) {
            names.add(groupHandle.getName());
        }
        return names;
    }

    private List computeGroupTitles(
            final List<CMGroupHandle> groupHandles)
            throws GroupDoesNotExistException, OifException
    {
        List titles = new ArrayList();
        for (CMGroupHandle groupHandle : groupHandles) {
            // Each handle is fetched to reach its display title, in the same order as
            // computeGroupNames, so names and titles line up by index.
            CMSimpleGroup group = groupHandle.fetchGroup();
            titles.add(group.getDisplayTitle());
        }
        return titles;
    }

    public AttributeTool getIsMirror() throws OifException {
        logGetter("isMirror");
        String label = new LocalizedMessage("object_ismirror", "com.belbelio.cm.htmlgui.browse.localizer")
                .get(_locales);
        // A mirror gets raw Boolean.TRUE with its own localized display text. A non-mirror goes
        // through the boolean constructor that takes locales. getIsExplicitMirror and
        // getHasMirrors follow the same shape.
        if (_handle.fetchMiniObject(true).isMirror()) {
            String displayValue =
                    new LocalizedMessage("object_ismirror_display_value", "com.belbelio.cm.htmlgui.browse.localizer")
                            .get(_locales);
            return new AttributeTool(
                    label,
                    Boolean.TRUE, displayValue, "boolean", false, EditMarkup.EMPTY_MARKUP);
        } else {
            return new AttributeTool(label, false, false, EditMarkup.EMPTY_MARKUP, _locales);
        }
    }

    public AttributeTool getIsExplicitMirror() throws OifException {
        logGetter("isExplicitMirror");
        String label =
                new LocalizedMessage("object_isexplicitmirror", "com.belbelio.cm.htmlgui.browse.localizer")
                        .get(_locales);
        if (_handle.fetchMiniObject(true).isExplicitMirror()) {
            String displayValue =
                    new LocalizedMessage(
                            "object_isexplicitmirror_display_value", "com.belbelio.cm.htmlgui.browse.localizer")
                            .get(_locales);
            return new AttributeTool(
                    label,
                    Boolean.TRUE, displayValue, "boolean", false, EditMarkup.EMPTY_MARKUP);
        } else {
            return new AttributeTool(label, false, false, EditMarkup.EMPTY_MARKUP, _locales);
        }
    }

    public AttributeTool getHasMirrors() throws OifException {
        logGetter("hasMirrors");
        String label =
                new LocalizedMessage("object_hasmirrors", "com.belbelio.cm.htmlgui.browse.localizer")
                        .get(_locales);
        boolean hasMirrors = false;
        try {
            // If the object can't be read, it counts as having no mirrors, and the false branch
            // below is taken.
            hasMirrors = _handle.fetchMiniObject().hasMirrors();
        }
        catch (NoReadPermissionException e) {
            // leave hasMirrors = false
        }
        if (hasMirrors) {
            String displayValue =
                    new LocalizedMessage("object_hasmirrors_display_value", "com.belbelio.cm.htmlgui.browse.localizer")
                            .get(_locales);
            return new AttributeTool(
                    label,
                    Boolean.TRUE, displayValue, "boolean", false, EditMarkup.EMPTY_MARKUP);
        } else {
            return new AttributeTool(label, false, false, EditMarkup.EMPTY_MARKUP, _locales);
        }
    }

    public AttributeTool getOriginal() throws OifException {
        logGetter("original");
        LocalizedMessage message =
                new LocalizedMessage("object_original", "com.belbelio.cm.htmlgui.browse.localizer");
        try {
            // Returns null, meaning no attribute, when the object has no original, and also when
            // this object or the original can't be read.
            CMObjectHandle originalHandle = _handle.fetchMiniObject().getOriginalObjectHandle();
            if (originalHandle == null) {
                return null;
            }
            CMMiniObject obj = originalHandle.fetchMiniObject();
            StringBuffer display = new StringBuffer();
            // The display is the path shortened by ClippedString with 42, a space, then
            // follow-link markup that browses to the original. The raw value stays the full path.
            display.append(new ClippedString(obj.getPath(), 42).get(_locales));
            display.append(' ');
            display.append(getFollowLinkMarkup(obj.getId()));
            return new AttributeTool(message.get(_locales),
                    obj.getPath(), display.toString(), "string", false, EditMarkup.EMPTY_MARKUP);
        }
        catch (NoReadPermissionException e) {
            return null;
        }
    }

    public AbstractAttributeTool getMirrors() throws OifException {
        logGetter("mirrors");
        LocalizedMessage message =
                new LocalizedMessage("object_mirrors", "com.belbelio.cm.htmlgui.browse.localizer");
        try {
            // The object's own mirror links are shown as a link list, rendered row by row exactly
            // like superlinks.
            List mirrorLinks = _handle.fetchMirrorLinks();
            List rawValue = computeSuperlinksRawValue(mirrorLinks);
            return new LinkListTool(
                    message.get(_locales), rawValue, false, EditMarkup.EMPTY_MARKUP, false);
        }
        catch (NoReadPermissionException e) {
            return AttributeTool.getNoReadPermAttributeTool(message, _locales);
        }
    }

    // Explicit mirrors allow editing only name, permissions and reminder; other mirrors allow nothing.
    private EditMarkup getEditMarkup(
            CMObject object, String name, Map params, String tooltipHtml)
        throws OifException
    {
        // Root permission allows editing; "reminder" is also allowed without it. An explicit
        // mirror then narrows this to name, permissions and reminder, and a plain mirror to
        // nothing. So a non-root plain object allows "reminder" but not "objClass". A root
        // explicit mirror allows "permissions" but not "workflow". The checks compare with ==,
        // which matches because every caller passes a string literal; a name built at run time
        // would never match.
        boolean isEditable = object.isGrantedPermissionRoot() || name == "reminder";
        if (isEditable) {
            if (object.isExplicitMirror()) {
                isEditable = name == "name" || name == "permissions" || name == "reminder";
            }
            else if (object.isMirror()) {
                isEditable = false;
            }
        }
        // The inspector builds the actual markup from the edit flag, the object id, the edit name,
        // optional parameters and tooltip HTML.
        return _inspector.getEditMarkup(
                _context, isEditable, object.getId(), null, name, params, tooltipHtml);
    }

    private final ValueInspector _inspector;
    private final RequestContext _context;
    /**
     * These are the context's preferred locales, captured once in the constructor.
     */
    private final List _locales;
    private final CMObjectHandle _handle;

    /**
     * Holds the same text as the edit name computePermissionAttributeTool passes. As a
     * compile-time constant it would also pass getEditMarkup's == check.
     */
    static final String PERMISSIONS = "permissions";

}
