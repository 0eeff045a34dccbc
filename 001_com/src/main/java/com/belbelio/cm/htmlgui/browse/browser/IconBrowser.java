/*
 * Renders the children of the selected folder, or the siblings of a selected item, as a grid of
 * div cells, each showing a thumbnail or a fallback icon with a label under it. init reads the
 * configured thumbnail size and derives the cell box size and icon size from it; renderNode,
 * renderIcon and renderPrefixIcon all use these sizes. prepareForRendering fetches, in one batch,
 * the objects whose types may carry thumbnails, and then renderBody walks the children. renderBody
 * also writes the npsIcon script that each cell calls on hover, so the cell markup and the script
 * must stay in step.
 */
package com.belbelio.cm.htmlgui.browse.browser;

import com.belbelio.cm.htmlgui.CMObjectThumbnailPageServlet;
import com.belbelio.cm.htmlgui.browse.BrowseManager;
import com.belbelio.cm.htmlgui.browse.BrowseUtil;
import com.belbelio.cm.htmlgui.browse.Html;
import com.belbelio.cm.htmlgui.browse.Navigator;
import com.belbelio.cm.htmlgui.browse.node.Node;
import com.belbelio.cm.htmlgui.browse.node.NodeTree;
import com.belbelio.cm.htmlgui.browse.object.ObjectHandler;
import com.belbelio.cm.htmlgui.browse.object.ObjectNode;
import com.belbelio.cm.htmlgui.browse.preference.BrowserState;
import com.belbelio.libs.htmlgui.SessionData;
import com.belbelio.libs.htmlgui.SystemInfo;
import com.belbelio.libs.i18n.LocalizedMessage;
import com.belbelio.libs.i18n.LocalizedString;
import com.belbelio.libs.jif.ConfigAccessor;
import com.belbelio.libs.jif.SystemConfigAccessor;
import com.belbelio.libs.oif.OifException;
import com.belbelio.libs.oif.cm.CMContent;
import com.belbelio.libs.oif.cm.CMMicroObject;
import com.belbelio.libs.oif.cm.CMMiniObject;
import com.belbelio.libs.oif.cm.CMObjectType;
import com.belbelio.libs.oif.cm.ObjectDoesNotExistException;
import com.belbelio.libs.page.HtmlWriter;
import com.belbelio.libs.page.PageException;
import com.belbelio.libs.page.RequestContext;
import com.belbelio.libs.util.LocalizableException;
import com.belbelio.libs.xmlapi.XMLAPIClient;
import com.belbelio.libs.xmlapi.XMLAPIServerAnswerException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class IconBrowser extends AbstractBrowser {

    /**
     * Fallback thumbnail size in pixels, and also the upper limit for the plain icon size.
     */
    private static final int DEFAULT_SIZE = 48;

    /**
     * Cell box size that needs no inline style: the default thumbnail size of 48 plus 72 gives
     * exactly 120, so only a configured size other than 48 adds a width and height to each cell.
     */
    private static final int DEFAULT_BOX_PX_SIZE = 120;

    public static final LocalizedString LABEL = new LocalizedMessage("browser_iconbrowser",
            "com.belbelio.cm.htmlgui.browse.localizer"); //$NON-NLS-1$


    /**
     * Size of the fallback and prefix icons, never larger than DEFAULT_SIZE.
     */
    private int _iconSize;

    /**
     * Edge length, in pixels, of the square that each thumbnail is scaled into.
     */
    private int _thumbnailSize;

    /**
     * Edge of the square cell, always the thumbnail size plus 72.
     */
    private int _thumbnailBoxPxSize;


    public IconBrowser(BrowseManager myManager, Navigator.Mode mode) {
        super("ib", myManager, mode, true); //$NON-NLS-1$
    }


    public boolean hasInspector() {
        return true;
    }

    public void fixBrowserState(BrowserState state) {
    }

    /**
     * The three size fields are set only here, and they stay zero until this method runs.
     */
    protected void init(RequestContext context) throws PageException {
        XMLAPIClient client = SessionData.getInstance().getUserInfo().getClient();
        ConfigAccessor accessor = new SystemConfigAccessor(
                SystemInfo.getInstance().getXmlapiConfig(), client);
        try {
            String size = accessor.getTexts("content.thumbnailSize"); //$NON-NLS-1$
            // A missing or empty setting, or a server answer error, falls back to 48. A
            // non-numeric value makes parseInt throw NumberFormatException, which neither catch
            // clause handles. Other localizable errors become page exceptions.
            if (size == null || size.length() == 0) {
                _thumbnailSize = DEFAULT_SIZE;
            } else {
                _thumbnailSize = Integer.parseInt(size);
            }
        } catch (XMLAPIServerAnswerException noSize) {
            _thumbnailSize = DEFAULT_SIZE;
        } catch (LocalizableException error) {
            throw BrowseUtil.createPageException(context, error);
        }
        // Example: a setting of 100 gives a 172 px box and a 48 px icon, and a setting of 32 gives
        // a 104 px box and a 32 px icon.
        _thumbnailBoxPxSize = _thumbnailSize + 72;
        _iconSize = Math.min(DEFAULT_SIZE, _thumbnailSize);
    }

    private void renderNode(RequestContext context, HtmlWriter out,
            List locales, Node node, boolean isSelected, boolean useLongLabel,
            ViewConfig viewConfig) throws IOException, OifException {
        // A real link is written only for unselected cells when the session has JavaScript turned
        // off. Otherwise clicks go through the onclick handler, and a bare anchor is written so
        // that the closing tag still has a match.
        boolean withAnchor = !isSelected
                && !SessionData.getInstance().isJavaScriptEnabled();

        Map args = new HashMap();
        String target = "_npsNa"; //$NON-NLS-1$
        String windowType = null;
        LocalizedString title = null;

        // The onclick handler and the fallback link both send these arguments, which identify the
        // clicked node by its identifier string.
        args.put("f", "i"); //$NON-NLS-1$ //$NON-NLS-2$
        args.put("n", node.getIdentifier().toString()); //$NON-NLS-1$

        if (isSelected) {
            // anchor for the selected node
            context.getPage().renderAnchor(out);
        }

        // render table cell div
        out.write("<div"); //$NON-NLS-1$
        // The selected cell uses the class thumba, which npsIcon leaves unchanged on hover. Other
        // cells switch to thumbh on hover and back to their own class on mouse out.
        String className = isSelected ? "thumba" //$NON-NLS-1$
                : "thumb"; //$NON-NLS-1$
        Html.renderParam(out, "class", className); //$NON-NLS-1$
        if (!isSelected) {
            // disable onclick if node is selected
            Html.renderOnClick(context, out, _browseButton, args, target,
                    windowType);
        }

        Html.renderParam(out, "onmouseover", "npsIcon(this)"); //$NON-NLS-1$ //$NON-NLS-2$
        Html.renderParam(out, "onmouseout",
                new StringBuffer().append("className='").append(className) //$NON-NLS-1$
                        .append("'").toString()); //$NON-NLS-1$

        // A box of exactly 120 px gets no inline size. Any other box is sized explicitly, for
        // example 172 px square for a 100 px thumbnail.
        if (_thumbnailBoxPxSize != DEFAULT_BOX_PX_SIZE) {
            Html.renderParam(out, "style",
                    new StringBuffer().append("width:") //$NON-NLS-1$
                            .append(_thumbnailBoxPxSize).append("px;height:") //$NON-NLS-1$
                            .append(_thumbnailBoxPxSize).append("px").toString()); //$NON-NLS-1$
        }

        out.write("><br />"); //$NON-NLS-1$
        if (withAnchor) {
            // render table cell anchor
            Html.renderAnchor(context, out, _browseButton, args, target,
                    windowType, title, null);
        } else {
            out.write("<a>"); //$NON-NLS-1$
        }

        // render icon
        renderIcon(context, out, node);

        // render node label
        out.write("<br />"); //$NON-NLS-1$
        // The label comes after the icon and a line break, inside the anchor, and npsIcon reads
        // its tooltip text from a fixed child position within this structure.
        Html.renderLabel(out, locales, node, useLongLabel, viewConfig);

        // render end tags
        out.write("</a></div>\n"); //$NON-NLS-1$
    }

    /**
     * Runs before renderBody. It visits every node in the set, not only the listed children, and
     * keeps the handles of shown object nodes whose type may have a thumbnail.
     */
    public void prepareForRendering(RequestContext context, Node selection)
            throws PageException, IOException {
        super.prepareForRendering(context, selection);

        Iterator i = getNodeSet().getNodes().iterator();
        List handles = new ArrayList();
        try {
            while (i.hasNext()) {
                Node node = (Node) i.next();
                if (isToBeShown(node, selection)) {
                    if (node instanceof ObjectHandler) {
                        CMMicroObject object = ((ObjectHandler) node)
                                .getObjectHandle().fetchMiniObject(true);
                        if (object.getType().mayHaveThumbnail()) {
                            handles.add(((ObjectHandler) node)
                                    .getObjectHandle());
                        }
                    }
                }
            }
            // All collected handles go to the object manager together in a single call after the
            // loop, rather than one node at a time.
            SessionData.getInstance().getUserInfo().getObjectManager()
                    .fetchMissingObjects(handles, true, true);
        } catch (OifException e) {
            // Errors from the object layer become page exceptions.
            throw BrowseUtil.createPageException(context, e);
        }
    }

    protected void renderBody(RequestContext context, HtmlWriter out,
            List locales) throws IOException {
        // The script element opened here is closed by the literal tag two lines below, with the
        // npsIcon function written in between.
        Html.renderScript(out, true, null);
        writeIconScript(context, out);
        out.write("</script>"); //$NON-NLS-1$
        out.write("<div class='thb'>\n"); //$NON-NLS-1$
        Node selection = ((NodeTree) getNodeSet()).getPrimarySelection();
        // A selected folder shows its own children, and a selected item shows its siblings with
        // itself among them.
        Node parent = selection.isFolder() ? selection : selection.getParent();
        Iterator i = getChildren(parent).iterator();
        while (i.hasNext()) {
            Node node = (Node) i.next();
            try {
                if (isToBeShown(node, selection)) {
                    // Equality with the primary selection decides which cell is drawn as selected.
                    renderNode(context, out, locales, node, node
                            .equals(selection), _manager.useLongLabels(),
                            getViewConfig());
                }
            } catch (OifException e) {
                // renderBody may only throw IOException, so errors from the object layer leave it
                // unchecked.
                throw new RuntimeException(e);
            }
        }
        out.write("</div>\n"); //$NON-NLS-1$
    }


    public void makeChildrenVisible(Node node) {
    }

    public void selectionChangedInternal(Node selection, boolean follow) {
    }

    public LocalizedString getLabel() {
        return LABEL;
    }

    /**
     * The hover handler copies a text node at a fixed path (the cell's second child, then that
     * child's third child) into the cell's title. It therefore depends on the markup order written
     * by renderNode and renderIcon. Only cells whose class is not thumba switch to thumbh.
     */
    public static void writeIconScript(RequestContext context, HtmlWriter out)
            throws IOException {
        out.write("function npsIcon(element)\n" //$NON-NLS-1$
                + "{\n" //$NON-NLS-1$
                + "  element.setAttribute('title' , element.childNodes[1].childNodes[2].nodeValue);\n" //$NON-NLS-1$
                + "  if (element.className != 'thumba') {\n" //$NON-NLS-1$
                + "    element.className = 'thumbh';\n" //$NON-NLS-1$
                + "  }\n" //$NON-NLS-1$
                + "}\n"); //$NON-NLS-1$
    }


    /**
     * Cells are divs, so no table class is supplied.
     */
    protected String getTableClass() {
        // using divs
        return null;
    }

    public boolean hasElementWithFocus() {
        return true;
    }

    /**
     * Expects an ObjectHandler node, as the cast requires. A value of -1 means "not set" and
     * suppresses the matching img attribute; the prefix offsets start at 0.
     */
    private void renderIcon(RequestContext context, HtmlWriter out, Node node) throws IOException,
            ObjectDoesNotExistException, OifException {
        int imageHeight = -1;
        int imageWidth = -1;
        int imageMarginTop = -1;
        int imageMarginBottom = -1;
        int prefixTop = 0;
        int prefixLeft = 0;
        
        CMMiniObject object = (CMMiniObject) ((ObjectHandler) node)
                .getObjectHandle().fetchMiniObject(false);
        CMContent content = null;
        boolean isImage = object.getType() == CMObjectType.IMAGE;
        boolean supportsThumbnail = object != null
                && object.getType().mayHaveThumbnail();
        String imageUri = null;
        // Content is fetched only for types that may have a thumbnail. It stays null otherwise,
        // and a null content also means no tooltip.
        boolean hasThumbnail = supportsThumbnail
                && null != (content = ObjectNode.fetchContent(object,
                        getViewConfig())) && content.hasThumbnail();
        double thumbHeight;
        double thumbWidth;

        if (hasThumbnail) {
            // thumbnail is available
            imageUri = CMObjectThumbnailPageServlet.getEncodedUrl(context
                    .getResponse(), content.getId());
            // Images keep their aspect ratio, with the longer side set to the thumbnail size: a
            // 400x200 image at size 100 gives a scale of 4 and a 100x50 thumbnail.
            if (isImage) {
                // image: scale to fit the thumbnail size
                double scale = (double) Math.max(content.getImageWidth(),
                        content.getImageHeight()) / _thumbnailSize;
                thumbHeight = (double) content.getImageHeight() / scale;
                thumbWidth = (double) content.getImageWidth() / scale;
            } else {
                // other types use the full thumbnail size
                thumbHeight = thumbWidth = _thumbnailSize;
            }
        } else {
            // no thumbnail, using default icon instead
            String iconName = node.getIconName(false);
            // The big variant of the node's icon is used only when the theme has an image for it;
            // otherwise the normal icon name is kept.
            String bigIconName = BrowseUtil.getBigIconName(iconName);
            if (SessionData.getInstance().getTheme().getImageUri(bigIconName) != null) {
                iconName = bigIconName;
            }
            imageUri = BrowseUtil.getImageUri(iconName);
            thumbHeight = thumbWidth = _iconSize; // default icon size
        }

        // Non-image thumbnails get no width, height or margin, so they display at their own size.
        if (isImage || !hasThumbnail) {
            // fixed image size for images and default icons
            imageHeight = (int) (thumbHeight + 0.5);
            imageWidth = (int) (thumbWidth + 0.5);

            // Shorter images are centered within the thumbnail height: a 51 px high image in a 100
            // px box gets a 24 px top margin and a 25 px bottom margin, with the odd pixel going
            // below.
            if (imageHeight < _thumbnailSize) {
                // icon with fixed height
                // set margin to center it vertically
                imageMarginTop = (_thumbnailSize - imageHeight) / 2;
                imageMarginBottom = _thumbnailSize - imageHeight
                        - imageMarginTop;
            }
        }

        // For thumbnail-capable types, the prefix sits thumbnailSize minus iconSize from the top
        // and is shifted by half the width difference. A 48 px icon in a 100 px box gives left -26
        // and top 52, while a non-image thumbnail has width -1 and gets left 0. Other types place
        // the prefix at the icon's top margin, if it has one.
        if (supportsThumbnail) {
            prefixLeft = imageWidth != -1 ? (imageWidth - _thumbnailSize) / 2 : 0;
            prefixTop = _thumbnailSize - _iconSize;
        } else if (imageMarginTop != -1) {
            prefixTop = imageMarginTop;
        }

        // prepare title for tooltip
        String title = null;
        // The tooltip is the content type, followed by dimensions such as ": 400x200" for images
        // that have a thumbnail.
        if (content != null) {
            StringBuffer info = new StringBuffer();
            info.append(content.getType());
            if (isImage && hasThumbnail) {
                info.append(": "); //$NON-NLS-1$
                info.append(content.getImageWidth());
                info.append("x"); //$NON-NLS-1$
                info.append(content.getImageHeight());
            }
            title = info.toString();
        }

        // render icon prefix
        renderPrefixIcon(context, out, node, prefixTop, prefixLeft);
        
        // render icon
        out.write("<img"); //$NON-NLS-1$
        Html.renderParam(out, "src", imageUri); //$NON-NLS-1$
        if (imageWidth != -1) {
            Html.renderParam(out, "width", imageWidth); //$NON-NLS-1$
        }
        if (imageHeight != -1) {
            Html.renderParam(out, "height", imageHeight); //$NON-NLS-1$
        }
        if (imageMarginTop != -1) {
            Html.renderParam(out, "style", //$NON-NLS-1$
                    new StringBuffer().append("margin:").append( //$NON-NLS-1$
                            imageMarginTop).append("px 0 ").append( //$NON-NLS-1$
                            imageMarginBottom).append("px 0").toString()); //$NON-NLS-1$
        }
        // The alt text is always empty, and the tooltip comes from title instead.
        Html.renderParam(out, "alt", ""); //$NON-NLS-1$ //$NON-NLS-2$
        Html.renderParam(out, "title", title); //$NON-NLS-1$
        out.write(">"); //$NON-NLS-1$
    }

    /**
     * Writes nothing when the node has no icon prefix.
     */
    private void renderPrefixIcon(RequestContext context, HtmlWriter out,
            Node node, int top, int left) throws IOException {
        String prefixName = node.getIconPrefix(getViewConfig());
        if (prefixName != null) {

            Map params = new HashMap();
            params.put("class", "prefix"); //$NON-NLS-1$ //$NON-NLS-2$
            params.put("style", new StringBuffer() //$NON-NLS-1$
                    .append("left:").append(left).append("px;" + "top:") //$NON-NLS-1$ //$NON-NLS-2$
                    .append(top).append("px").toString()); //$NON-NLS-1$

            // An explicit size is passed only when the icon is smaller than 48 px; otherwise width
            // and height both stay null.
            String size = _iconSize < DEFAULT_SIZE ? String.valueOf(_iconSize)
                : null;
        
            // The image name is the prefix name plus "Prefix.png", passed through the same
            // big-icon naming as the main icon.
            Html.renderImage(out, BrowseUtil.getBigIconName(new StringBuffer()
                    .append(prefixName).append("Prefix.png").toString()), //$NON-NLS-1$
                    null, null, size, size,
                    null, context.getPreferredLocales(), params);
        }
    }

}
