package com.belbelio.libs.util;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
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
	 * per element. Names and values are URL-encoded as UTF-8, so an <code>&amp;</code>,
	 * <code>=</code> or <code>+</code> in a value stays part of it.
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
		try {
			query.append(URLEncoder.encode(String.valueOf(name), "UTF-8")).append('=')
					.append(value == null ? "" : URLEncoder.encode(String.valueOf(value), "UTF-8"));
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e.getMessage());
		}
	}
}
