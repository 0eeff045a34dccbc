/*
 * Exposes one content record to the inspector's templates as a set of getters, each fetching the
 * content through the stored handle and wrapping a localized label, a raw value, display HTML and
 * edit markup into an attribute tool. Generic attributes go through get, which builds tools lazily
 * from the object class's attribute definition and caches them per name in a map that the
 * source-code getter shares. Edit markup is produced only when the tool was built with editing
 * allowed and the current user may edit both the object and the attribute. Labels and messages are
 * resolved against the locales taken from the request context at construction.
 */
package com.belbelio.cm.htmlgui.browse.inspector;

import com.belbelio.cm.htmlgui.CMObjectThumbnailPageServlet;
import com.belbelio.cm.htmlgui.browse.BrowseUtil;
import com.belbelio.cm.htmlgui.browse.Html;
import com.belbelio.cm.htmlgui.browse.browser.ViewConfig;
import com.belbelio.cm.htmlgui.browse.object.ObjectNode;
import com.belbelio.cm.htmlgui.browse.preview.Preview;
import com.belbelio.libs.htmlgui.SessionData;
import com.belbelio.libs.htmlgui.SystemInfo;
import com.belbelio.libs.i18n.LocalizedMessage;
import com.belbelio.libs.i18n.LocalizedString;
import com.belbelio.libs.oif.OifException;
import com.belbelio.libs.oif.cm.AttributeDoesNotExistException;
import com.belbelio.libs.oif.cm.CMAttribute;
import com.belbelio.libs.oif.cm.CMAttributeGroup;
import com.belbelio.libs.oif.cm.CMAttributeHandle;
import com.belbelio.libs.oif.cm.CMAttributeValue;
import com.belbelio.libs.oif.cm.CMContent;
import com.belbelio.libs.oif.cm.CMContentHandle;
import com.belbelio.libs.oif.cm.CMDetailedContent;
import com.belbelio.libs.oif.cm.CMHtmlSourceParameters;
import com.belbelio.libs.oif.cm.CMMicroObject;
import com.belbelio.libs.oif.cm.CMObjClass;
import com.belbelio.libs.oif.cm.CMObject;
import com.belbelio.libs.oif.cm.CMObjectHandle;
import com.belbelio.libs.oif.cm.CMObjectType;
import com.belbelio.libs.oif.cm.CMPasswordFieldSpec;
import com.belbelio.libs.oif.cm.CMUser;
import com.belbelio.libs.oif.cm.CMUserHandle;
import com.belbelio.libs.oif.cm.ContentDoesNotExistException;
import com.belbelio.libs.oif.cm.LinkDoesNotExistException;
import com.belbelio.libs.oif.cm.ObjClassDoesNotExistException;
import com.belbelio.libs.oif.cm.ObjectDoesNotExistException;
import com.belbelio.libs.page.HtmlWriter;
import com.belbelio.libs.page.RequestContext;
import com.belbelio.libs.page.Util;

import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Each getter calls logGetter first and then fetches fresh data from the handle, except get and
 * getSourceCode, which return a cached tool once one has been built for that key.
 */
public class ContentTool extends AbstractTool {
    /**
     * Shown instead of the source when the handle yields no HTML source; getSourceCode resolves it
     * against the preferred locales.
     */
    public static final LocalizedString MESSAGE_NO_DATA_AVAILABLE = new LocalizedMessage(
            "no_data_available",
            "com.belbelio.cm.htmlgui.browse.localizer");

    private final ValueInspector _inspector;
    private final RequestContext _context;
    /**
     * Preferred locales, read once in the constructor, so every label this instance produces uses
     * the same locale order even if the context's preferences later change.
     */
    private final List _locales;
    private final CMContentHandle _handle;
    /**
     * Maps attribute names, plus one fixed source-code key, to built tools; it lives as long as
     * this instance, so a cached tool keeps its values after the underlying content changes.
     */
    private final Map _attributeToolCache;
    /**
     * When false, getEditMarkup returns empty markup without any fetch; the flag is also handed on
     * to the group and sort-order tools.
     */
    private boolean _isEditingAllowed;

    ContentTool(ValueInspector inspector, RequestContext context, CMContentHandle handle, boolean isEditingAllowed) {
        // The tool name embeds the content id, e.g. content 42 gives "Content#42".
        super("Content#" + handle.getContentId());
        _inspector = inspector;
        _context = context;
        _locales = context.getPreferredLocales();
        _handle = handle;
        _attributeToolCache = new HashMap();
        _isEditingAllowed = isEditingAllowed;
    }

    public AttributeTool getContentType() throws OifException {
        logGetter("contentType");
        CMContent content = _handle.fetchContent();
        return new AttributeTool(
                new LocalizedMessage(
                        "content_type",
                        "com.belbelio.cm.htmlgui.browse.localizer")
                        .get(_locales),
                content.getType(),
                "enum",
                false,
                getEditMarkup("contentType", null));
    }

    /**
     * Chooses one of four message keys from whether the content is currently valid (see isValid)
     * and whether it has an end date. For example, validFrom yesterday and no validUntil gives the
     * valid case and "content_active_from"; an expired content with both dates gives
     * "content_inactive_since".
     */
    public AttributeTool getActivePeriod() throws OifException {
        logGetter("activePeriod");
        CMContent content = _handle.fetchContent();

        String messageKey;
        if (isValid(content)) {
            messageKey = content.getValidUntil() == null ? "content_active_from"
                    : "content_active_period";
        } else {
            messageKey = content.getValidUntil() == null ? "content_inactive_until"
                    : "content_inactive_since";
        }

        // Missing dates are passed as null arguments, so the message array always has two slots,
        // in the order from-date, until-date.
        LocalizedMessage message = new LocalizedMessage(messageKey, "com.belbelio.cm.htmlgui.browse.localizer", new Object[] {
                content.getValidFrom() == null ? null : new DisplayDate("com.belbelio.cm.htmlgui.browse.localizer", content.getValidFrom()),
                content.getValidUntil() == null ? null : new DisplayDate("com.belbelio.cm.htmlgui.browse.localizer", content.getValidUntil()),});

        // Label and raw value are null; only the formatted message is shown, with no edit markup.
        return new AttributeTool(null, null, message.get(_locales), "html", false, EditMarkup.EMPTY_MARKUP);
    }

    /**
     * Goes through the cached get path; createAttributeTool never attaches edit markup to
     * "lastChanged".
     */
    public AbstractAttributeTool getLastModified() throws OifException {
        return get("lastChanged");
    }

    /**
     * A content without an editor yields a null raw value and an empty display title rather than
     * an error.
     */
    public AttributeTool getEditor() throws OifException {
        logGetter("editor");
        CMContent content = _handle.fetchContent();
        CMUserHandle editorHandle = content.getEditorHandle();

        CMUser editor = null;
        String displayTitle = "";
        if (editorHandle != null) {
            editor = editorHandle.fetchUser();
            displayTitle = editor.getDisplayTitle();
        }
        return new AttributeTool(
                new LocalizedMessage(
                        "content_editor",
                        "com.belbelio.cm.htmlgui.browse.localizer")
                        .get(_locales),
                editor,
                displayTitle,
                "html",
                false,
                EditMarkup.EMPTY_MARKUP);
    }

    public AttributeTool getThumbnail() throws OifException {
        logGetter("thumbnail");
        CMContent content = _handle.fetchContent();
        String imgUri = "";
        // Stored thumbnails are served through the thumbnail servlet by content id; otherwise an
        // icon for the object's type is used.
        if (content.hasThumbnail()) {
            imgUri = CMObjectThumbnailPageServlet.getEncodedUrl(_context.getResponse(),
                    content.getId());
        } else {
            String iconName = ObjectNode.getIconName(content.getObjectHandle()
                    .fetchMiniObject().getType(), false);

            String bigIconName = BrowseUtil.getBigIconName(iconName);
            // The big variant of the type icon is used only when the current theme has an image
            // for it; otherwise the regular icon name stays.
            if (SessionData.getInstance().getTheme().getImageUri(bigIconName) != null) {
                iconName = bigIconName;
            }
            imgUri = BrowseUtil.getImageUri(iconName);
        }
        String alt = new LocalizedMessage("content_thumbnail",
                "com.belbelio.cm.htmlgui.browse.localizer").get(_locales);

        StringBuffer img = new StringBuffer();
        img.append("<img src='");
        img.append(imgUri);
        img.append("' alt='[" + alt + "]'>");
        // The display value is a ready-made img tag, and the alt text doubles as the tool's label.
        return new AttributeTool(alt, img.toString(), "href", false, EditMarkup.EMPTY_MARKUP);
    }

    public AttributeTool getPreview() throws OifException {
        logGetter("preview");

        CMContent content = _handle.fetchContent();
        CMObjectHandle objectHandle = content.getObjectHandle();
        CMObject object = objectHandle.fetchObject(false);
        String url = Preview.getPreviewUri(_context.getPage(), objectHandle).toString();
        String title = Html.encode(content.getDisplayTitle());
        String alt = new LocalizedMessage("content_preview",
                "com.belbelio.cm.htmlgui.browse.localizer").get(_locales);

        StringBuffer buffer = new StringBuffer();
        // Images are shown inline with the preview URL as their source; every other object type
        // gets a link that opens the preview in a new window.
        if (object.getType() == CMObjectType.IMAGE) {
            buffer.append("<img alt='");
            buffer.append(alt);
            buffer.append("' src='");
            buffer.append(url);
            buffer.append("' title='");
            buffer.append(title);
            buffer.append("'>");
        } else {
            buffer.append("<a class='edit' href='");
            buffer.append(url);
            buffer.append("' title='");
            buffer.append(title);
            buffer.append("' target='");
            buffer.append("_blank");
            buffer.append("'>");
            buffer.append(new LocalizedMessage("content_preview_open",
                    "com.belbelio.cm.htmlgui.browse.localizer").get(_locales));
            buffer.append("</a>");
        }
        return new AttributeTool(alt, buffer.toString(), "href", false, EditMarkup.EMPTY_MARKUP);
    }

    /**
     * Returns null when the object class has no group of that name; otherwise the group tool gets
     * this instance so its attributes can be read through get.
     */
    public AttributeGroupTool getAttributeGroup(String name) throws OifException {
        logGetter("attributeGroup " + name);

        CMDetailedContent content = _handle.fetchDetailedContent();
        CMObject obj = content.getObjectHandle().fetchObject(false);
        CMObjClass objClass = obj.getObjClassHandle().fetchObjClass();

        CMAttributeGroup group = objClass.getAttributeGroup(name);
        return group == null
                ? null
                : new AttributeGroupTool(_context, group, this, _handle, _inspector, _isEditingAllowed);
    }

    /**
     * Builds a new group tool for every group of the object class, in the order the class returns
     * them; these tools are not cached.
     */
    public List getAttributeGroups() throws OifException {
        logGetter("attributeGroups");

        CMDetailedContent content = _handle.fetchDetailedContent();
        CMObject obj = content.getObjectHandle().fetchObject(false);
        CMObjClass objClass = obj.getObjClassHandle().fetchObjClass();

        List groups = new LinkedList();
        for (Iterator i = objClass.getAttributeGroups().iterator(); i.hasNext();) {
            CMAttributeGroup group = (CMAttributeGroup) i.next();
            groups.add(new AttributeGroupTool(_context, group, this, _handle, _inspector, _isEditingAllowed));
        }

        return groups;
    }

    public AttributeTool getSourceCode() throws OifException {
        logGetter("sourceCode");

        // This key shares the map with attribute names used by get, so it must never equal a real
        // attribute name or get would return, or cast, the wrong tool.
        String key = "body_source_code!~&(]%!";
        AttributeTool result = (AttributeTool) _attributeToolCache.get(key);
        if (result == null) {
            CMContent content = _handle.fetchContent();
            String objId = content.getObjectHandle().getObjectId();

            HashMap linkArgs = new HashMap(1);
            linkArgs.put("object", objId);

            // The source renderer receives the browse button's href and the link-edit button's
            // href for this object, so links inside the rendered source can point back into the
            // inspector.
            CMHtmlSourceParameters params = new CMHtmlSourceParameters(
                    _inspector.getBrowseButton().getHrefUri(_context.getPage()),
                    _inspector.getLinkEditButton().getHrefUri(_context.getPage(), linkArgs));

            String source = _handle.fetchHtmlSource(params);
            // A null source is replaced by the no-data message, so both the raw and display values
            // are non-null strings.
            if(source == null){
                source = MESSAGE_NO_DATA_AVAILABLE.get(_locales);
            }

            StringBuffer preformattedSource = new StringBuffer();
            preformattedSource.append("<pre><span>");
            preformattedSource.append(source);
            preformattedSource.append("</span></pre>");

            // The raw value is the bare source while the display value is the same text wrapped in
            // pre and span; edit markup is taken for the "blob" attribute, the same one getBody
            // reads.
            result = new AttributeTool(
                    new LocalizedMessage("content_source",
                            "com.belbelio.cm.htmlgui.browse.localizer")
                            .get(_locales),
                    source,
                    preformattedSource.toString(),
                    "html",
                    false,
                    getEditMarkup("blob", null));
            _attributeToolCache.put(key, result);
        }
        return result;
    }

    public AttributeTool getBlobLength() throws OifException {
        logGetter("blobLength");
        CMContent content = _handle.fetchContent();

        return new AttributeTool(
                new LocalizedMessage(
                        "content_length",
                        "com.belbelio.cm.htmlgui.browse.localizer")
                        .get(_locales),
                content.getBlobLength(),
                false,
                EditMarkup.EMPTY_MARKUP);
    }

    public AttributeTool getWidth() throws OifException {
        logGetter("width");

        CMContent content = _handle.fetchContent();
        return new AttributeTool(
                new LocalizedMessage(
                        "content_imagewidth",
                        "com.belbelio.cm.htmlgui.browse.localizer")
                        .get(_locales),
                content.getImageWidth(),
                false,
                EditMarkup.EMPTY_MARKUP);
    }

    public AttributeTool getHeight() throws OifException {
        logGetter("height");

        CMContent content = _handle.fetchContent();
        return new AttributeTool(
                new LocalizedMessage(
                        "content_imageheight",
                        "com.belbelio.cm.htmlgui.browse.localizer")
                        .get(_locales),
                content.getImageHeight(),
                false,
                EditMarkup.EMPTY_MARKUP);
    }

    public AttributeTool getBodyTemplateName() throws OifException {
        logGetter("bodyTemplateName");

        CMContent content = _handle.fetchContent();
        return new AttributeTool(
                new LocalizedMessage(
                        "content_bodytemplatename",
                        "com.belbelio.cm.htmlgui.browse.localizer")
                        .get(_locales),
                content.getBodyTemplateName(),
                "string",
                false,
                EditMarkup.EMPTY_MARKUP);
    }

    public AttributeTool getMimeType() throws OifException {
        logGetter("mimeType");

        CMContent content = _handle.fetchContent();
        return new AttributeTool(
                new LocalizedMessage(
                        "content_mimetype",
                        "com.belbelio.cm.htmlgui.browse.localizer")
                        .get(_locales),
                content.getMimeType(),
                "string",
                false,
                EditMarkup.EMPTY_MARKUP);
    }

    public AttributeTool getIsComplete() throws OifException {
        logGetter("isComplete");

        CMContent content = _handle.fetchContent();
        // Boolean values also get the locales, presumably so AttributeTool can localize the yes/no
        // display; the same form is used in getIsCommitted.
        return new AttributeTool(
                new LocalizedMessage(
                        "content_is_complete",
                        "com.belbelio.cm.htmlgui.browse.localizer")
                        .get(_locales),
                content.isComplete(),
                false,
                EditMarkup.EMPTY_MARKUP,
                _locales);
    }

    public AttributeTool getIsCommitted() throws OifException {
        logGetter("isCommitted");

        CMContent content = _handle.fetchContent();
        return new AttributeTool(
                new LocalizedMessage(
                        "content_is_committed",
                        "com.belbelio.cm.htmlgui.browse.localizer")
                        .get(_locales),
                content.isCommitted(),
                false,
                EditMarkup.EMPTY_MARKUP,
                _locales);
    }

    public AttributeTool getReasonsForIncompleteState() throws OifException {
        logGetter("reasonsForIncompleteState");

        CMContent content = _handle.fetchContent();
        List reasons = content.getReasonsForIncompleteState();
        // An empty list shows a localized "no reasons" message; otherwise the joined reasons are
        // wrapped in an invalid-value span. The raw value is the list in both cases.
        String display = reasons.isEmpty()
                ? new LocalizedMessage("no_reasons_for_incomplete_state", "com.belbelio.cm.htmlgui.browse.localizer").get(_locales)
                : "<span class='invalid-value'>"
                + Util.computeListDisplayValue(reasons)
                + "</span>";
        return new AttributeTool(
                new LocalizedMessage(
                        "content_edited_reason",
                        "com.belbelio.cm.htmlgui.browse.localizer")
                        .get(_locales),
                reasons,
                display,
                "multienum",
                false,
                EditMarkup.EMPTY_MARKUP);
    }

    public AttributeTool getChannels() throws OifException {
        logGetter("channels");

        CMContent content = _handle.fetchContent();
        List channels = content.getChannels();
        return new AttributeTool(
                new LocalizedMessage(
                        "content_channels",
                        "com.belbelio.cm.htmlgui.browse.localizer")
                        .get(_locales),
                channels,
                Util.computeListDisplayValue(channels),
                "multienum",
                false,
                getEditMarkup("channels", null));
    }

    public LinkListTool getTextLinks() throws OifException {
        logGetter("textLinks");

        LocalizedString label = new LocalizedMessage(
                "content_text_links",
                "com.belbelio.cm.htmlgui.browse.localizer");
        CMDetailedContent content = _handle.fetchDetailedContent();

        List links = content.getTextLinks();
        // The link list is converted into the inspector's raw link form; the tool is marked not
        // mandatory, and its last argument is false, unlike the link lists built in
        // createAttributeTool.
        List rawValue = InspectorUtil.computeLinkListRawValue(links, _context, _inspector);
        return new LinkListTool(
                label.get(_locales),
                rawValue,
                false,
                getEditMarkup("textLinks", null),
                false);
    }

    public AttributeTool getState() throws OifException {
        logGetter("state");
        LocalizedMessage message = new LocalizedMessage("object_state",
                "com.belbelio.cm.htmlgui.browse.localizer");

        String key = null;
        String icon = null;

        CMContent content = _handle.fetchContent();
        CMMicroObject object = content.getObjectHandle().fetchMiniObject(true);
        ViewConfig viewConfig = _inspector.getViewManager().getViewConfig();
        // The view configuration, given whether the object is a template, decides between the
        // edited and released views. In the edited view the order of checks matters: an edited
        // content reads "ed" even if it is also committed.
        if (viewConfig.preferEdited(object.isTemplate())) {
            if (content.isEdited()) {
                key = "ed";
                icon = "ico_sted.png";
            } else if (content.isCommitted()) {
                key = "co";
                icon = "ico_stco.png";
            } else {
                key = "not_edited";
                icon = "ico_stre.png";
            }
        } else {
            if (content.isReleased()) {
                key = "re";
                icon = "ico_stre.png";
            } else {
                // No icon is set here, so only the text of "object_state_empty" is rendered.
                key = "empty";
            }
        }

        LocalizedMessage stateComment = null;
        // Exportability is only a supplementary note; if the object cannot be fetched, the note is
        // dropped and the state is still rendered.
        try {
            CMObject o = content.getObjectHandle().fetchObject(false);
            if (!o.isExportable()) {
                stateComment = new LocalizedMessage("object_state_comment_is_not_exportable",
                        "com.belbelio.cm.htmlgui.browse.localizer");
            }
        } catch (OifException e) {
            stateComment = null;
        }

        // The key chosen above forms the message name, e.g. "ed" gives "object_state_ed".
        LocalizedMessage state = new LocalizedMessage("object_state_" + key,
                "com.belbelio.cm.htmlgui.browse.localizer");
        String html;
        try {
            // Renders icon, state text and optional note into a string buffer through HtmlWriter;
            // flush is needed before reading the writer's content.
            Writer writer = new StringWriter();
            HtmlWriter out = new HtmlWriter(writer);
            if (icon != null) {
                Html.renderImage(out,
                        icon,
                        null,
                        null,
                        null,
                        null,
                        "middle",
                        _context.getPreferredLocales(),
                        null);
                out.write(" ");
            }
            out.write(state, _locales);
            if (stateComment != null) {
                out.write(" ");
                out.write(stateComment, _locales);
            }
            out.flush();
            html = writer.toString();
        } catch (IOException e) {
            // On a write failure the plain state text is used, without icon or exportability note.
            html = state.get(_locales);
        }

        return new AttributeTool(message.get(_locales), null, html, "html", false, EditMarkup.EMPTY_MARKUP);
    }

    public AbstractAttributeTool getBody() throws AttributeDoesNotExistException, OifException {
        return get("blob");
    }

    /**
     * Returns the cached tool for the name or builds and caches one; if building throws, nothing
     * is cached, so the next call retries.
     */
    public AbstractAttributeTool get(String attributeName)
            throws AttributeDoesNotExistException, OifException {
        logGetter(attributeName);
        AbstractAttributeTool result = (AbstractAttributeTool) _attributeToolCache.get(attributeName);
        if (result == null) {
            result = createAttributeTool(attributeName);
            _attributeToolCache.put(attributeName, result);
        }
        return result;
    }

    @SuppressWarnings("unchecked")
    private AbstractAttributeTool createAttributeTool(String attributeName)
            throws OifException, ContentDoesNotExistException, ObjectDoesNotExistException,
            LinkDoesNotExistException, ObjClassDoesNotExistException,
            AttributeDoesNotExistException {
        // Fetches detailed content, its object and its class; the attribute definition is resolved
        // against that class.
        CMDetailedContent content = _handle.fetchDetailedContent();
        CMObject object = content.getObjectHandle().fetchObject(false);
        CMObjClass objClass = object.getObjClassHandle().fetchObjClass();

        CMAttributeHandle attrHandle = SystemInfo.getInstance().getRtcManager()
                .getAttributeHandle(attributeName);
        CMAttribute attribute = attrHandle.fetchAttribute(objClass);
        String title = attribute.getDisplayTitle().get(_locales);
        CMAttributeValue attrValue = content.getAttributeValue(attributeName);
        Object rawValue = InspectorUtil.computeRawValue(_context, _inspector, attrValue);
        // Mandatory means the class lists this attribute handle among its mandatory attributes.
        boolean isMandatory = objClass.getMandatoryAttributes().contains(attrHandle);
        String tooltip = null;
        // Only date values get a tooltip, formatted with the browse date format, and it is passed
        // on to the edit markup.
        if (rawValue instanceof Date) {
            tooltip = BrowseUtil.getDateFormat().format(rawValue);
        }
        EditMarkup editMarker = ("lastChanged".equals(attributeName) ?
                EditMarkup.EMPTY_MARKUP :
                getEditMarkup(attributeName, tooltip));
        AbstractAttributeTool result;
        // Link-list attributes become link-list tools, with a null raw value turned into an empty
        // list so the tool never receives null.
        if (attribute.getType().equals("linklist")) {
            result = new LinkListTool(
                    title,
                    rawValue == null ? Collections.EMPTY_LIST : (List) rawValue,
                    isMandatory,
                    editMarker,
                    true);
        } else {
            String displayValue = InspectorUtil.computeDisplayValue(_context, _inspector, _locales,
                    object, content, attrValue);
            List specs = attribute.getEditFieldSpecs();
            // Masking applies only when there is a display value and the first edit field spec is
            // a password spec; the computed display value is then discarded.
            if (displayValue != null && specs != null && specs.size() > 0
                && specs.get(0) instanceof CMPasswordFieldSpec) {
                displayValue = getPasswordDisplayValue(attrValue);
            }
            result = new AttributeTool(
                    title,
                    rawValue,
                    displayValue,
                    attribute.getType(),
                    isMandatory,
                    editMarker);
        }
        return result;
    }

    /**
     * Produces one bullet entity per character of the attribute's display value, e.g. a
     * five-character value gives five bullets, so only the length is revealed.
     */
    private String getPasswordDisplayValue(CMAttributeValue attrValue) {
        StringBuffer pw = new StringBuffer();
        for (int i = 0; i < ((String) attrValue.getDisplayValue()).length(); i++) {
            pw.append("&bull;");
        }
        return pw.toString();
    }

    @SuppressWarnings("unchecked")
    public List getLinkLists() throws OifException {
        logGetter("linkLists");
        CMDetailedContent content = _handle.fetchDetailedContent();
        List attrs = new ArrayList();
        for (Iterator i = content.getLinkListAttributeNames().iterator(); i.hasNext();) {
            String name = (String) i.next();
            try {
                attrs.add(get(name));
            } catch (AttributeDoesNotExistException e) {
            }
        }
        return attrs;
    }

    /**
     * Wraps the handle's current sort order; this tool is created anew on each call and is not
     * cached.
     */
    public SortOrderTool getSortOrder() throws ContentDoesNotExistException,
            ObjectDoesNotExistException, OifException {
        logGetter("sortOrder");
        return new SortOrderTool(
                _handle.fetchSortOrder(),
                _context,
                _inspector,
                _handle,
                _isEditingAllowed);
    }

    /**
     * Returns empty markup at once when editing is not allowed for this tool, avoiding the fetches
     * below.
     */
    private EditMarkup getEditMarkup(String attributeName, String tooltipHtml)
            throws OifException {
        if (!_isEditingAllowed) {
            return EditMarkup.EMPTY_MARKUP;
        }
        CMContent content = _handle.fetchContent();
        CMObject object = content.getObjectHandle().fetchObject(false);
        CMObjClass objClass = object.getObjClassHandle().fetchObjClass();

        CMAttributeHandle attrHandle = SystemInfo.getInstance().getRtcManager()
                .getAttributeHandle(attributeName);
        CMAttribute attribute = attrHandle.fetchAttribute(objClass);
        // Both conditions must hold: the object must allow editing for the current user, and the
        // content must report this attribute as editable.
        boolean isEditable = object.isEditingAvailableForCurrentUser() && content
                .isAttributeEditable(attribute);
        // The inspector builds the markup from the object id, content id and attribute name; a
        // null tooltip leaves it without one.
        return _inspector.getEditMarkup(_context, isEditable, object.getId(), content.getId(),
                attributeName, null, tooltipHtml);
    }

    /**
     * Both bounds are strict and open-ended when null: a content whose validFrom equals the
     * current instant is not yet valid, and one with no dates at all is always valid.
     */
    private boolean isValid(CMContent content) {
        Date now = new Date();
        return (content.getValidFrom() == null || content.getValidFrom().before(now))
                && (content.getValidUntil() == null || content.getValidUntil().after(now));
    }
}
