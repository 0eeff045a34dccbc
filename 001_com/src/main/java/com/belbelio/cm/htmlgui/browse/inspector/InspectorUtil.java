/*
 * Turns content-management attribute values into what the inspector templates consume: a raw
 * value, and a short display string for most types. computeRawValue dispatches on the attribute
 * value type and hands link lists to computeLinkListRawValue. That method fetches all missing
 * links in one batch through the session's object manager, then resolves each link into a LinkTool
 * with pre-rendered icon, URI and follow-link markup. The follow-link markup is produced by
 * renderImageMap. computeDisplayValue builds the short string, capping html, string and text
 * values at MAX_DISPLAY_VALUE_LENGTH.
 */
package com.belbelio.cm.htmlgui.browse.inspector;

import com.belbelio.cm.htmlgui.browse.Html;
import com.belbelio.cm.htmlgui.browse.component.LinkField;
import com.belbelio.libs.htmlgui.SessionData;
import com.belbelio.libs.i18n.LocalizedMessage;
import com.belbelio.libs.i18n.LocalizedString;
import com.belbelio.libs.oif.OifException;
import com.belbelio.libs.oif.PseudoUri;
import com.belbelio.libs.oif.cm.CMAttributeValue;
import com.belbelio.libs.oif.cm.CMContent;
import com.belbelio.libs.oif.cm.CMDateValue;
import com.belbelio.libs.oif.cm.CMEnumValue;
import com.belbelio.libs.oif.cm.CMHtmlValue;
import com.belbelio.libs.oif.cm.CMLink;
import com.belbelio.libs.oif.cm.CMLinkData;
import com.belbelio.libs.oif.cm.CMLinkHandle;
import com.belbelio.libs.oif.cm.CMLinkListValue;
import com.belbelio.libs.oif.cm.CMMultiEnumValue;
import com.belbelio.libs.oif.cm.CMObject;
import com.belbelio.libs.oif.cm.CMObjectHandle;
import com.belbelio.libs.oif.cm.CMObjectManager;
import com.belbelio.libs.oif.cm.CMStreamableBinaryValue;
import com.belbelio.libs.oif.cm.CMStringValue;
import com.belbelio.libs.oif.cm.CMTextValue;
import com.belbelio.libs.page.HtmlWriter;
import com.belbelio.libs.page.RequestContext;
import com.belbelio.libs.page.Util;

import java.io.IOException;
import java.io.StringWriter;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class InspectorUtil {
    /**
     * Passed as the length limit to Util's html and text display helpers; date, enum, binary and
     * multi-enum display values are not capped by it.
     */
    private static final int MAX_DISPLAY_VALUE_LENGTH = 80;

    /**
     * Title of the follow-link image map when PseudoUri classifies the target URL as internal.
     */
    public static final LocalizedString FOLLOW_THE_LINK = new LocalizedMessage(
        "link_follow_title",
        "com.belbelio.cm.htmlgui.browse.localizer");

    /**
     * Title of the follow-link image map when the target URL is not internal.
     */
    public static final LocalizedString FOLLOW_THE_EXTERNAL_LINK = new LocalizedMessage(
        "link_follow_external_title",
        "com.belbelio.cm.htmlgui.browse.localizer");

    /**
     * Returns one LinkTool per CMLinkData, in input order. If fetching a link throws OifException,
     * the link keeps its raw URI, counts as an unknown target and gets null source and target
     * handles. Its follow-link markup is then null as well.
     */
    static List computeLinkListRawValue(
        List links,
        RequestContext context,
        ValueInspector inspector)
        throws OifException
    {
        // Handles are collected first so all missing links are fetched in a single call below,
        // before each fetchLink in the second loop.
        List linkHandles = new ArrayList(links.size());
        for (Iterator iter = links.iterator(); iter.hasNext();) {
            CMLinkData linkData = (CMLinkData) iter.next();
            linkHandles.add(linkData.getLinkHandle());
        }

        // The object manager comes from the current session's user info, so this must run where
        // SessionData has a current instance.
        CMObjectManager objectManager = SessionData.getInstance().getUserInfo().getObjectManager();
        //FIXME what if this fails?
        objectManager.fetchMissingLinks(linkHandles);

        // The handle list is only needed for the batch fetch.
        linkHandles = null;

        final List rawValues = new ArrayList(links.size());
        for (Iterator iter = links.iterator(); iter.hasNext();) {
            CMLinkData linkData = (CMLinkData) iter.next();
            CMObjectHandle _sourceObjectHandle = null;
            CMObjectHandle _targetObjectHandle = null;
            // Taken before the fetch so it is available even when the fetch fails; it becomes both
            // the display URI and the fallback url.
            String destinationUrl = linkData.getUri().toString();
            String title = linkData.getTitle();
            // An empty title is turned into null so LinkTool receives a single "no title" value.
            if ("".equals(title)) {
                title = null;
            }

            String url = null;
            // Both flags keep these defaults only if fetching the link throws; a successful fetch
            // sets makeBlankTarget to false and derives unknownLinkTarget from completeness.
            boolean makeBlankTarget = true;
            boolean unknownLinkTarget = true;

            LinkField.LinkIcon icon = new LinkField.LinkIcon();

            try {
                final CMLinkHandle lh = linkData.getLinkHandle();
                final CMLink link = lh.fetchLink();

                icon.setIsResolved(link.isComplete());
                icon.setIsImageLink(link.isImageInlineReferenceLink());
                icon.setIsNpsobjLink(
                    link.isIncludeLink()
                        || link.isContextLink()
                        || link.isDynamicLink());

                // An incomplete link counts as an unknown target. Its url may still be set, but
                // the check below then skips the follow-link markup.
                unknownLinkTarget = ! link.isComplete();

                final CMObjectHandle dest = link.getDestinationObjectHandle();

                if (dest == null) {
                    if (unknownLinkTarget) {
                        url = destinationUrl;
                    } else {
                        try { 
                            final URI uri = new URI(destinationUrl);
                            if (! uri.isOpaque()) {
                                url = destinationUrl;
                            }
                        } catch (URISyntaxException ee) {
                            // ignore
                        }
                    }
                } else {
                    // Links to an object are followed inside the browser: the url is the browse
                    // button's href for the current page, with the "object" argument set to the
                    // destination object id.
                    final String objId = dest.getObjectId();
                    Map args = new HashMap();

                    args.put("object", objId);

                    url =
                        inspector.getBrowseButton().getHrefUri(context.getPage(), args);
                }

                // Reached only after a successful fetch, so renderImageMap gets the named window
                // instead of "_blank" for resolved links.
                makeBlankTarget = false;

                // Both handles stay null when the fetch fails and are handed to LinkTool as such.
                _sourceObjectHandle = link.getSourceObjectHandle();
                _targetObjectHandle = link.getDestinationObjectHandle();


            } catch (OifException e) {
                // Unknown link destination.

                url = destinationUrl;
            }

            // Each fragment is written into a fresh StringWriter through its own HtmlWriter, and
            // that writer is closed before the buffer is read.
            StringWriter tmpStringWriter;
            HtmlWriter  tmpHtmlOut;
            try {
                tmpStringWriter = new StringWriter();
                tmpHtmlOut = new HtmlWriter(tmpStringWriter);
                icon.render(context, tmpHtmlOut);
                tmpHtmlOut.close();
                final String iconMarkup = tmpStringWriter.toString();

                tmpStringWriter = new StringWriter();
                tmpHtmlOut = new HtmlWriter(tmpStringWriter);
                // The raw URI is written through writeEncoded, so displayUri holds encoded markup
                // rather than the plain URI.
                tmpHtmlOut.writeEncoded(destinationUrl);
                tmpHtmlOut.close();
                final String displayUri = tmpStringWriter.toString();

                String followLinkMarkup = null;
                // The follow button requires both a url and a complete link. A failed fetch, an
                // incomplete link or an opaque external URI all leave followLinkMarkup null.
                if (url != null && !unknownLinkTarget) {
                    tmpStringWriter = new StringWriter();
                    tmpHtmlOut = new HtmlWriter(tmpStringWriter);
                    renderImageMap(context, tmpHtmlOut, url, makeBlankTarget);
                    tmpHtmlOut.close();
                    followLinkMarkup = tmpStringWriter.toString();
                }
                rawValues.add(new LinkTool(
                    inspector,
                    context,
                    iconMarkup,
                    displayUri,
                    title,
                    followLinkMarkup,
                    ! unknownLinkTarget,
                    _sourceObjectHandle,
                    _targetObjectHandle));
            } catch (IOException e) {
                // Writing goes to in-memory StringWriters; an IOException is rethrown unchecked
                // because the method only declares OifException.
                throw new RuntimeException(e);
            }
        }
        return rawValues;
    }

    /**
     * Render a page-unique image map for a link which contains a
     * hidden area for a sighted escape and an alt image for unsighted
     * users.
     *
     * Such image map must be rendered each time referring to it's data.
     *
     * @param context the request context
     * @param out the writer to write out data to
     * @param url the raw url of the pointer
     * @param makeBlankTarget whether to open a new window
     * @throws IOException if anything goes wrong
     */
    public static void renderImageMap(
        RequestContext context,
        HtmlWriter out,
        String url,
        boolean makeBlankTarget
    )
        throws IOException
    {
        // The map name must be unique within the page because the img below refers to it through
        // usemap; two links sharing a name would share one map.
        final String name = context.getUniqueId();
        // Decides both the title text and the button image: internal targets get FOLLOW_THE_LINK
        // and btn_link.png, others get FOLLOW_THE_EXTERNAL_LINK and btn_external.png.
        final boolean internal = new PseudoUri(url).isInternal();
        out.write("<map");
            Html.renderParam(out, "name", name);
            Html.renderParam(out, "style", "display:none");
            out.write("><area");
                // The href is built by Html.getWindowOpenHref. The target window is "_blank" when
                // makeBlankTarget is set, otherwise the fixed window name "_npsNa".
                Html.renderParam(
                    out,
                    "href",
                    Html.getWindowOpenHref(
                        url,
                        makeBlankTarget ? "_blank" : "_npsNa",
                        null));
                Html.renderParam(out, "alt", "&gt;");
                final String title =
                    (internal ? FOLLOW_THE_LINK : FOLLOW_THE_EXTERNAL_LINK).get(
                        context.getPreferredLocales());
                Html.renderParam(out, "title", title);
                // The clickable area is the 32 by 32 pixel square from 0,0 to 31,31 inclusive at
                // the image's top-left corner.
                Html.renderParam(out, "coords", "0,0,31,31");
            out.write("></map><img");
                Html.renderParam(out, "usemap", "#" + name);
                Html.renderParam(out, "style", "vertical-align:middle");
                Html.renderParam(out, "alt", "&gt;");
                Html.renderParam(out, "title", title);
                // The image path is the servlet context path followed by the theme's URI for the
                // chosen button image.
                Html.renderParam(
                    out,
                    "src",
                    context.getRequest().getContextPath()
                        + SessionData.getInstance().getTheme().getImageUri(
                          internal ? "btn_link.png" : "btn_external.png"));
        out.write(">");
    }

    /**
     * Returns null for a null attribute value and for the attribute named "blob". Link lists
     * become a list of LinkTool objects. Date, html, string, text, enum and multi-enum values pass
     * through unchanged. Any other type, including a binary value under another name, throws
     * IllegalStateException.
     */
    static Object computeRawValue(
        RequestContext context,
        ValueInspector inspector,
        CMAttributeValue attrValue)
        throws OifException
    {
        Object rawValue = null;
        if (attrValue != null) {
            final String name = attrValue.getName();
            if ("blob".equals(name)) {
                rawValue = null;
            } else {
                Object nativeValue = attrValue.getDisplayValue();
                if (attrValue instanceof CMLinkListValue) {
                    rawValue =
                        computeLinkListRawValue(
                            (List) nativeValue,
                            context,
                            inspector);
                } else if (attrValue instanceof CMDateValue) {
                    rawValue = nativeValue;
                } else if (attrValue instanceof CMHtmlValue) {
                    rawValue = nativeValue;
                } else if (attrValue instanceof CMStringValue) {
                    rawValue = nativeValue;
                } else if (attrValue instanceof CMTextValue) {
                    rawValue = nativeValue;
                } else if (attrValue instanceof CMEnumValue) {
                    rawValue = nativeValue;
                } else if (attrValue instanceof CMMultiEnumValue) {
                    rawValue = nativeValue;
                } else {
                    throw new IllegalStateException(
                        "implementation error: unhandled attrValue of "
                            + attrValue.getClass().toString()
                            + " for attribute " + name);
                }
            }
        }

        return rawValue;
    }

    /**
     * For "blob" the value shown is the content's localized body display, not the attribute's own
     * value. Link lists throw IllegalArgumentException, so callers must use computeRawValue for
     * them. A null attribute value yields null.
     */
    static String computeDisplayValue(
        RequestContext context,
        ValueInspector inspector,
        List locales,
        CMObject object,
        CMContent content,
        CMAttributeValue attrValue)
    {
        String displayValue = null;
        if (attrValue != null) {
            Object nativeValue;
            final String name = attrValue.getName();
            if ("blob".equals(name)) {
                nativeValue = content.getBodyDisplay().get(locales);
            } else {
                nativeValue = attrValue.getDisplayValue();
            }

            if (attrValue instanceof CMLinkListValue) {
                throw new IllegalArgumentException("There is no such thing as a display value for link list.");
            } else if (attrValue instanceof CMDateValue) {
                // A null date gives a null display value instead of a formatted one.
                if (nativeValue != null) {
                    displayValue =
                    	new DisplayDate("com.belbelio.cm.htmlgui.browse.localizer",(Date) nativeValue)
                    		.get(locales);
                }
            } else if (attrValue instanceof CMHtmlValue) {
                // Html and string values share the html helper; only text values go through
                // computeTextDisplayValue below.
                displayValue =
                    Util.computeHtmlDisplayValue(
                        (String) nativeValue,
                        MAX_DISPLAY_VALUE_LENGTH);
            } else if (attrValue instanceof CMStringValue) {
                displayValue =
                    Util.computeHtmlDisplayValue(
                        (String) nativeValue,
                        MAX_DISPLAY_VALUE_LENGTH);
            } else if (attrValue instanceof CMTextValue) {
                displayValue =
                    Util.computeTextDisplayValue(
                        (String) nativeValue,
                        MAX_DISPLAY_VALUE_LENGTH);
            } else if (attrValue instanceof CMEnumValue) {
                displayValue = (String) nativeValue;
            } else if (attrValue instanceof CMStreamableBinaryValue) {
                // Reached for binary values, whose native value here is the content body display
                // when the attribute is named "blob".
                displayValue = (String) nativeValue;
            } else if (attrValue instanceof CMMultiEnumValue) {
                displayValue = Util.computeListDisplayValue((List) nativeValue);
            } else {
                throw new IllegalStateException(
                    "implementation error: unhandled attrValue of "
                        + attrValue.getClass().toString()
                        + " for attribute " + name);
            }
        }

        return displayValue;
    }
}
