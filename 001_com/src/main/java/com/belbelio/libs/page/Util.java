/*
 * Static helpers for page names, page URIs and display strings. Names are limited to ASCII
 * letters, digits, '-' and '_', and makeSafeName turns any string into such a name by escaping
 * other characters. The URI builders start from either a given URI or the context path from
 * SystemInfo, then append path info, query parameters and an anchor, in that order. The display
 * helpers shorten raw values with an ellipsis, and return a single space for null.
 */
package com.belbelio.libs.page;

import com.belbelio.libs.htmlgui.SystemInfo;
import com.belbelio.libs.util.StringUtils;

import java.net.URI;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class Util {

    /**
     * Result of the display helpers for a null value: one space, not an empty string.
     */
    public static final String UNDEFINED = " ";

    /**
     * Counts against maxLength, so four characters of each limit go to this suffix.
     */
    private static final String ELLIPSIS = " ...";

    private static final char ESCAPE = '_';

    /**
     * Accepts only ASCII letters, digits, '-' and '_'; every other character is escaped by
     * makeSafeName.
     */
    private static boolean isValidChar(char c) {
        return (
                ((c >= 'a') && (c <= 'z')) ||
                ((c >= 'A') && (c <= 'Z')) ||
                ((c >= '0') && (c <= '9')) ||
                (c == '-') ||
                (c == '_')
            ) && (c != '.');
    }

    /**
     * An empty name or any rejected character throws IllegalArgumentException, and a null name
     * fails at length().
     */
    public static void checkName(String name) throws IllegalArgumentException {
        int length = name.length();
        if (length == 0) throw new IllegalArgumentException("The name is empty");
        for (int i = 0; i < length; i++) {
            char c = name.charAt(i);
            if (!isValidChar(c)) throw new IllegalArgumentException("The name contains an illegal character: " + name);
        }
    }

    /**
     * '_' becomes three underscores, and any other rejected character becomes its lowercase hex
     * code between underscores, e.g. '.' (0x2e) gives "_2e_" and a space gives "_20_". Each output
     * character passes isValidChar, but an empty input gives "", which checkName rejects.
     */
    public static String makeSafeName(String originalName) {
        StringBuffer sb = new StringBuffer(originalName.length());
        for (int i = 0; i < originalName.length(); i++) {
            char c = originalName.charAt(i);
            if (c == ESCAPE) {
                sb.append(ESCAPE);
                sb.append(c);
                sb.append(ESCAPE);
            } else {
                if (isValidChar(c)) {
                    sb.append(c);
                } else {
                    sb.append(ESCAPE);
                    sb.append(Integer.toHexString(c));
                    sb.append(ESCAPE);
                }
            }
        }
        return sb.toString();
    }

    public static URI getRawContextUri(String path) {
        return getRawContextUri(path, null);
    }

    /**
     * The path is appended without encoding, so characters URI.create rejects, such as a space,
     * make it throw IllegalArgumentException.
     */
    public static URI getRawContextUri(String path, Map parameters) {
        StringBuffer sb = new StringBuffer();
        sb.append(SystemInfo.getInstance().getContextPath());
        sb.append(path);
        addParametersToUri(sb, parameters);
        return URI.create(sb.toString());
    }

    /**
     * add the parameter Map to the given URI, appending it to URI
     */
    protected static void addParametersToUri(StringBuffer sb, Map parameters) {
        if (parameters != null) {
            // If the buffer already has a query, the new parameters go after '&' instead of
            // starting a second '?'.
            boolean showQuestionmark = (sb.indexOf("?") == -1);
            for (Iterator i = parameters.keySet().iterator(); i.hasNext();) {
                String key = (String) i.next();
                if (showQuestionmark) {
                    showQuestionmark = false;
                    sb.append('?');
                } else {
                    sb.append('&');
                }
                // Values must be String or String[]; other types fail the cast, and a null value
                // fails at val.length.
                String[] val;
                if (parameters.get(key) instanceof String) {
                    val = new String[] { (String) parameters.get(key) };
                } else {
                    val = (String[]) parameters.get(key);
                }
                // Each array element becomes a separate pair for the same key. An empty array
                // still leaves the '?' or '&' written above, with no pair after it.
                for (int v = 0; v < val.length; v++) {
                    if (v > 0) {
                        sb.append('&');
                    }
                    // Encoded, so a space, '&' or '=' in a value stays part of it.
                    sb.append(com.belbelio.libs.util.Util.asQueryString(
                            Collections.singletonMap(key, val[v])));
                }
            }
        }
    }

    /**
     * Appended as given, with no encoding; null adds nothing.
     */
    static void addPathInfoToUri(StringBuffer sb, String pathInfo) {
        if (pathInfo != null) {
            sb.append(pathInfo);
        }
    }

    /**
     * The anchor goes last so it stays the fragment. Because path info is appended first, a '?' in
     * uri or pathInfo makes the parameters continue that query.
     */
    public static URI addToUri(String uri, String pathInfo, Map parameters, String anchor) {
        StringBuffer sb = new StringBuffer(uri);
        addPathInfoToUri(sb, pathInfo);
        addParametersToUri(sb, parameters);
        if (anchor != null) {
            sb.append("#");
            sb.append(anchor);
        }
        return URI.create(sb.toString());
    }

    /**
     * Strips markup, turning each br tag into a newline. Only text outside tags counts toward the
     * limit. Text after a '<' that is never closed is dropped.
     */
    public static String computeHtmlDisplayValue(String nativeValue, int maxLength) {
        if (nativeValue == null) {
            return UNDEFINED;
        } else {
            // 0 means no limit. Any maxLength from 1 to 4 also leaves this at or below 0, which
            // turns truncation off.
            int maxLengthWithoutEllipsis = ((maxLength == 0)
                ? 0
                : (maxLength - ELLIPSIS.length()));
            StringBuffer sb = new StringBuffer();
            boolean insideTag = false;
            int tagStart = -1;
            int tagNameEnd = -1;
            int l = nativeValue.length();
            for (int i = 0, resultLength = 0; i < l; i++) {
                char ch = nativeValue.charAt(i);
                // A '<' inside a tag restarts the tag at the new position.
                if (ch == '<') {
                    insideTag = true;
                    tagStart = i;
                    tagNameEnd = -1;
                } else if (insideTag && tagNameEnd == -1 && (Character.isWhitespace(ch) || ch == '/')) {
                    tagNameEnd = i;
                } else if (ch == '>' && insideTag) {
                    if (insideTag) {
                        if (tagNameEnd == -1) {
                            tagNameEnd = i;
                        }
                        String tag = nativeValue.substring(tagStart + 1, tagNameEnd);
                        if ("br".equalsIgnoreCase(tag)) {
                            // The newline does not count toward resultLength.
                            sb.append("\n");
                        }
                    }
                    insideTag = false;
                } else {
                    if (!insideTag) {
                        sb.append(ch);
                        resultLength++;
                    }
                    // With maxLength 10, six characters are allowed. For "abcdefghij", 'g' is
                    // appended, then removed, and the result is "abcdef ...".
                    if (maxLengthWithoutEllipsis > 0 && resultLength > maxLengthWithoutEllipsis) {
                        sb.setLength(sb.length() - 1);
                        sb.append(ELLIPSIS);
                        break;
                    }
                }
            }

            return sb.toString();
        }
    }

    public static String computeTextDisplayValue(String nativeValue, int maxLength) {
        if (nativeValue == null) {
            return UNDEFINED;
        } else {
            // There is no zero case here, but a negative limit also turns truncation off.
            int maxLengthWithoutEllipsis = maxLength - ELLIPSIS.length();
            if (maxLengthWithoutEllipsis > 0 && nativeValue.length() > maxLengthWithoutEllipsis) {
                nativeValue = nativeValue.substring(0, maxLengthWithoutEllipsis) + ELLIPSIS;
            }
            // Encoding runs after truncation, so entities are never cut, though the encoded text
            // can be longer than maxLength.
            return StringUtils.encodeAsHtml(nativeValue);
        }
    }

    /**
     * Values go in unencoded, joined by "<br />" with none after the last. An empty list gives "",
     * and a null list throws.
     */
    public static String computeListDisplayValue(List displayValues) {
        StringBuffer buffer = new StringBuffer();
        if (!displayValues.isEmpty()) {
            for (Iterator i = displayValues.iterator(); i.hasNext();) {
                String value = (String) i.next();
                buffer.append(value);
                if (i.hasNext()) {
                    buffer.append("<br />");
                }
            }
        }
        return buffer.toString();
    }

}
