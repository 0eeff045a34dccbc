package com.belbelio.libs.util;

import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

/**
 * Miscellaneous helpers.
 */
public class Util {

	private Util() {
	}

	/**
	 * Joins parameters to a query string <code>k=v&amp;k=v2</code>. A value may be a
	 * <code>String</code>, a <code>String[]</code> or a <code>Collection</code>, giving one pair
	 * per element. Names and values are not percent-encoded: <code>HTTPURL</code> builds its URI
	 * with the <code>java.net.URI</code> constructor, which quotes what a query may not carry,
	 * and would quote the percent signs of an encoded value once more.
	 */
	public static String asQueryString(Map parameters) {
		StringBuffer result = new StringBuffer();
		for (Iterator i = parameters.entrySet().iterator(); i.hasNext();) {
			Map.Entry entry = (Map.Entry) i.next();
			Object value = entry.getValue();
			if (value instanceof Object[]) {
				for (int j = 0; j < ((Object[]) value).length; j++) {
					append(result, entry.getKey(), ((Object[]) value)[j]);
				}
			} else if (value instanceof Collection) {
				for (Iterator j = ((Collection) value).iterator(); j.hasNext();) {
					append(result, entry.getKey(), j.next());
				}
			} else {
				append(result, entry.getKey(), value);
			}
		}
		return result.toString();
	}

	private static void append(StringBuffer query, Object name, Object value) {
		if (query.length() > 0) {
			query.append('&');
		}
		query.append(name).append('=').append(value == null ? "" : value);
	}
}
