/*
 * Turns values into display strings. The public `Object` method picks a branch by runtime type. A
 * `Calendar` goes through the localizer; a `Boolean` is localized with "true" or "false" as the
 * key under this class; a `String` is HTML-encoded. A `List` has each element passed back through
 * the `Object` method and joined with ", ". Anything else goes through `toString`. Only the string
 * branch is encoded by this code; calendar and boolean results come back as the localizer gives
 * them, and a null value gives "".
 */
package com.belbelio.libs.htmlgui;

import com.belbelio.libs.collection.ListUtils;
import com.belbelio.libs.util.Localizer;
import com.belbelio.libs.util.StringUtils;
import com.belbelio.libs.xmlapi.XMLAPICalendar;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;

/**
 * Converts values into strings for HTML display; strings are HTML encoded.
 */
public class HtmlDisplayValue {
    public static String htmlDisplayValue(String text) {
        return StringUtils.getEncodedHTMLString(text);
    }
    
    /**
     * Keeps list order; a null element becomes "" and a nested list is joined recursively within
     * the outer result.
     */
    private static String htmlDisplayValue(List list, Localizer localizer) {
        Iterator i = list.iterator();
        List displayValues = new ArrayList(list.size());
        while (i.hasNext()) {
            displayValues.add(htmlDisplayValue(i.next(), localizer));
        }
        return ListUtils.join(displayValues, ", ");
    }


    /**
     * Encodes a XMLAPICalendar instance.
     */
    public static String htmlDisplayValue(XMLAPICalendar calendar) {
        // Uses the calendar's own user-config format without a localizer; the result is not
        // HTML-encoded here.
        return calendar != null ? calendar.getUserConfigFormatted() : "";
    }

    private static String htmlDisplayValue(Calendar calendar, Localizer localizer) {
        return calendar != null ? localizer.getLocalizedCalendar(calendar) : "";
    }
    
    private static String htmlDisplayValue(Boolean bool, Localizer localizer) {
        return bool != null ? localizer.getLocalizedString(
        		bool.toString(), 
        		HtmlDisplayValue.class) : "";
    }

    public static String htmlDisplayValue(Object value, Localizer localizer) {
        if (value != null) {
            if (value instanceof Calendar)
                return htmlDisplayValue((Calendar)value, localizer);
            if (value instanceof Boolean)
                return htmlDisplayValue((Boolean)value, localizer);
            else if (value instanceof String)
                return htmlDisplayValue((String)value);
            else if (value instanceof List)
                return htmlDisplayValue((List)value, localizer);
            // The `String` argument matches none of the typed private overloads, so it resolves to
            // this `Object` method, reaches the `String` branch and gets encoded.
            return htmlDisplayValue(value.toString(), localizer);
        }
        return "";
    }

    /**
     * The private constructor prevents instantiation; all methods are static.
     */
    private HtmlDisplayValue(){}
}
