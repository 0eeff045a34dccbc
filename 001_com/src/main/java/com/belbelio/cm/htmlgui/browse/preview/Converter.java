/*
 * Rewrites an HTML page while the parser streams it to the writer. Ordinary markup goes to
 * DumperCallback unchanged, and the window-open script is written once, after the first head or
 * body start tag. Each npsgui tag is replaced by an edit marker when editing is enabled and the
 * manager's view configuration shows edit markers; otherwise the content inside npsgui elements is
 * dropped. An edit marker is either a self-contained icon (a span holding an image map and an img)
 * or a span and anchor that stay open around the following content. Two counters pair those opened
 * tags with the matching npsgui end tag. Errors in marker markup are written into the page as
 * localized text rather than thrown.
 */
package com.belbelio.cm.htmlgui.browse.preview;

import com.belbelio.cm.htmlgui.browse.BrowseManager;
import com.belbelio.cm.htmlgui.browse.CommonScriptPage;
import com.belbelio.cm.htmlgui.browse.Html;
import com.belbelio.cm.htmlgui.browse.Navigator;
import com.belbelio.cm.htmlgui.browse.component.LinkField;
import com.belbelio.cm.htmlgui.browse.menu.registry.ActionItem;
import com.belbelio.cm.htmlgui.browse.menu.registry.ItemException;
import com.belbelio.cm.htmlgui.browse.menuaction.CustomCommand;
import com.belbelio.cm.htmlgui.browse.object.ContentUtil;
import com.belbelio.cm.htmlgui.browse.object.Rootpub;
import com.belbelio.cm.htmlgui.browse.preference.UserPreferences;
import com.belbelio.libs.htmlgui.SessionData;
import com.belbelio.libs.htmlgui.SystemInfo;
import com.belbelio.libs.htmlparser.DumperCallback;
import com.belbelio.libs.i18n.LocalizedMessage;
import com.belbelio.libs.i18n.LocalizedString;
import com.belbelio.libs.oif.OifException;
import com.belbelio.libs.oif.cm.CMRtcManager;
import com.belbelio.libs.page.Style;
import com.belbelio.libs.page.Theme;
import com.belbelio.libs.util.Path;
import com.belbelio.libs.util.StringUtils;

import java.io.IOException;
import java.io.Writer;
import java.net.URI;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

class Converter extends DumperCallback {

    /**
     * Bundle name used for every LocalizedMessage built in this class; the LOC_ keys below and the
     * preview_edit_ keys are resolved in it.
     */
    private static final String LOCALIZER =
        "com.belbelio.cm.htmlgui.browse.localizer";

    private static final String LOC_INVALID_NPSGUI =
        "invalid_npsgui";
    private static final String LOC_MISSING_NPSGUI_EDIT_MARKER_ATTRIBUTE =
        "missing_npsgui_edit_marker_attribute";
    private static final String LOC_MISSING_NPSGUI_EDIT_MARKER_ITEM =
        "missing_npsgui_edit_marker_item";
    private static final String LOC_INVALID_NPSGUI_EDIT_MARKER_ITEM =
        "invalid_npsgui_edit_marker_item";
    private static final String LOC_INVALID_NPSGUI_EDIT_MARKER =
        "invalid_npsgui_edit_marker";
    private static final String LOC_NESTED_NPSGUI_EDIT_MARKER =
        "nested_npsgui_edit_marker";

    /**
     * Parameters of an explicit edit marker: name selects the attribute or the action item, and
     * icon, when present, overrides the default image in determineIcon, which removes it from the
     * map.
     */
    private static final String EDIT_MARKER_ATTR_NAME = "name";
    private static final String EDIT_MARKER_ATTR_ICON = "icon";

    /**
     * Allowed values of the insertmarker parameter, compared case-insensitively in
     * handleEditMarker.
     */
    private static final String EDIT_MARKER_TYPE_ITEM = "item";
    private static final String EDIT_MARKER_TYPE_ATTRIBUTE = "attribute";

    /**
     * Further explicit-marker parameters; isreleased counts as released only when its value is
     * exactly "1".
     */
    private static final String EDIT_MARKER_ACTION_CONTEXT = "context";
    private static final String EDIT_MARKER_CONTENT_ID = "contentid";
    private static final String EDIT_MARKER_IS_RELEASED = "isreleased";
    private static final String EDIT_MARKER_PATH = "path";

    /**
     * Presence of this parameter on an npsgui tag selects an explicit edit marker over the
     * automatic one built from the a and l parameters.
     */
    private static final String TAG_ATTR_EDIT_MARKER = "insertmarker";
    private static final String TAG_BODY = "body";
    private static final String TAG_HEAD = "head";
    private static final String TAG_NPSGUI = "npsgui";

    /**
     * Default icon file names, resolved through the theme in determineIcon. The released and
     * unreleased constants hold the same names, so isReleased does not change the picture.
     */
    private static final String EDIT_ATTRIBUTE_ICON = "prev_content.png";
    private static final String EDIT_ATTRIBUTE_OF_ANOTHER_CONTENT_ICON =
        "prev_inc.png";

    private static final String EDIT_RELEASED_ATTRIBUTE_ICON =
        "prev_content.png";
    private static final String EDIT_RELEASED_ATTRIBUTE_OF_ANOTHER_CONTENT_ICON =
        "prev_inc.png";

    /**
     * Used only for debug traces of marker handling.
     */
    private static Log _log;
    static {
        _log = LogFactory.getLog(Converter.class);
    }

    /** The set of uneditable attribute names of contents. */
    private static final Set UNEDITABLE_ATTRIBUTES = asSet(new String[] {
                "anchors",
                "blobLength",
                "bodyTemplateName",
                "displayTitle",
                "editor",
                "exportBlob",
                "externalAttrNames",
                "externalAttributes",
                "frameNames",
                "freeLinks",
                "height",
                "isCommited",
                "isComplete",
                "lastChanged",
                "linkListAttributes",
                "mimeType",
                "nextEditGroup",
                "nextSignGroup",
                "objectId",
                "signatureAttrNames",
                "sortKey1",
                "sortKey2",
                "sortKey3",
                "sortKeyLength1",
                "sortKeyLength2",
                "sortKeyLength3",
                "sortOrder",
                "sortType1",
                "sortType2",
                "sortType3",
                "state",
                "subLinks",
                "validSortKeys",
                "validSortOrders",
                "validSortTypes",
                "width",
                "workflowComment",
                "xmlBlob",
        });

    /**
     * Base URL for every Navigator request URL built here.
     */
    private final URI _pageUrl;
    private final Theme _theme;
    private final Style _style;
    /**
     * Content of the page being previewed; compared with each marker's content id to pick the "of
     * object" title and icon.
     */
    private final String _contentId;
    /**
     * Preferred locales used to resolve titles and error messages.
     */
    private final List _locales;
    private final BrowseManager _manager;
    /**
     * Passed to every Navigator URL as the object the preview belongs to.
     */
    private final String _objectId;

    /**
     * Counter for image map names, so each icon marker in one output gets its own map.
     */
    private int _mapId;
    private boolean _scriptWritten;

    /**
     * Depth of open non-empty npsgui elements; raised in handleTag, lowered in handleEndTag but
     * not below zero.
     */
    private int _openNpsguiTags;

    /**
     * Zero when no text edit marker is open; otherwise the npsgui depth at which its span and
     * anchor were opened. For example, a marker opened inside one npsgui element is recorded as 1,
     * and the end tag that drops the depth to 0 closes it.
     */
    private int _openEditMarkerAtLevel;

    /**
     * Reads the theme, the user style and the preferred locales from SessionData once, here;
     * _manager may be null, which disables editing and makes item markers inactive.
     */
    Converter(
            final Writer writer,
            final String currentContentId,
            final BrowseManager manager,
            final URI pageUrl,
            final String objectId) {
        super(writer);
        SessionData sessionData = SessionData.getInstance();
        _manager = manager;
        _pageUrl = pageUrl;
        _theme = sessionData.getTheme();
        UserPreferences userPreferences = sessionData.getPreferences();
        _style = (Style)userPreferences.get("userStyle");
        _contentId = currentContentId;
        _locales = sessionData.getUserInfo().getPreferredLocales();
        _scriptWritten = false;
        _objectId = objectId;
    }

    public void handleTag(final String tag, final Map params,
                          final boolean isEmpty) throws IOException {
        // Counting happens before wantsHandling, so an npsgui start tag already counts as open for
        // its own check. An empty npsgui tag is not counted because no end tag will follow.
        final boolean isNpsguiTag = TAG_NPSGUI.equals(tag);
        if (isNpsguiTag && !isEmpty) {
            ++_openNpsguiTags;
        }
        // npsgui tags never reach the superclass. With editing off, a non-empty npsgui tag is
        // skipped, and an empty one at depth 0 reaches handleNpsgui but produces nothing.
        if (wantsHandling()) {
            if (isNpsguiTag) {
                handleNpsgui(tag, Html.unquoteAndDecode(params), isEmpty);
            } else {
                super.handleTag(tag, params, isEmpty);
                // The script follows the first head or body start tag only; a page with neither
                // gets no script.
                if (!_scriptWritten
                        && (TAG_HEAD.equals(tag) || TAG_BODY.equals(tag))) {
                    CommonScriptPage.writeWindowOpenScript(out, _style, true);
                    _scriptWritten = true;
                }
            }
        }
    }

    /**
     * True only with a manager whose editing is enabled and whose view configuration shows edit
     * markers.
     */
    private boolean isEditingEnabled() {
        return _manager != null && _manager.getEditingEnabled()
            && _manager.getViewConfig().showEditMarkers();
    }

    /**
     * Outside npsgui elements everything passes through; inside them content passes only when
     * editing is enabled.
     */
    private boolean wantsHandling() {
        return _openNpsguiTags == 0 || isEditingEnabled();
    }

    public void handleEndTag(final String name) throws IOException {
        // npsgui end tags are handled whatever wantsHandling says, so the depth stays balanced,
        // and they are never echoed. The zero guard keeps a stray end tag from driving the depth
        // negative.
        if (TAG_NPSGUI.equals(name)) {
            if (_openNpsguiTags > 0) {
                --_openNpsguiTags;
            }
            // Closes an open text marker once the depth falls below its level. Example: a marker
            // opened at level 2 closes when the depth drops from 2 to 1.
            if (_openEditMarkerAtLevel > _openNpsguiTags) {
                _log.debug("inserting edit marker end at level "
                           + _openEditMarkerAtLevel);
                insertEditMarkerTextEnd();
                _openEditMarkerAtLevel = 0;
            }
        } else if (wantsHandling()) {
            super.handleEndTag(name);
        }
    }

    /**
     * Comments, like declarations, newlines and text below, are dropped inside npsgui elements
     * while editing is off.
     */
    public void handleComment(final String comment) throws IOException {
        if (wantsHandling()) {
            super.handleComment(comment);
        }
    }

    public void handleDeclaration(final String declaration) throws IOException {
        if (wantsHandling()) {
            super.handleDeclaration(declaration);
        }
    }

    public void handleNewline() throws IOException {
        if (wantsHandling()) {
            super.handleNewline();
        }
    }

    public void handleText(final String text) throws IOException {
        if (wantsHandling()) {
            super.handleText(text);
        }
    }

    private void handleNpsgui(final String tag, Map params,
                              final boolean isEmpty) throws IOException {
        _log.debug("handle npsgui tag: " + tag + "-" + params
                   + "; withButtons: " + isEditingEnabled());
        // Works on a copy so that removing the marker keys leaves the parsed map untouched.
        params = new HashMap(params);
        final String editMarker = (String)params.remove(TAG_ATTR_EDIT_MARKER);
        final String attributeName = (String)params.remove("a");
        final String linkId = (String)params.remove("l");

        // The check runs after insertmarker, a and l are removed. A tag carrying only those keys,
        // such as one with just a, produces no output.
        if (isEditingEnabled() && !params.isEmpty()) {
            if ((editMarker != null)) {
                handleEditMarker(editMarker, params, isEmpty);
            } else if ((attributeName == null) && (linkId == null)) {
                // With no marker type, attribute or link, the tag is rebuilt from its remaining
                // parameters, HTML-encoded and shown inside the invalid_npsgui message.
                super.handleText((new LocalizedMessage(LOC_INVALID_NPSGUI,
                                                       LOCALIZER,
                                                       new String[] {
                                                               Html.encode(Html
                                                                       .buildTag(
                                                                               tag,
                                                                               params,
                                                                               isEmpty)), }))
                        .get(_locales));
            } else {
                handleAutomaticEditMarker(attributeName, linkId, params);
            }
        }
    }

    /**
     * Builds a marker from short parameter keys, skipping attributes listed in
     * UNEDITABLE_ATTRIBUTES and any tag met while a text marker is open. A null attribute name is
     * not in the set, so link markers pass this check.
     */
    private void handleAutomaticEditMarker(String attributeName,
            String linkId, Map params) throws IOException {
        _log.debug("handle automatic edit marker; isEditable: "
                + ((!UNEDITABLE_ATTRIBUTES.contains(attributeName))));

        if (!UNEDITABLE_ATTRIBUTES.contains(attributeName)
                && _openEditMarkerAtLevel == 0) {
            final String objectId = (String)params.get("o");
            final String contentId = (String)params.get("c");
            final boolean isReleased =
                "1".equals(params.get("r"));
            final String objectPath = (String)params.get("p");
            final boolean isResolved =
                "1".equals(params.get("lr"));
            final String linkTag = (String)params.get("t");
            final String linkTarget = (String)params.get("u");
            // Attribute markers made here are always icons (isEmpty is passed as true), and the
            // remaining params let an icon parameter override the default image.
            if (linkId == null) {
                generateAttributeEditMarker(attributeName, objectId, contentId,
                        isReleased, objectPath, true, params);
            } else {
                generateLinkEditMarker(objectId, objectPath, linkId,
                        isResolved, linkTag, linkTarget);
            }
        }
    }

    /**
     * Only one text marker may be open at a time; a marker met while one is open yields the
     * nested-marker message instead.
     */
    private void handleEditMarker(final String editMarker, Map params,
                                  final boolean isEmpty) throws IOException {
        _log.debug("handle edit marker: " + editMarker);
        params = new HashMap(params);
        if (_openEditMarkerAtLevel == 0) {
            if (editMarker.equalsIgnoreCase(EDIT_MARKER_TYPE_ITEM)) {
                handleItemActionMarker(params, isEmpty);
            } else if (editMarker
                .equalsIgnoreCase(EDIT_MARKER_TYPE_ATTRIBUTE)) {
                handleAttributeActionMarker(params, isEmpty);
            } else {
                super.handleText((new LocalizedMessage(
                                         LOC_INVALID_NPSGUI_EDIT_MARKER,
                                         LOCALIZER,
                                         new String[] { editMarker, })).get(
                        _locales));
            }
        } else {
            super.handleText((new LocalizedMessage(
                                     LOC_NESTED_NPSGUI_EDIT_MARKER,
                                     LOCALIZER)).get(_locales));
        }
    }

    /**
     * The context parameter is used as the object id of the attribute request. The name stays in
     * the map because only icon is removed later.
     */
    private void handleAttributeActionMarker(Map params, boolean isEmpty) throws IOException {
        String attributeName = (String) params.get(EDIT_MARKER_ATTR_NAME);
        if (attributeName == null) {
            super.handleText(new LocalizedMessage(
                    LOC_MISSING_NPSGUI_EDIT_MARKER_ATTRIBUTE,
                    LOCALIZER).get(_locales));
        } else {
            String context = (String) params.get(EDIT_MARKER_ACTION_CONTEXT);
            String contentId = (String) params.get(EDIT_MARKER_CONTENT_ID);
            boolean isReleased =
                "1".equals(params.get(EDIT_MARKER_IS_RELEASED));
            String path = (String) params.get(EDIT_MARKER_PATH);
            generateAttributeEditMarker(attributeName, context, contentId,
                                        isReleased, path, isEmpty, params);
        }
    }

    /**
     * name and context are removed so that they are not serialized again into the additional
     * params.
     */
    private void handleItemActionMarker(Map params, boolean isEmpty) throws IOException {

        String actionName = (String) params.remove(EDIT_MARKER_ATTR_NAME);
        if (actionName == null) {
            super.handleText(new LocalizedMessage(
                    LOC_MISSING_NPSGUI_EDIT_MARKER_ITEM,
                    LOCALIZER).get(_locales));
        } else {
            String context = (String) params.remove(EDIT_MARKER_ACTION_CONTEXT);
            try {
                // An unknown action name raises ItemException, which writes the invalid-item
                // message with that name.
                ActionItem item = SystemInfo.getInstance().getMenuRegistry()
                        .getActionItem(actionName);

                String windowType = item.getDesiredWindowType();
                if (windowType == null) {
                    windowType = "s";
                }
                // determineIcon runs before serializeParams and removes icon, so the icon choice
                // is not forwarded as an action parameter.
                String icon = isEmpty ? determineIcon(params, item) : null;
                Map actionParams = new HashMap(1);
                String additionalParams = CustomCommand
                        .serializeParams(params);
                if (additionalParams != null) {
                    actionParams.put("params",
                                     additionalParams);
                }

                String url = Navigator.ActionRequest.getUrl(_pageUrl.toString(),
                        context, _objectId, actionName, actionParams);

                String target = item.getDesiredWindow();
                if (target == null) {
                    target = "_npsNa";
                }
                // Active only with a manager and when the item is available for the context node
                // fetched from the tree. Inactive markers get no href and are drawn dimmed or
                // grey.
                boolean isActive = _manager != null &&
                    item.isAvailable(_manager, ((Rootpub)_manager.getTree())
                                     .fetchById(context));
                // An icon exists only for empty tags. An empty tag whose icon resolves to null
                // gets a text marker showing the item title, closed at once. A non-empty tag
                // leaves the marker open and records the current depth.
                if (icon != null) {
                    insertEditMarkerIcon(url, isActive, target, icon,
                            item.getTitle(), windowType);
                } else {
                    insertEditMarkerTextStart(url, isActive, target,
                            item.getTitle(), windowType);
                    if (isEmpty) {
                        super.handleText(item.getTitle().get(_locales));
                        insertEditMarkerTextEnd();
                    } else {
                        _openEditMarkerAtLevel = _openNpsguiTags;
                        _log.debug("inserted edit marker start at level "
                                   + _openEditMarkerAtLevel);
                    }
                }
            } catch (ItemException e) {
                super.handleText(new LocalizedMessage(
                        LOC_INVALID_NPSGUI_EDIT_MARKER_ITEM,
                        LOCALIZER, new String[] { actionName })
                        .get(_locales));
            } catch (OifException e) {
                throw new IOException(
                        "Could fetch node for context object id '" + context
                                + ": " + e.getMessage());
            }
        }
    }

    /**
     * The default image is the item's icon name for this manager plus ".png".
     */
    private String determineIcon(final Map params, final ActionItem item) {
        final String defaultIcon = item.getIcon(_manager) + ".png";
        return determineIcon(params, defaultIcon);
    }

    /**
     * The icon parameter wins if the theme resolves its Path name; otherwise the default is
     * resolved. The chosen URI is prefixed with the servlet context path, and null is returned
     * when neither resolves.
     */
    private String determineIcon(final Map params, String defaultIcon) {
        String icon = new Path((String)params.remove(EDIT_MARKER_ATTR_ICON))
                .getName();
        if (icon != null) {
            icon = _theme.getImageUri(icon);
        }
        if (icon == null) {
            icon = defaultIcon;
            if (icon != null) {
                icon = _theme.getImageUri(icon);
            }
        }
        return icon == null ? null : new StringBuffer()
            .append(SystemInfo.getInstance().getContextPath())
            .append(icon).toString();
    }

    /**
     * Link markers are always active icons opened in an "xs" window; the null target becomes
     * "_blank" in createEditMarkerLinkParams.
     */
    private void generateLinkEditMarker(String objectId, String objectPath,
            String linkId, boolean isResolved, String linkTag, String linkTarget)
            throws IOException {

        final LinkField.LinkIcon linkIcon = new LinkField.LinkIcon();
        linkIcon.setIsResolved(isResolved);
        String requestUrl = Navigator.LinkRequest.getUrl(_pageUrl.toString(),
            linkId, objectId, _objectId);
        // Compared case-insensitively, so "img" and "IMG" both count as image links.
        final boolean isImage = linkTag.equalsIgnoreCase("IMG");

        // Four title keys from two flags; for example, an unresolved link on an image tag uses
        // preview_edit_unresolved_image_link.
        final String key;
        if (isImage) {
            key = isResolved ? "preview_edit_image_link"
                : "preview_edit_unresolved_image_link";
        } else {
            key = isResolved ? "preview_edit_link"
                : "preview_edit_unresolved_link";
        }
        LocalizedString title = new LocalizedMessage(
                key, LOCALIZER, false,
                new Object[] {
                        objectPath,
                        linkTarget
                });

        // Set before getFilename is read below, so the image flag affects the chosen icon file.
        if (isImage) {
            linkIcon.setIsImageLink(true);
        }
        insertEditMarkerIcon(
                requestUrl, true, null, new StringBuffer()
                        .append(SystemInfo.getInstance().getContextPath())
                        .append(_theme.getImageUri(linkIcon.getFilename()))
                        .toString(), title,
                "xs");
    }

    private void generateAttributeEditMarker(String attributeName,
                                             String objectId, String contentId,
                                             boolean isReleased,
                                             String objectPath,
                                             boolean isEmpty,
                                             Map params)
            throws IOException {
        String url = Navigator.AttributeRequest.getUrl(_pageUrl.toString(),
            attributeName, objectId,
            contentId, _objectId);

        // A null current content counts as other content. For example, "42" against "42" gives
        // preview_edit_attribute and prev_content.png, while a mismatch gives the "of_object" key
        // and prev_inc.png.
        final boolean isOtherContent = (_contentId == null)
                || !_contentId.equals(contentId);

        final CMRtcManager rtcManager = SystemInfo.getInstance().getRtcManager();

        String attributeTitle;
        // The title uses the attribute's display title in the user's single locale; if the lookup
        // throws OifException, the raw attribute name is shown.
        try {
            final Locale l = SessionData.getInstance().getUserInfo().getLocale();
            attributeTitle =
                    rtcManager.fetchMiniAttribute(attributeName)
                    .getDisplayTitle().get(l);
        } catch (OifException e) {
            attributeTitle = attributeName;
        }

        LocalizedString title =
                new LocalizedMessage(isOtherContent ?
                        "preview_edit_attribute_of_object" :
                        "preview_edit_attribute",
                        LOCALIZER,
                        false,
                        new Object[] {
                                attributeTitle,
                                objectPath, });

        try {
            // An OifException from the window-type lookup becomes an IOException, so no marker is
            // written.
            String windowType = ContentUtil
                    .determineWindowType(attributeName);

            // Empty tags get an icon, which an icon parameter can override. Non-empty tags open a
            // text marker that the matching npsgui end tag closes.
            if (isEmpty) {
                final String icon;
                if (isOtherContent) {
                    icon =
                        isReleased
                            ? EDIT_RELEASED_ATTRIBUTE_OF_ANOTHER_CONTENT_ICON
                            : EDIT_ATTRIBUTE_OF_ANOTHER_CONTENT_ICON;
                } else {
                    icon = isReleased
                            ? EDIT_RELEASED_ATTRIBUTE_ICON
                            : EDIT_ATTRIBUTE_ICON;
                }
                insertEditMarkerIcon(
                        url, true, null, determineIcon(params, icon), title,
                        windowType);
            } else {
                insertEditMarkerTextStart(
                        url, true, null, title, windowType);

                _openEditMarkerAtLevel = _openNpsguiTags;
                _log.debug("inserted edit marker start at level "
                           + _openEditMarkerAtLevel);
            }
        } catch (OifException e) {
            throw new IOException(e.getMessage());
        }
    }

    /**
     * Post-increment yields nps0, nps1, and so on; names are unique only within this converter's
     * output.
     */
    private String getUniqueMapName() {
        return new StringBuffer().append("nps").append(_mapId++).toString();
    }

    private void insertEditMarkerSpanEnd() throws IOException {
        super.handleEndTag("span");
    }

    /**
     * Shared by the icon and text markers. Without an href an inactive marker cannot be clicked,
     * but its title still shows. Values are stored already wrapped by StringUtils.quote, as in
     * every attribute map built in this class.
     */
    static HashMap createEditMarkerLinkParams(
            List locales,
            String url, boolean isActive, String target, LocalizedString title,
            String windowType) {
        if (target == null) {
            target = "_blank";
        }
        HashMap aParams = new HashMap();
        if (isActive) {
            aParams.put("href", StringUtils.quote(Html
                    .getWindowOpenHref(url, target, windowType)));
        }
        aParams.put("title", StringUtils.quote(title.get(locales)));
        return aParams;
    }

    /**
     * Opens a span whose title is the marker's tooltip; it stays open until
     * insertEditMarkerSpanEnd.
     */
    private void insertEditMarkerSpanStart(LocalizedString title)
            throws IOException {
        HashMap spanParams = new HashMap(2);
        spanParams.put("title", StringUtils.quote(title
                .get(_locales)));
        super.handleTag("span", spanParams, false);
    }

    /**
     * Writes a complete marker: a span holding a hidden map with one area that carries the link,
     * then an img bound to that map. It never changes _openEditMarkerAtLevel.
     */
    private void insertEditMarkerIcon(String requestUrl, boolean isActive,
            String target, String imageUri,
            LocalizedString title,
            String windowType)
            throws IOException {
        insertEditMarkerSpanStart(title);

        String mapName = getUniqueMapName();

        HashMap mapParams = new HashMap(1);
        mapParams.put("name", StringUtils.quote(mapName));
        mapParams.put("style", StringUtils.quote("display:none"));
        super.handleTag("map", mapParams, false);

        HashMap aParams = createEditMarkerLinkParams(_locales, requestUrl, isActive,
            target, title, windowType);
        aParams.put("alt", StringUtils.quote(""));
        // The clickable area spans pixels 0 to 31 in each direction, a 32-by-32 square at the
        // image's top-left.
        aParams.put("coords", StringUtils.quote("0,0,31,31"));
        super.handleTag("area", aParams, true);
        super.handleEndTag("map");

        HashMap imgParams = new HashMap(4);
        imgParams.put("src", StringUtils.quote(imageUri));
        imgParams.put("border", StringUtils.quote("0"));
        imgParams.put("usemap", StringUtils.quote("#" + mapName));
        imgParams.put("alt", StringUtils.quote(""));
        // Inactive icons are drawn at 30 percent opacity, given in both the older filter form and
        // the standard form.
        if (!isActive) {
            imgParams.put("style",
                          StringUtils.quote("filter: alpha(opacity=30); opacity: 0.30;"));
        }
        super.handleTag("img", imgParams, true);
        insertEditMarkerSpanEnd();
    }

    /**
     * Leaves the span and anchor open; the caller must close them with insertEditMarkerTextEnd,
     * either at once or at the matching npsgui end tag.
     */
    private void insertEditMarkerTextStart(String requestUrl, boolean isActive,
            String target, LocalizedString title,
            String windowType)
            throws IOException {
        insertEditMarkerSpanStart(title);
        HashMap aParams = createEditMarkerLinkParams(_locales, requestUrl, isActive,
            target, title, windowType);
        if (!isActive) {
            aParams.put("style",
                        StringUtils.quote("color: #999999;"));
        }
        super.handleTag("a", aParams, false);
    }

    /**
     * Closes in reverse order of opening: the anchor first, then the span.
     */
    private void insertEditMarkerTextEnd() throws IOException {
        super.handleEndTag("a");
        insertEditMarkerSpanEnd();
    }

    private static Set asSet(String[] elements) {
        return new HashSet(Arrays.asList(elements));
    }

}
