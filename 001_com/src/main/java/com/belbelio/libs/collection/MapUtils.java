package com.belbelio.libs.collection;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Helpers that build maps from lists.
 */
public class MapUtils {

	private MapUtils() {
	}

	/**
	 * Returns a new map with the entries of <code>map</code> whose keys are in <code>keys</code>.
	 */
	public static Map subMapWithKeys(Map map, List keys) {
		Map result = new HashMap();
		for (Iterator i = keys.iterator(); i.hasNext();) {
			Object key = i.next();
			if (map.containsKey(key)) {
				result.put(key, map.get(key));
			}
		}
		return result;
	}

	/**
	 * Returns a map of each key to the value at the same index.
	 */
	public static Map mapWithValuesForKeys(List values, List keys) {
		Map result = new HashMap();
		for (int i = 0; i < keys.size(); i++) {
			result.put(keys.get(i), values.get(i));
		}
		return result;
	}

	/**
	 * Returns one map per index <code>i</code> of the value lists, mapping
	 * <code>keys[j]</code> to <code>valueLists[j][i]</code>. The first value list gives the
	 * number of maps.
	 */
	public static List listOfMapsForKeysAndListsOfValues(List keys, List valueLists) {
		int count = ((List) valueLists.get(0)).size();
		List result = new ArrayList(count);
		for (int i = 0; i < count; i++) {
			Map map = new HashMap();
			for (int j = 0; j < keys.size(); j++) {
				map.put(keys.get(j), ((List) valueLists.get(j)).get(i));
			}
			result.add(map);
		}
		return result;
	}
}
