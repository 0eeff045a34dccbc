package com.belbelio.libs.oif.cm;

import com.belbelio.libs.xmlapi.XMLAPICalendar;

import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * Reads the field values of a record as the accessors decode them (String, Boolean, List, Map,
 * XMLAPICalendar); an absent or empty value reads as null, false, an empty list or 0.
 */
final class CMFieldValues {

	private CMFieldValues() {
	}

	/**
	 * Returns the text of a field, or null if it is absent or empty.
	 */
	static String string(Map fields, String name) {
		Object value = fields == null ? null : fields.get(name);
		return value == null || "".equals(value) ? null : value.toString();
	}

	/**
	 * Returns a boolean field; absent is false.
	 */
	static boolean bool(Map fields, String name) {
		Object value = fields == null ? null : fields.get(name);
		if (value instanceof Boolean) {
			return ((Boolean) value).booleanValue();
		}
		return "1".equals(value) || "true".equals(value);
	}

	/**
	 * Returns a date field, or null if it is absent or empty.
	 */
	static Date date(Map fields, String name) {
		Object value = fields == null ? null : fields.get(name);
		return value instanceof XMLAPICalendar ? ((XMLAPICalendar) value).getDate() : null;
	}

	/**
	 * Returns a list field; absent or empty is an empty list.
	 */
	static List list(Map fields, String name) {
		Object value = fields == null ? null : fields.get(name);
		return value instanceof List ? (List) value : Collections.EMPTY_LIST;
	}

	/**
	 * Returns a map field, or null if it is absent or empty.
	 */
	static Map map(Map fields, String name) {
		Object value = fields == null ? null : fields.get(name);
		return value instanceof Map ? (Map) value : null;
	}

	/**
	 * Returns a decimal field, or the given default if it is absent or empty.
	 */
	static long number(Map fields, String name, long absent) {
		String value = string(fields, name);
		if (value == null) {
			return absent;
		}
		try {
			return (long) Double.parseDouble(value);
		} catch (NumberFormatException e) {
			return absent;
		}
	}

	/**
	 * Tells whether a moment lies within a validity period; open ends do not limit it.
	 */
	static boolean isValid(Date validFrom, Date validUntil, Date now) {
		return (validFrom == null || !now.before(validFrom)) && (validUntil == null || now.before(validUntil));
	}
}
