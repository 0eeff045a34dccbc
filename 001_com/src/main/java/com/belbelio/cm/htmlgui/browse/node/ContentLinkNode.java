/*
 * Root list node for one content link that reads its columns from the link data: title,
 * destination without fragment, anchor and a localized target frame. An attention icon marks a
 * fetched link that is incomplete, and the node counts as invalid once the link data is deleted.
 */
package com.belbelio.cm.htmlgui.browse.node;

import com.belbelio.cm.htmlgui.browse.browser.ColumnSpecification;
import com.belbelio.cm.htmlgui.browse.browser.ViewConfig;
import com.belbelio.libs.i18n.LocalizedMessage;
import com.belbelio.libs.i18n.LocalizedString;
import com.belbelio.libs.i18n.LocalizedText;
import com.belbelio.libs.oif.cm.CMModifableLinkData;

import java.util.Arrays;
import java.util.List;

public class ContentLinkNode extends SimpleListNode {
    public static final ColumnSpecification TITLE_OR_ALT = new ColumnSpecification(
            "link_title_or_alt",
            ColumnSpecification.ShorteningStrategy.END, false, 37,
            false, true, false, true);
    public static final ColumnSpecification URI = new ColumnSpecification(
            "link_destination",
            ColumnSpecification.ShorteningStrategy.MIDDLE, true, 37,
            true, true, false, true);
    public static final ColumnSpecification FRAGMENT =
            ColumnSpecification.createTextColumnSpec("link_anchor");
    public static final ColumnSpecification TARGET_FRAME =
            ColumnSpecification.createTextColumnSpec("link_frame");
    /**
     * Column order for this node type, returned instead of the default Node columns.
     */
    private static final List DEFINED_PROPERTIES = Arrays.asList(new ColumnSpecification[] {
            TITLE_OR_ALT, URI, FRAGMENT, TARGET_FRAME});
    
    public static final String PREV_ATTENTION_IMAGE = "prev_attention.png";
    public static final String PREV_LINK_IMAGE = "prev_link.png";

    private CMModifableLinkData _linkData;
    private LocalizedString _humanReadableTarget;
    
    public ContentLinkNode(String name, CMModifableLinkData linkData) {
        // A null parent makes this a root node whose identifier is built from name alone.
        super(null, name);
        _linkData = linkData;
        // The label is computed once, with keepEmpty set, so a blank frame shows as empty text. A
        // frame changed later in the link data is not picked up.
        _humanReadableTarget = getHumanReadableTarget(
                _linkData.getTargetFrame(), true);
    }
    
    @Override
    public List getDefinedProperties() {
        return DEFINED_PROPERTIES;
    }

    public LocalizedString getLabel(boolean needsLongLabel,
            ViewConfig viewConfig) {
        return new LocalizedText(_linkData.getTitle());
    }

    public boolean isValid() {
        return !_linkData.isDeleted();
    }

    public String getIconName(boolean extended) {
        // Returns the attention image only for a fetched link that is not complete, and null
        // otherwise.
        return _linkData.fetchLink() != null && !_linkData.fetchLink().isComplete()
                ? PREV_ATTENTION_IMAGE
                : null;
    }
    
    public CMModifableLinkData getLinkData() {
        return _linkData;
    }

    public Object getPropertyValue(ColumnSpecification prop, List locales,
            ViewConfig viewConfig) {
        if (TITLE_OR_ALT.equals(prop)) {
            // TITLE_OR_ALT is answered by the base class as TITLE_CLIPPED, which gives the link
            // title. Unlike the other link columns, it therefore yields null once the link is
            // deleted.
            prop = ColumnSpecification.TITLE_CLIPPED;
        } else if (URI.equals(prop)) {
            return _linkData.getUri().getValueWithoutFragment();
        } else if (FRAGMENT.equals(prop)) {
            return _linkData.getAnchor();
        } else if (TARGET_FRAME.equals(prop)) {
            return _humanReadableTarget.get(locales);
        }
        return super.getPropertyValue(prop, locales, viewConfig);
    }
    
    /**
     * Trims the target. An empty value gives the link_target_none message unless keepEmpty is set.
     * A value starting with an underscore is used as a message key, and anything else is shown as
     * the untrimmed text. For example, a null target gives empty text with keepEmpty true and
     * link_target_none with keepEmpty false, and ' _top ' becomes the key _top.
     */
    public static LocalizedString getHumanReadableTarget(String target,
            boolean keepEmpty) {
        String value = target == null ? "" : target.trim();
        LocalizedString label;
        if (value.length() == 0 && !keepEmpty) {
            label = new LocalizedMessage("link_target_none",
                    "com.belbelio.cm.htmlgui.browse.localizer");
        } else if (value.startsWith("_")) {
            label = new LocalizedMessage(value,
                    "com.belbelio.cm.htmlgui.browse.localizer");
        } else {
            label = new LocalizedText(target == null ? "" : target);
        }
        return label;
    }
}
