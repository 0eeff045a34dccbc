package com.belbelio.libs.util;

import java.text.DateFormat;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringEscapeUtils;

/**
 * String helpers for escaping, quoting, splitting and shortening. All methods return null for a
 * null string.
 */
public class StringUtils {

	private static final String ELLIPSIS = "...";

	/**
	 * Patterns tried by {@link #guessDateFormat(String)}, longest first, so that a time part is
	 * not cut off by a date-only pattern.
	 */
	private static final String[] DATE_PATTERNS = {
		"dd.MM.yyyy HH:mm:ss", "dd.MM.yyyy HH:mm", "dd.MM.yyyy",
		"yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm", "yyyy-MM-dd",
		"MM/dd/yyyy HH:mm:ss", "MM/dd/yyyy HH:mm", "MM/dd/yyyy",
	};

	private StringUtils() {
	}

	/**
	 * Escapes a string for use inside a JavaScript string literal, in single or double quotes.
	 */
	public static String escape(String s) {
		return StringEscapeUtils.escapeJavaScript(s);
	}

	/**
	 * Wraps a string in double quotes. The string is not escaped.
	 */
	public static String quote(String s) {
		return s == null ? null : '"' + s + '"';
	}

	/**
	 * Removes enclosing double or single quotes. A string without matching quotes is returned
	 * unchanged.
	 */
	public static String unquote(String s) {
		if (s != null && s.length() >= 2) {
			char first = s.charAt(0);
			if ((first == '"' || first == '\'') && s.charAt(s.length() - 1) == first) {
				return s.substring(1, s.length() - 1);
			}
		}
		return s;
	}

	/**
	 * Encodes <code>&amp; &lt; &gt; &quot;</code> and the apostrophe as HTML entities, so that the
	 * result may stand in element content and in attribute values in either kind of quotes.
	 */
	public static String encodeAsHtml(String s) {
		return encode(s, true);
	}

	/**
	 * The same as {@link #encodeAsHtml(String)}.
	 */
	public static String getEncodedHTMLString(String s) {
		return encode(s, true);
	}

	/**
	 * Encodes <code>&amp; &lt; &gt; &quot;</code> as entities, the set that
	 * {@link com.belbelio.libs.page.HtmlReader} decodes again.
	 */
	public static String encodeXmlEntities(String s) {
		return encode(s, false);
	}

	private static String encode(String s, boolean withApostrophe) {
		if (s == null) {
			return null;
		}
		StringBuffer result = new StringBuffer(s.length() + 16);
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
			case '&':
				result.append("&amp;");
				break;
			case '<':
				result.append("&lt;");
				break;
			case '>':
				result.append("&gt;");
				break;
			case '"':
				result.append("&quot;");
				break;
			case '\'':
				result.append(withApostrophe ? "&#39;" : "'");
				break;
			default:
				result.append(c);
			}
		}
		return result.toString();
	}

	/**
	 * Splits a string at each occurrence of the whole separator. Empty parts are kept, so
	 * <code>"-1"</code> gives <code>["", "1"]</code>.
	 */
	public static List split(String s, String separator) {
		List result = new ArrayList();
		if (s == null) {
			return result;
		}
		int start = 0;
		int end;
		while ((end = s.indexOf(separator, start)) >= 0) {
			result.add(s.substring(start, end));
			start = end + separator.length();
		}
		result.add(s.substring(start));
		return result;
	}

	/**
	 * Replaces every occurrence of a literal string (no regular expression).
	 */
	public static String replaceAll(String s, String literal, String replacement) {
		return org.apache.commons.lang.StringUtils.replace(s, literal, replacement);
	}

	/**
	 * Shortens a string longer than <code>maxLength</code> by replacing its middle with an
	 * ellipsis, so that the result has <code>maxLength</code> characters.
	 */
	public static String getStringShortenedInTheMiddle(String s, int maxLength) {
		if (s == null || s.length() <= maxLength) {
			return s;
		}
		if (maxLength <= ELLIPSIS.length()) {
			return s.substring(0, maxLength);
		}
		int kept = maxLength - ELLIPSIS.length();
		int tail = kept / 2;
		return s.substring(0, kept - tail) + ELLIPSIS + s.substring(s.length() - tail);
	}

	/**
	 * Shortens a string longer than <code>maxLength</code> by replacing its end with an ellipsis,
	 * so that the result has <code>maxLength</code> characters.
	 */
	public static String getStringShortenedAtTheEnd(String s, int maxLength) {
		if (s == null || s.length() <= maxLength) {
			return s;
		}
		if (maxLength <= ELLIPSIS.length()) {
			return s.substring(0, maxLength);
		}
		return s.substring(0, maxLength - ELLIPSIS.length()) + ELLIPSIS;
	}

	/**
	 * Clips a string to <code>maxLength</code> characters, marking the cut with an ellipsis.
	 */
	public static String getClippedString(String s, int maxLength) {
		return getStringShortenedAtTheEnd(s, maxLength);
	}

	/**
	 * Returns the first of some common numeric date formats (German, ISO and US order, with or
	 * without time) that parses the whole string. If none does, the first one is returned, whose
	 * <code>parse</code> then throws a <code>ParseException</code>.
	 */
	public static DateFormat guessDateFormat(String s) {
		for (int i = 0; i < DATE_PATTERNS.length; i++) {
			DateFormat format = new SimpleDateFormat(DATE_PATTERNS[i]);
			format.setLenient(false);
			ParsePosition position = new ParsePosition(0);
			if (format.parse(s, position) != null && position.getIndex() == s.length()) {
				return format;
			}
		}
		DateFormat format = new SimpleDateFormat(DATE_PATTERNS[0]);
		format.setLenient(false);
		return format;
	}
}
