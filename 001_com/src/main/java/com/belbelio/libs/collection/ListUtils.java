package com.belbelio.libs.collection;

import java.util.Collection;
import java.util.Iterator;

/**
 * Helpers for lists and other collections.
 */
public class ListUtils {

	private ListUtils() {
	}

	/**
	 * Joins the string values of the elements, separated by <code>separator</code>.
	 */
	public static String join(Collection elements, String separator) {
		StringBuffer result = new StringBuffer();
		for (Iterator i = elements.iterator(); i.hasNext();) {
			result.append(String.valueOf(i.next()));
			if (i.hasNext()) {
				result.append(separator);
			}
		}
		return result.toString();
	}
}
