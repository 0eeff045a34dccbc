/*
 * Renders content-management values as HTML for the browse views, extending the edit renderer with
 * types from the object interface. renderValue dispatches on the value's type to private helpers
 * for object handles, links, superlinks and attribute handles. Each helper fetches the real object
 * and writes a path, icon or title, and most fall back to INVALID_DATA when the fetch fails. When
 * a link button is supplied, objects are wrapped in anchors whose parameters carry the object id.
 * getValueTitle resolves a column title from request parameters through the runtime manager taken
 * from SystemInfo at construction.
 */
package com.belbelio.cm.htmlgui.browse.component;

import com.belbelio.cm.htmlgui.browse.BrowseUtil;
import com.belbelio.cm.htmlgui.browse.Html;
import com.belbelio.cm.htmlgui.browse.browser.ViewConfig;
import com.belbelio.cm.htmlgui.browse.object.ObjectNode;
import com.belbelio.libs.htmlgui.SystemInfo;
import com.belbelio.libs.i18n.LocalizedMessage;
import com.belbelio.libs.i18n.LocalizedString;
import com.belbelio.libs.i18n.LocalizedText;
import com.belbelio.libs.oif.OifException;
import com.belbelio.libs.oif.cm.CMAttribute;
import com.belbelio.libs.oif.cm.CMAttributeHandle;
import com.belbelio.libs.oif.cm.CMGroup;
import com.belbelio.libs.oif.cm.CMHandle;
import com.belbelio.libs.oif.cm.CMLink;
import com.belbelio.libs.oif.cm.CMLinkHandle;
import com.belbelio.libs.oif.cm.CMMicroObject;
import com.belbelio.libs.oif.cm.CMMiniObject;
import com.belbelio.libs.oif.cm.CMObjClass;
import com.belbelio.libs.oif.cm.CMObjectHandle;
import com.belbelio.libs.oif.cm.CMObjectType;
import com.belbelio.libs.oif.cm.CMPeopleHandle;
import com.belbelio.libs.oif.cm.CMRtcManager;
import com.belbelio.libs.oif.cm.CMSimpleGroup;
import com.belbelio.libs.oif.cm.CMSuperlink;
import com.belbelio.libs.page.HtmlWriter;
import com.belbelio.libs.page.LinkButton;
import com.belbelio.libs.page.RequestContext;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CMRenderer extends EditRenderer {

    public static final String PARAM_CONTENT_ID = "content";
    public static final String PARAM_OBJECT_ID = "object";

    protected static final String VIEW_ICON = "viewAttribute.png";

    /**
     * May be null, in which case every anchor around an object is left out.
     */
    protected final LinkButton _linkButton;
    private CMRtcManager _rtcManager;

    public CMRenderer(
        LinkButton linkButton, LinkButton editButton, SystemInfo systemInfo) 
    {
        super(editButton);
        _linkButton = linkButton;
        _rtcManager = systemInfo.getRtcManager();
    }

    /**
     * Writes an optional anchor, a type icon styled by the view's rendering class, and the encoded
     * object path. The closing tag is written under the same condition as the opening anchor so
     * the markup stays balanced.
     */
    private void renderCMObjectHandle(
        RequestContext context, HtmlWriter writer, List locales, CMObjectHandle handle) 
        throws IOException
    {
        try {
            CMMicroObject obj = handle.fetchMiniObject(true);
            // Only full mini objects get a link; a bare micro object is shown as plain text.
            if (_linkButton != null && obj instanceof CMMiniObject) {
                LocalizedString title = new LocalizedMessage(
                        "link_follow_title", "com.belbelio.cm.htmlgui.browse.localizer");
                Map params = new HashMap();
                params.put(PARAM_OBJECT_ID, handle.getObjectId());
                Html.renderAnchor(context, writer, _linkButton, params, null, null, title, null);
            }  
            CMObjectType objType = obj.getType();
            String imageName = ObjectNode.getIconName(objType, false);
            String objRenderingClass =
                    ObjectNode.getRenderingClass(obj, ViewConfig.getViewConfig(context.getPage()));
            // A missing type yields an empty icon title rather than an exception.
            LocalizedString title = new LocalizedText(objType == null ? "" : objType.getName());
            Map additionalParams = Collections.singletonMap("class", objRenderingClass);
            Html.renderImage(writer, imageName, title, null, null, null, null, locales,
                    additionalParams);
            writer.writeEncoded(obj.getPath());
            if (_linkButton != null && obj instanceof CMMiniObject) {
                writer.write("</a>");
            }
        } catch (OifException ex) {
            // A failed fetch writes INVALID_DATA in place of the entry.
            writer.write(INVALID_DATA, locales);
        }
    }

    /**
     * Writes the link title, then its destination. That is a linked object via
     * renderCMObjectHandle, or an arrow icon and the raw destination URI when there is no target
     * handle. Incomplete links are wrapped in an invalid-value span.
     */
    private void renderCMLinkHandle(
            RequestContext context, HtmlWriter writer, List locales, CMLinkHandle handle,
            boolean appendEis) throws IOException
    {
        try {
            CMLink link = handle.fetchLink();
            writer.writeEncoded(link.getDisplayTitle());
            Html.renderSpace(writer);
            // In list mode the cell opened by renderValue is split, so title and destination land
            // in separate columns.
            if (appendEis) {
                writer.write("</td><td>");
            }
            LocalizedString arrow = new LocalizedText(">");
            CMObjectHandle targetHandle = link.getDestinationObjectHandle();
            if (!link.isComplete()) {
                writer.write("<span class=\"invalid-value\">");
            }
            if (targetHandle != null) {
                renderCMObjectHandle(context, writer, locales, targetHandle);
            } else {
                Html.renderImage(writer, VIEW_ICON, arrow, locales);
                Html.renderSpace(writer);
                writer.writeEncoded(link.getDestinationUri());
            }
            if (!link.isComplete()) {
                writer.write("</span>");
            }
        } catch (OifException e) {
            writer.write(INVALID_DATA, locales);
        }
    }

    /**
     * True for any named source attribute except "blob"; it picks the prefix icon shown before a
     * superlink's source.
     */
    private boolean isLinkListAttribute(String attrName) {
        return attrName != null && !"blob".equals(attrName);
    }

    /**
     * Shows the object that links here. When its source is unreadable, only an unknown-type icon
     * with a localized tooltip and the source path are written, with no anchor.
     */
    private void renderSuperlink(
        RequestContext context, HtmlWriter writer, List locales, CMSuperlink superlink,
        boolean neverAppendEis) throws IOException
    {
        if (superlink.isSourceReadable()) {
            CMObjectHandle sourceHandle = superlink.getSourceObjectHandle();
            if (_linkButton != null) {
                LocalizedString title = new LocalizedMessage(
                        "link_follow_title", "com.belbelio.cm.htmlgui.browse.localizer");
                Map params = new HashMap();
                // Same key as PARAM_OBJECT_ID, so the link button reads the id the same way as in
                // renderCMObjectHandle.
                params.put("object", sourceHandle.getObjectId());
                Html.renderAnchor(context, writer, _linkButton, params, null, null, title, null);
            }
            writer.write("<img");
            Html.renderParam(writer, "src", BrowseUtil.getImageUri(
                    isLinkListAttribute(superlink.getSourceAttributeName())
                            ? "linklistPrefix.png"
                            : "emptyPrefix.png"));
            Html.renderParam(writer, "alt", superlink.getSourceAttributeName());
            writer.write(">");
            writer.write("<img");
            // The type icon is found by file name, so a type named "Document" gives
            // "Document.png".
            Html.renderParam(writer, "src", BrowseUtil.getImageUri(
                    superlink.getSourceObjectType().getName() + ".png"));
            Html.renderParam(writer, "alt", superlink.getSourceObjectType().getName());
            writer.write(">");
            Html.renderSpace(writer);
            writer.writeEncoded(superlink.getSourcePath());
            if (_linkButton != null) {
                writer.write("</a>");
            }
            // An empty display title adds nothing; otherwise it follows the path in parentheses.
            String title = superlink.getDisplayTitle();
            if (!"".equals(title)) {
                writer.write(" (");
                writer.writeEncoded(title);
                writer.write(")");
            }
        } else {
            writer.write("<img");
            Html.renderParam(writer, "src", BrowseUtil.getImageUri("unknownObjType.png"));
            LocalizedString title = new LocalizedMessage(
                    "unreadable_object_title", "com.belbelio.cm.htmlgui.browse.localizer");
            Html.renderParam(writer, "title", title.get(locales));
            writer.write(">");
            writer.writeEncoded(superlink.getSourcePath());
        }
    }

    private void renderCMAttributeHandle(
            RequestContext context, HtmlWriter writer, List locales, CMAttributeHandle attrHandle)
            throws IOException
    {
        try {
            // Only the localized display title is written, and a failed fetch gives INVALID_DATA.
            CMAttribute attr = attrHandle.fetchAttribute(null);
            writer.write(attr.getDisplayTitle(), locales);
        } catch (OifException e) {
            writer.write(INVALID_DATA, locales);
        }
    }

    /**
     * Object and link handles count as linked values, in addition to whatever the edit renderer
     * already treats so.
     */
    protected boolean hasLink(Object obj) {
        return (obj instanceof CMObjectHandle
                || obj instanceof CMLinkHandle
                || super.hasLink(obj));
    }

    /**
     * Order matters because a value matching an earlier branch never reaches the later ones. The
     * CMHandle branch only catches handles not handled above, and anything else goes to the edit
     * renderer. Delegated calls pass false for isList because the row markup is written here.
     */
    public void renderValue(RequestContext context, HtmlWriter writer, List locales, 
            Object value, boolean isList) throws IOException 
    {
        // In list mode each value becomes one table row, and renderCMLinkHandle may add a second
        // cell inside it.
        if (isList) {
            writer.write("<tr><td>");
        }
        if (value instanceof CMObjectHandle) {
            renderCMObjectHandle(context, writer, locales, (CMObjectHandle) value);
        } else if (value instanceof CMSimpleGroup) {
            super.renderValue(context, writer, locales, ((CMSimpleGroup) value).getDisplayTitle(), false);
        } else if (value instanceof CMLinkHandle) {
            renderCMLinkHandle(context, writer, locales, (CMLinkHandle) value, isList);
        } else if (value instanceof CMSuperlink) {
            renderSuperlink(context, writer, locales, (CMSuperlink) value, isList);
        } else if (value instanceof CMAttributeHandle) {
            renderCMAttributeHandle(context, writer, locales, (CMAttributeHandle) value);
        } else if (value instanceof CMPeopleHandle) {
            super.renderValue(context, writer, locales, ((CMPeopleHandle) value).getShortTitle(), false);
        } else if (value instanceof CMHandle) {
            super.renderValue(context, writer, locales, ((CMHandle) value).getIdentifier(), false);
        } else {
            super.renderValue(context, writer, locales, value, false);
        }
        if (isList) {
            writer.write("</td></tr>\n");
        }
    }

    /**
     * Returns null when the attribute parameter is absent or the text "null". Without a content
     * parameter the title is a localized message, so attribute "name" gives key "object_name".
     * With one, the attribute is fetched from the runtime manager, scoped to objClass when given,
     * and its display title is used. Fetch errors propagate as OifException.
     */
    protected LocalizedString getValueTitle(Map params) throws OifException {
        String attrName = (String) params.get("attribute");
        String className = (String) params.get("objClass");

        final LocalizedString title;
        if (attrName == null || "null".equals(attrName)) {
            title = null;
        } else {
            if (params.get(PARAM_CONTENT_ID) == null) { // is object attribute?
                title = new LocalizedMessage(
                        "object_" + attrName, "com.belbelio.cm.htmlgui.browse.localizer");
            } else {
                CMObjClass objClass = null;
                if (className != null) {
                    objClass = _rtcManager.fetchObjClass(className);
                }
                CMAttribute attr = _rtcManager.fetchAttribute(attrName, objClass);
                title = attr.getDisplayTitle();
            }
        }
        return title;
    }
}
