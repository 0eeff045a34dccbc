/*
 * Edits a date as text in a combo field, using the given format to display values and a strict
 * two-digit-year form of that pattern to parse typed input. When parsing with that form fails, a
 * format guessed from the text is tried before the input is rejected with the localized
 * invalid-date error. Blank input is handed to the parent's processInput. The subpage data wraps
 * the parent's value, cast to a Date, in a DateSelectPage.Data.
 */
package com.belbelio.cm.htmlgui.browse.component;

import com.belbelio.libs.i18n.LocalizedMessage;
import com.belbelio.libs.i18n.LocalizedString;
import com.belbelio.libs.page.IllegalInputException;
import com.belbelio.libs.util.StringUtils;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Field w/ dropdown to edit a Date.
 */
public class DateField extends ComboField {
    private final SimpleDateFormat _format;

    public DateField(String name, LocalizedString label, SimpleDateFormat format) {
        super(name, label, "DateSelection", -1, -1);
        _format = format;
    }

    protected String computeRawValue(Object value) {
        if (value instanceof Date) return formatDate((Date)value);
        // Only Date values can be turned into raw text; any other type is rejected with its class
        // name in the message.
        throw new IllegalArgumentException(
                "Unsupported value type " + value.getClass().getName() + ".");
    }

    protected Object createSubpageData() throws IllegalStateException {
        return new DateSelectPage.Data((Date)super.createSubpageData());
    }

    public DateFormat getInputDateFormat() {
        // Shortening yyyy to yy turns e.g. dd.MM.yyyy into dd.MM.yy. SimpleDateFormat then places
        // exactly two digits in its default century window and still reads four-digit years
        // literally, so both forms parse. A new instance is built on each call.
        SimpleDateFormat inputFormat = new SimpleDateFormat(_format.toPattern().replaceAll("yyyy", "yy"));
        // Non-lenient parsing rejects out-of-range fields such as day 32 instead of rolling them
        // into the next month.
        inputFormat.setLenient(false);
        return inputFormat;
    }

    public String formatDate(Date date) {
        return _format.format(date);
    }

    protected Object processInput() throws IllegalInputException {
        String s = getRawValue().trim();
        if (s.length() == 0) return super.processInput();
        return dateFromString(s, getInputDateFormat());
    }

    protected String getSelectButtonImageName() {
        return "btn_date.png";
    }

    public static Date dateFromString(String s, DateFormat defaultFormat)
            throws IllegalInputException {
        s = s.trim();
        try {
            return defaultFormat.parse(s);
        } catch (ParseException e) {
            try {
                // The fallback format is chosen from the text itself; only when it also fails does
                // the user get the invalid-date error.
                return StringUtils.guessDateFormat(s).parse(s);
            } catch (ParseException e1) {
                throw new IllegalInputException(
                        new LocalizedMessage("error_invalid_date",
                                "com.belbelio.cm.htmlgui.browse.localizer"));
            }
        }
    }
}
