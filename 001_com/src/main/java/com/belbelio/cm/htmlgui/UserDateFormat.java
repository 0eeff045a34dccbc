/*
 * Turns the date and time format a user chose in the preferences into a SimpleDateFormat.
 * getInstance looks up the user's format name in the system configuration's table of valid output
 * formats. The constructor then translates that strftime-style string with % directives into a
 * SimpleDateFormat pattern for the user's locale. Known directives map to pattern letters, and
 * every other character is wrapped in single quotes so it prints literally.
 */
package com.belbelio.cm.htmlgui;

import com.belbelio.libs.htmlgui.SystemInfo;
import com.belbelio.libs.htmlgui.UserInfo;
import com.belbelio.libs.jif.ConfigAccessor;
import com.belbelio.libs.jif.SystemConfigAccessor;
import com.belbelio.libs.util.LocalizableException;
import com.belbelio.libs.util.XmlConfig;
import com.belbelio.libs.xmlapi.XMLAPIAuthenticationException;

import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * Date formatter for the user-specific date/time format chosen in the GUI
 *
 */
public class UserDateFormat extends SimpleDateFormat {
    private static final long serialVersionUID = -4955451203062017872L;

    private static final String KEY_DATE_FORMAT_NAME =
        "dateTimeOutputFormatName";
    private static final String KEY_VALID_DATE_FORMATS =
        "export.validDateTimeOutputFormats";

    /**
     * Package-private; takes a %-style format string, not a SimpleDateFormat pattern, and
     * translates it before the superclass sees it.
     */
    UserDateFormat(String pattern, Locale locale) {
        super(getSimpleDateFormatPattern(pattern), locale);
    }

    /**
     * Constructs a date formatter in accordance with the preferences of the
     * specified user.
     *
     * @param userInfo Provider of the date format, locale, and client
     * @throws LocalizableException In case of communication problems with the
     *                              CMS
     */
    public static UserDateFormat getInstance(UserInfo userInfo)
            throws LocalizableException {
        return new UserDateFormat(getFormatString(userInfo),
                userInfo.getLocale());
    }

    private static String getFormatString(UserInfo userInfo)
            throws LocalizableException, XMLAPIAuthenticationException {
        ConfigAccessor accessor
                = new SystemConfigAccessor(
                                SystemInfo.getInstance().getXmlapiConfig(),
                                userInfo.getClient());
        // The format name from the user's preferences is the key into the table of valid formats
        // read from the system configuration.
        XmlConfig config = accessor.getElements(KEY_VALID_DATE_FORMATS);
        String formatName
                = userInfo.getPreferences().getValue(KEY_DATE_FORMAT_NAME);

        return config.getValue(formatName);
    }

    private static String getSimpleDateFormatPattern(String formatString) {
        // Walks the string once with two flags. isMarkup is set after a '%', so the next character
        // is read as a directive, and isQuoted records whether a quote is open. A quote is opened
        // just before the first literal and closed before the next pattern letter or at the end.
        // Example: "%d.%m.%Y %H:%M" becomes "dd'.'MM'.'yyyy' 'HH':'mm".
        StringBuffer out = new StringBuffer();
        boolean      isQuoted = false, isMarkup = false;

        for (int i = 0;  i < formatString.length();  i++) {
            char c = formatString.charAt(i);
            if (isMarkup) {
                String  replacement;
                boolean wantsQuoting = false;

                switch (c) {
                    case 'y':
                        replacement = "yy";
                        break;
                    case 'Y':
                        replacement = "yyyy";
                        break;
                    case 'm':
                        replacement = "MM";
                        break;
                    case 'b':
                    case 'h':
                        replacement = "MMM";
                        break;
                    case 'B':
                        replacement = "MMMM";
                        break;
                    case 'd':
                        replacement = "dd";
                        break;
                    case 'j':
                        replacement = "DDD";
                        break;
                    case 'W':
                        replacement = "ww";
                        break;
                    case 'a':
                        replacement = "EEE";
                        break;
                    case 'A':
                        replacement = "EEEE";
                        break;
                    // The case is swapped here: lower z, the numeric offset, maps to Z, and upper
                    // Z, the zone name, maps to z.
                    case 'z':
                        replacement = "Z";
                        break;
                    case 'Z':
                        replacement = "z";
                        break;
                    case 'H':
                        replacement = "HH";
                        break;
                    case 'I':
                        replacement = "hh";
                        break;
                    case 'p':
                        replacement = "a";
                        break;
                    case 'M':
                        replacement = "mm";
                        break;
                    case 'S':
                        replacement = "ss";
                        break;
                    // "%%" stands for a literal percent sign, written inside quotes.
                    case '%':
                        replacement = "%";
                        wantsQuoting = true;
                        break;
                    // An unknown directive is kept literally with its percent sign, so "%q" prints
                    // as %q.
                    default:
                        replacement = new StringBuffer().append("%").append(c)
                                .toString();
                        wantsQuoting = true;
                        break;
                }

                if (wantsQuoting) {
                    if (! isQuoted) {
                        out.append('\'');
                        isQuoted = true;
                    }
                } else {
                    if (isQuoted) {
                        out.append('\'');
                        isQuoted = false;
                    }
                }
                out.append(replacement);

                isMarkup = false;
            } else {
                if (c == '%') {
                    isMarkup = true;
                } else if (c == '\'') {
                    // A literal apostrophe becomes the doubled '' that SimpleDateFormat reads as
                    // one quote, both inside and outside a quoted run.
                    out.append("''");
                } else {
                    if (! isQuoted) {
                        out.append('\'');
                        isQuoted = true;
                    }
                    out.append(c);
                }
            }
        }
        // A trailing '%' only sets isMarkup and adds nothing; an open quoted run is closed here so
        // the pattern's quotes stay balanced.
        if (isQuoted) {
            out.append('\'');
        }

        return out.toString();
    }
}
