/*
 * Wraps one content-version entry as a list node for the browser, with four columns whose values
 * all come from that entry. getPropertyValue answers the status, last-modified, valid-until and
 * title columns itself and hands any other column to the superclass. The icon prefix and the
 * rendering class both use isInactive, so an entry whose valid-until date has passed gets both the
 * inactive icon prefix and the "inactive" CSS class.
 */
package com.belbelio.cm.htmlgui.browse.object;

import com.belbelio.cm.htmlgui.browse.browser.ColumnSpecification;
import com.belbelio.cm.htmlgui.browse.browser.ViewConfig;
import com.belbelio.cm.htmlgui.browse.node.SimpleListNode;
import com.belbelio.libs.i18n.LocalizedMessage;
import com.belbelio.libs.i18n.LocalizedString;
import com.belbelio.libs.i18n.LocalizedText;
import com.belbelio.libs.oif.cm.CMContentVersionsEntry;
import com.belbelio.libs.oif.cm.CMObjectType;
import com.belbelio.libs.xmlapi.XMLAPICalendar;

import java.util.Arrays;
import java.util.List;

public class VersionEntryNode extends SimpleListNode {
    public static final String PROPERTY_KEY_CONTENT_TITLE = "contentTitle";

    public static final String PROPERTY_KEY_CONTENT_STATUS = "contentStatus";

    /**
     * Status column, built by the factory from its property key alone.
     */
    private static final ColumnSpecification STATUS =
            ColumnSpecification.createColumnSpec(PROPERTY_KEY_CONTENT_STATUS);

    /**
     * Title column, using the middle shortening strategy, so long titles are cut in the middle.
     */
    private static final ColumnSpecification CONTENT_TITLE =
            new ColumnSpecification(PROPERTY_KEY_CONTENT_TITLE,
                    ColumnSpecification.ShorteningStrategy.MIDDLE, true, 25,
                    false, true, false, true);

    /**
     * Columns in display order: status, last modified, valid until, title; getDefinedProperties
     * returns this same shared list.
     */
    private final static List DEFINED_PROPERTIES = Arrays
            .asList(new ColumnSpecification[] {STATUS, ColumnSpecification.LAST_MODIFIED,
                    ColumnSpecification.VALID_UNTIL, CONTENT_TITLE});

    private final CMContentVersionsEntry _entry;

    public VersionEntryNode(final CMContentVersionsEntry source, final CMObjectType type) {
        // The node's id is the entry's content id; the first argument is passed as null.
        super(null, source.getContentId());

        _entry = source;
    }

    public List getDefinedProperties() {
        return DEFINED_PROPERTIES;
    }

    public CMContentVersionsEntry getContentVersion() {
        return _entry;
    }

    public String getIconPrefix(final ViewConfig viewConfig) {
        return ObjectNode.getIconPrefix(isInactive(), false);
    }

    /**
     * Inactive only when a valid-until date exists and lies before the current time; a missing
     * calendar or date counts as active, so an entry that expired one second ago is inactive.
     */
    private boolean isInactive() {
        XMLAPICalendar validUntil = _entry.getValidUntilDate();
        return validUntil != null && validUntil.getDate() != null
                && validUntil.getDate().getTime() < System.currentTimeMillis();
    }

    public String getIconName(final boolean extended) {
        return ObjectNode.getIconName(_entry.getType(), false);
    }

    public String getStatusIconName() {
        // Only the statuses "edited" and "released" have their own icons; any other status, null
        // included, uses the superclass icon.
        if ("edited".equals(_entry.getContentStatus())) {
            return "ico_sted.png";
        } else if ("released".equals(_entry.getContentStatus())) {
            return "ico_stre.png";
        } else {
            return super.getStatusIconName();
        }
    }

    public Object getPropertyValue(
            final ColumnSpecification property, final List locales, final ViewConfig viewConfig) {
        // Columns are matched with equals against the column constants; unmatched columns fall
        // through to the superclass.
        if (ColumnSpecification.LAST_MODIFIED.equals(property)) {
            return _entry.getLastChangedDate();
        } else if (ColumnSpecification.VALID_UNTIL.equals(property)) {
            return _entry.getValidUntilDate();
        } else if (STATUS.equals(property)) {
            final String s = _entry.getContentStatus();
            // The raw status string serves as the message key in the browse localizer bundle.
            return new LocalizedMessage(s, "com.belbelio.cm.htmlgui.browse.localizer");
        } else if (CONTENT_TITLE.equals(property)) {
            // The title text is resolved for the caller's locale list.
            return new LocalizedText(_entry.getContentTitle(), true).get(locales);
        }

        return super.getPropertyValue(property, locales, viewConfig);
    }

    public LocalizedString getLabel(final boolean needsLongLabel, final ViewConfig viewConfig) {
        // The label is always the content title, whatever the needsLongLabel and viewConfig
        // arguments are.
        return new LocalizedText(_entry.getContentTitle());
    }

    public String getRenderingClass(ViewConfig viewConfig) {
        return isInactive() ? "inactive" : null;
    }
}
