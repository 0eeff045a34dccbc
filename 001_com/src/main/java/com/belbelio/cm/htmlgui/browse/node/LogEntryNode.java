/*
 * Read-only list node for one log entry that exposes its time, type, user login, receiver and text
 * as columns. Every column other than the time is read from the entry as a string, through a field
 * name.
 */
package com.belbelio.cm.htmlgui.browse.node;

import com.belbelio.cm.htmlgui.browse.browser.ColumnSpecification;
import com.belbelio.cm.htmlgui.browse.browser.ViewConfig;
import com.belbelio.libs.i18n.LocalizedMessage;
import com.belbelio.libs.i18n.LocalizedString;
import com.belbelio.libs.i18n.LocalizedText;
import com.belbelio.libs.oif.cm.CMLogEntry;

import java.util.Arrays;
import java.util.List;

public class LogEntryNode extends SimpleListNode {

    public static final ColumnSpecification TIMESTAMP =
            new ColumnSpecification("logTime", ColumnSpecification.ShorteningStrategy.NONE,
                    false, 0, false, true, false, false);
    private static final ColumnSpecification ACTION =
            new ColumnSpecification("logType", ColumnSpecification.ShorteningStrategy.NONE,
                    true, 0, false, true, false, false);
    private static final ColumnSpecification LOGIN =
            new ColumnSpecification("userLogin", ColumnSpecification.ShorteningStrategy.NONE,
                    true, 0, false, true, true, false);
    private static final ColumnSpecification RECEIVER_LOGIN =
            new ColumnSpecification("receiver", ColumnSpecification.ShorteningStrategy.NONE, true,
                    0, false, true, true, false);

    public static final ColumnSpecification TEXT =
            ColumnSpecification.createTextColumnSpec("logText");

    /**
     * These five columns, in this order, are returned instead of the default Node columns.
     */
    private static final List DEFINED_PROPERTIES = Arrays.asList(
            new ColumnSpecification[] {TIMESTAMP, ACTION, LOGIN, RECEIVER_LOGIN, TEXT});

    private CMLogEntry _entry;

    public LogEntryNode(CMLogEntry logEntry, String name) {
        super(null, name);
        _entry = logEntry;
    }

    public List getDefinedProperties() {
        return DEFINED_PROPERTIES;
    }
    

    public String getIconName(boolean extended) {
        return null;
    }




    /**
     * The time column returns the entry's log time object directly. Login, type, receiver and text
     * each read the field of the same name as their column. The type string serves as a key in the
     * browse localizer, so that column yields a LocalizedMessage rather than a String: a logType
     * value X gives the message X from that bundle. Other columns fall back to the base node
     * columns.
     */
    public Object getPropertyValue(ColumnSpecification prop, List locales, ViewConfig viewConfig) {
        String field = null;
        if (TIMESTAMP.equals(prop)) {
            return _entry.getLogTime();
        } else if (LOGIN.equals(prop)) {
            field = "userLogin"; 
        } else if (ACTION.equals(prop)) {
            field = "logType";
        } else if (RECEIVER_LOGIN.equals(prop)) {
            field = "receiver";
        } else if (TEXT.equals(prop)) {
            field = "logText";
        }
        if (field != null) {
            String result = _entry.getStringValueForField(field);
            if (field.equals("logType")) {
                return new LocalizedMessage(result,
                        "com.belbelio.cm.htmlgui.browse.localizer");
            } else {
                return result;
            }
        }
        return super.getPropertyValue(prop, locales, viewConfig);
    }

    
    public LocalizedString getLabel(boolean needsLongLabel, ViewConfig viewConfig) {
        // The label is the logTime field as plain text, whether a short or a long label is
        // requested.
        return new LocalizedText(_entry.getStringValueForField("logTime"));
    }

}
