package com.belbelio.libs.collection;

import java.util.Comparator;
import java.util.Map;

/**
 * Orders maps by the values they hold under one key, e.g. a list of search results by name.
 * The values must be {@link Comparable} with each other; a missing value comes first.
 */
public class SortListOfMaps implements Comparator {

	private final String _key;

	/**
	 * @param key the key whose values decide the order
	 */
	public SortListOfMaps(String key) {
		_key = key;
	}

	/**
	 * Compares the values of the two maps under the key.
	 */
	public int compare(Object first, Object second) {
		Comparable firstValue = (Comparable) ((Map) first).get(_key);
		Object secondValue = ((Map) second).get(_key);
		if (firstValue == null) {
			return secondValue == null ? 0 : -1;
		}
		return secondValue == null ? 1 : firstValue.compareTo(secondValue);
	}
}
