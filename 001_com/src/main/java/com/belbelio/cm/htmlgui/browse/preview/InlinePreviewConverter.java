/*
 * Rewrites the HTML of an inline preview page as it is parsed, inserting edit markers and
 * retargeting internal links. The servlet's parser calls handleTag for each start tag. Anchor tags
 * go through handleAnchor, npsgui tags are replaced by an edit marker, and every other tag passes
 * through unchanged. Settings come from the preview request and from the Data object that
 * InlinePreviewServlet stored in the session under the browse page name. The map counter and the
 * script flag belong to one converter, which is created for one page.
 */
package com.belbelio.cm.htmlgui.browse.preview;

import com.belbelio.cm.htmlgui.browse.CommonScriptPage;
import com.belbelio.cm.htmlgui.browse.Html;
import com.belbelio.cm.htmlgui.browse.Navigator;
import com.belbelio.cm.htmlgui.browse.component.LinkField;
import com.belbelio.cm.htmlgui.browse.object.ContentUtil;
import com.belbelio.libs.htmlparser.CallbackException;
import com.belbelio.libs.i18n.LocalizedMessage;
import com.belbelio.libs.i18n.LocalizedString;
import com.belbelio.libs.oif.OifException;
import com.belbelio.libs.oif.cm.CMAttributeFactory;
import com.belbelio.libs.page.Style;
import com.belbelio.libs.page.Theme;
import com.belbelio.libs.util.PathUtils;

import java.io.IOException;
import java.io.Writer;
import java.net.URI;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpSession;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/** @exclude */
public class InlinePreviewConverter extends PreviewConverter {
    /**
     * Logs under the PreviewRequest category; it is used only for debug output of anchor
     * rewriting.
     */
    private static Log _log = LogFactory.getLog(PreviewRequest.class);

    private static final String EDIT_ATTRIBUTE_ICON = "prev_content.png";
    private static final String EDIT_ATTRIBUTE_OF_ANOTHER_CONTENT_ICON = "prev_inc.png";
    private static final String EDIT_RELEASED_ATTRIBUTE_ICON = "prev_content.png";
    private static final String EDIT_RELEASED_ATTRIBUTE_OF_ANOTHER_CONTENT_ICON = "prev_inc.png";
    /**
     * Attribute names for which handleNpsgui writes nothing, even when edit buttons are enabled.
     * The lookup is exact and case-sensitive.
     */
    private static final Set UNEDITABLE_ATTRIBUTES = asSet(new String[] {
        "anchors",
        "blobLength",
        "bodyTemplateName",
        "displayTitle",
        "editor",
        "encodedBlob",
        "encodedExportBlob",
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
        "xmlBlob"
    });

    /**
     * Encoded browse page URL taken from the session Data; the attribute, link and object request
     * URLs are all built on it.
     */
    private URI _pageUrl;
    /**
     * Parent path of the requested page; relative hrefs are resolved against it in resolvePath.
     */
    private String _basePath;
    private Theme _theme;
    private Style _style;
    private String _contentId;
    private boolean _withButtons;
    private Locale _locale;
    /**
     * Starts at 0 and gives each edit marker its own map name: nps0, nps1 and so on.
     */
    private int _mapId;
    /**
     * Makes sure the window-open script is written only once per page.
     */
    private boolean _scriptWritten;
    /**
     * Leading part of internal hrefs that is removed before they are turned into object requests.
     */
    private String _previewUrlPrefix;

    /**
     * Throws IllegalStateException through getData when the session holds no Data for this browse
     * page, so the preview URL must have been built first.
     */
    public InlinePreviewConverter(Writer out, PreviewRequest request)
            throws NoSessionException, OifException {
        super(out, request.getServletRequest(), request.getServletResponse());
        InlinePreviewServlet.Data data = getData(request);
        _pageUrl = data.getPageUrl();
        _basePath = PathUtils.getParentPath(request.getPath());
        _theme = data.getTheme();
        _style = data.getStyle();
        _contentId = request.getContentId();
        _withButtons = showEditButtons(request.getMode());
        _locale = request.getLocale();
        _scriptWritten = false;
        _previewUrlPrefix = request.getUrlPrefix();
    }

    private boolean showEditButtons(int mode) {
        // Tests bit 2 (value 4), the bit that InlinePreviewServlet adds when editing is enabled.
        // For example, mode 5 gives 5 & 4 = 4, so buttons are shown; mode 3 gives 0, so they are
        // not.
        return (mode & (1 << 2)) != 0;
    }

    private InlinePreviewServlet.Data getData(PreviewRequest request) throws NoSessionException {
        HttpSession session = request.getSession();
        // The key must match the one used in InlinePreviewServlet.getEncodedPreviewUrl: the class
        // name plus the browse page name.
        InlinePreviewServlet.Data data = (InlinePreviewServlet.Data) session.getAttribute(
            InlinePreviewServlet.PREVIEW_DATA_ATTRIBUTE + request.getBrowsePageName());
        if (data == null) {
            throw new IllegalStateException("data object missing in session");
        }
        return data;
    }

    public void handleTag(String tagName, Map attributes, boolean emptyTag)
            throws IOException {
        if ("a".equals(tagName)) {
            handleAnchor(tagName, attributes, emptyTag);
        } else if ("npsgui".equals(tagName)) {
            handleNpsgui(tagName, attributes, emptyTag);
        } else {
            super.handleTag(tagName, attributes, emptyTag);
            // The check runs after the tag has been emitted, so the script lands inside head, or
            // inside body when the page has no head. If the page has both, only head gets it.
            if (!_scriptWritten && ("head".equals(tagName) || "body".equals(tagName))) {
                try {
                    CommonScriptPage.writeWindowOpenScript(out, _style, true);
                    _scriptWritten = true;
                } catch (IOException e) {
                    // The IOException is rethrown as a CallbackException carrying only the
                    // message.
                    throw new CallbackException(e.getMessage());
                }
            }
        }
    }

    private void handleAnchor(String tagName, Map attributes, boolean emptyTag)
            throws IOException {
        String href = (String) attributes.get("href");
        if (href != null) {
            href = unquote(href);
            if (isInternal(href)) {
                _log.debug("href: " + href);
                _log.debug("urlPrefix: " + _previewUrlPrefix);
                // For example, with prefix /pv and href /pv/news/a.html, the path that is resolved
                // is /news/a.html.
                if (href.startsWith(_previewUrlPrefix)) {
                    href = href.substring(_previewUrlPrefix.length());
                }
                String target = getObjectSelectHref(href,
                    unquote((String) attributes.get("target")));
                // A null result means the path did not resolve to an absolute one, so the original
                // href and target stay.
                if (target != null) {
                    attributes.put("href", quote(target));
                    attributes.remove("target");
                }
            }
        }
        super.handleTag(tagName, attributes, emptyTag);
    }

    /**
     * External hrefs are never internal. Absolute ones count only under the servlet context path,
     * and anything else is treated as relative and therefore internal.
     */
    private boolean isInternal(String href) {
        if (isExternal(href)) {
            return false;
        }
        if (isAbsolute(href)) {
            return href.startsWith(_request.getContextPath());
        }
        return true;
    }

    private void handleNpsgui(String tagName, Map attributes, boolean emptyTag)
            throws IOException {
        String attributeName = unquote((String) attributes.get("a"));
        // An early return drops the npsgui tag completely, so nothing reaches the output.
        if (!_withButtons || UNEDITABLE_ATTRIBUTES.contains(attributeName)) {
            return;
        }
        String objectId = unquote((String) attributes.get("o"));
        String contentId = unquote((String) attributes.get("c"));
        boolean isReleased = "1".equals(unquote((String) attributes.get("r")));
        String objectPath = unquote((String) attributes.get("p"));
        String linkId = unquote((String) attributes.get("l"));
        boolean isResolved = "1".equals(unquote((String) attributes.get("lr")));
        String linkTag = unquote((String) attributes.get("t"));
        String linkTarget = unquote((String) attributes.get("u"));
        String href;
        LocalizedString title;
        String icon;
        String windowType = "xs";
        // Without a link id (l) the marker edits an attribute; with one, it edits a link, and the
        // window type stays "xs".
        if (linkId == null) {
            try {
                windowType = ContentUtil.determineWindowType(attributeName);
            } catch (OifException e) {
                throw new CallbackException(e.getMessage());
            }
            href = Navigator.AttributeRequest.getUrl(
                    _pageUrl.toString(), attributeName, objectId, contentId, null);
            Object displayAttributeName = attributeName;
            // The blob attribute is shown to the user under the body title instead of its raw
            // name.
            if ("blob".equals(attributeName)) {
                displayAttributeName = CMAttributeFactory.BODY_TITLE;
            }
            // When the request carries no content id, every attribute counts as belonging to
            // another content.
            boolean isOtherContent = _contentId == null || !_contentId.equals(contentId);
            title = new LocalizedMessage(
                    (isOtherContent)
                            ? "preview_edit_attribute_of_object"
                            : "preview_edit_attribute",
                    "com.belbelio.cm.htmlgui.browse.BrowsePage",
                    false,
                    new Object[] {displayAttributeName, objectPath});
            if (isOtherContent) {
                icon = isReleased
                        ? EDIT_RELEASED_ATTRIBUTE_OF_ANOTHER_CONTENT_ICON
                        : EDIT_ATTRIBUTE_OF_ANOTHER_CONTENT_ICON;
            } else {
                icon = isReleased
                        ? EDIT_RELEASED_ATTRIBUTE_ICON
                        : EDIT_ATTRIBUTE_ICON;
            }
        } else {
            LinkField.LinkIcon linkIcon = new LinkField.LinkIcon();
            linkIcon.setIsResolved(isResolved);
            href = Navigator.LinkRequest.getUrl(_pageUrl.toString(), linkId, objectId, null);
            // Only the tag name IMG, in any case, selects the image-link title keys and icon.
            boolean isImage = linkTag.equalsIgnoreCase("IMG");
            String titleKey;
            if (isImage) {
                titleKey = isResolved
                        ? "preview_edit_image_link"
                        : "preview_edit_unresolved_image_link";
            } else {
                titleKey = isResolved
                        ? "preview_edit_link"
                        : "preview_edit_unresolved_link";
            }
            title =
                new LocalizedMessage(titleKey,
                                     "com.belbelio.cm.htmlgui.browse.BrowsePage",
                                     false,
                                     new Object[] {objectPath, linkTarget});
            if (isImage) {
                linkIcon.setIsImageLink(true);
            }
            icon = linkIcon.getFilename();
        }
        insertEditMarker(href, icon, title, windowType);
    }

    private String getUniqueMapName() {
        return "nps" + _mapId++;
    }

    /**
     * Writes a span holding a hidden map with one area, followed by the icon image that uses that
     * map, so a click on the icon runs the area's javascript href. The span's title shows the
     * localized label.
     */
    private void insertEditMarker(String href, String icon, LocalizedString label,
            String windowType) throws IOException {
        String mapName = getUniqueMapName();
        Map attributes = new HashMap(2);
        attributes.put("title", quote(label.get(_locale)) );
        attributes.put("class", quote("nps"));
        super.handleTag("span", attributes, false);
        attributes = new HashMap(1);
        attributes.put("name", quote(mapName));
        attributes.put("style", quote("display:none"));
        super.handleTag("map", attributes, false);
        attributes = new HashMap(5);
        attributes.put("alt", quote(""));
        attributes.put("title", quote(label.get(_locale)));
        // The request URL, map name and window type are placed inside single-quoted JavaScript
        // string arguments.
        attributes.put("href", quote("javascript:ow('" + href + "','" + mapName + "','" + windowType + "')"));
        // No shape is given, so HTML's default rectangle applies, covering 32 by 32 pixels from
        // the icon's top-left corner.
        attributes.put("coords", quote("0,0,31,31"));
        super.handleTag("area", attributes, true);
        super.handleEndTag("map");

        // The image follows the closed map, and its usemap points to the map name generated above.
        insertImage(icon, mapName);
        super.handleEndTag("span");
    }

    private void insertImage(String icon, String mapName)
            throws IOException {
        Map attributes = new HashMap(4);
        attributes.put("src", quote(_theme.getImageUri(icon)));
        attributes.put("border", quote("0"));
        attributes.put("usemap", quote("#" + mapName));
        attributes.put("alt", quote(""));
        super.handleTag("img", attributes, true);
    }

    /**
     * Returns a window-open href that opens the object request for the resolved path in the window
     * named _npsNa, or null when the path is not absolute.
     */
    private String getObjectSelectHref(String path, String target) {
        String resolvedPath = resolvePath(path);
        _log.debug("Resolved path of path '" + path + "': " + resolvedPath);
        if (isAbsolute(resolvedPath)) {
            String windowName = "_npsNa";
            String url = Navigator.ObjectRequest.getUrl(_pageUrl.toString(), resolvedPath);
            return Html.encode(Html.getWindowOpenHref(url, windowName, "n"));
        } else {
            return null;
        }
    }

    private String resolvePath(String path) {
        // Empty, external, absolute and fragment-only paths are returned unchanged. Only other
        // relative paths are resolved against _basePath.
        if (isEmpty(path) || isExternal(path) || isAbsolute(path) || isAnchor(path)) {
            return path;
        }
        try {
            return PathUtils.getAbsolutePath(_basePath, path);
        } catch (IllegalArgumentException e) {
            // invalid path: keep it unresolved
        }
        return path;
    }

    private static Set asSet(String[] items) {
        return new HashSet(Arrays.asList(items));
    }

}
