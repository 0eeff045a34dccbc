/*
 * Shows one CMReminder as a row in a browser list. The node id is the reminded object's id. The
 * icon and rendering class come from the object type and from the reminder's active and mirror
 * flags. getPropertyValue maps column keys to the comment, the recipient text, a relative start
 * date and the path, and passes any other key to the superclass. formatRecipients is a public
 * static helper that needs no node instance.
 */
package com.belbelio.cm.htmlgui.browse.object;

import com.belbelio.cm.htmlgui.browse.browser.ColumnSpecification;
import com.belbelio.cm.htmlgui.browse.browser.ViewConfig;
import com.belbelio.cm.htmlgui.browse.component.RelativeDate;
import com.belbelio.cm.htmlgui.browse.node.ObjectPathProvidingNode;
import com.belbelio.cm.htmlgui.browse.node.SimpleListNode;
import com.belbelio.libs.oif.OifException;
import com.belbelio.libs.oif.cm.CMObjectHandle;
import com.belbelio.libs.oif.cm.CMPeopleHandle;
import com.belbelio.libs.oif.cm.CMReminder;

import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class ReminderNode extends SimpleListNode implements ObjectHandler,
    ObjectPathProvidingNode {

    private static final String PROPERTY_KEY_FROM = "reminder_from";
    private static final String PROPERTY_KEY_RECIPIENTS = "reminder_recipients";

    /**
     * Recipients column with explicit settings; the FROM column uses the defaults from
     * createColumnSpec.
     */
    public static final ColumnSpecification RECIPIENTS =
        new ColumnSpecification(PROPERTY_KEY_RECIPIENTS,
            ColumnSpecification.ShorteningStrategy.NONE, false,
            0, false, false, false, true);
    public static final ColumnSpecification FROM =
        ColumnSpecification.createColumnSpec(PROPERTY_KEY_FROM);
    private final CMReminder _reminder;

    /**
     * The reminder is dereferenced here, so it must not be null.
     */
    public ReminderNode(CMReminder reminder) {
        super(null, reminder.getObjectHandle().getObjectId());
        _reminder = reminder;
    }

    /**
     * The extended argument is ignored; false is always passed on.
     */
    public String getIconName(boolean extended) {
        return ObjectNode.getIconName(_reminder.getObjectType(), false);
    }

    public String getIconPrefix(ViewConfig viewConfig) {
        // The first argument is the negation of isActive, so inactive reminders get the inactive
        // icon prefix.
        return ObjectNode.getIconPrefix(!_reminder.isActive(), _reminder.isMirror());
    }

    public CMObjectHandle getObjectHandle() {
        return _reminder.getObjectHandle();
    }

    public String getPath() {
        return _reminder.getPath();
    }

    public String getInfo(List locales) {
        return getPath();
    }

    /**
     * Keys are checked in order against two constants and two literal keys; any other key falls
     * through to the superclass.
     */
    public Object getPropertyValue(
        ColumnSpecification property, List locales, ViewConfig viewConfig) {
        if (property.getKey().equals("node-comment")) {
            return _reminder.getComment();
        }
        if (property.getKey().equals(PROPERTY_KEY_RECIPIENTS)) {
            return formatRecipients(_reminder.getRecipients(), locales);
        }
        if (property.getKey().equals(PROPERTY_KEY_FROM)) {
            return new RelativeDate("com.belbelio.cm.htmlgui.browse.localizer",
                _reminder.getFrom());
        }
        if (property.getKey().equals("node-path")) {
            return getPath();
        }
        return super.getPropertyValue(property, locales, viewConfig);
    }

    /**
     * Joins the recipients with ", " in set iteration order; an empty set gives "". When fetching
     * a recipient fails, its short title is used instead, so a failure on the second of two
     * recipients gives "long title A, short title B".
     */
    public static String formatRecipients(Set recipients, List locales) {
        StringBuffer result = new StringBuffer();
        for (Iterator i = recipients.iterator(); i.hasNext();) {
            if (result.length() > 0) {
                result.append(", ");
            }
            CMPeopleHandle handle = (CMPeopleHandle) i.next();
            try {
                result.append(handle.fetchPeople().getLongTitle().get(locales));
            } catch (OifException e) {
                result.append(handle.getShortTitle());
            }
        }
        return result.toString();
    }

    /**
     * Null means no extra class; inactive reminders get "inactive".
     */
    public String getRenderingClass(ViewConfig viewConfig) {
        return _reminder.isActive() ? null : "inactive";
    }
}
