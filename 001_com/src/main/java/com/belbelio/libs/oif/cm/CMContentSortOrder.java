package com.belbelio.libs.oif.cm;

import com.belbelio.libs.oif.OifException;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * How the children of a publication are sorted, as the fields of the publication's content
 * hold it: up to three sort keys (attribute names), each with a sort type and a key length, and
 * the sort order. Changes are sent with {@link #store()}.
 */
public class CMContentSortOrder {

	private final CMObjectManager _manager;
	private final String _contentId;
	private final Map _fields;
	private final Map _changes = new HashMap();

	/**
	 * Creates the sort order from the loaded fields of a content.
	 */
	CMContentSortOrder(CMObjectManager manager, String contentId, Map fields) {
		_manager = manager;
		_contentId = contentId;
		_fields = new HashMap(fields);
	}

	/** Returns the first sort key, or null. */
	public String getSortKey1() {
		return string("sortKey1");
	}

	/** Returns the second sort key, or null. */
	public String getSortKey2() {
		return string("sortKey2");
	}

	/** Returns the third sort key, or null. */
	public String getSortKey3() {
		return string("sortKey3");
	}

	/** Returns the sort type of the first key, or null. */
	public String getSortType1() {
		return string("sortType1");
	}

	/** Returns the sort type of the second key, or null. */
	public String getSortType2() {
		return string("sortType2");
	}

	/** Returns the sort type of the third key, or null. */
	public String getSortType3() {
		return string("sortType3");
	}

	/** Returns the number of characters of the first key that count; 0 for all. */
	public Integer getSortKeyLength1() {
		return length("sortKeyLength1");
	}

	/** Returns the number of characters of the second key that count; 0 for all. */
	public Integer getSortKeyLength2() {
		return length("sortKeyLength2");
	}

	/** Returns the number of characters of the third key that count; 0 for all. */
	public Integer getSortKeyLength3() {
		return length("sortKeyLength3");
	}

	/** Returns the sort order, or null. */
	public String getSortOrder() {
		return string("sortOrder");
	}

	/** Sets the first sort key. */
	public void setSortKey1(String key) {
		set("sortKey1", key);
	}

	/** Sets the second sort key. */
	public void setSortKey2(String key) {
		set("sortKey2", key);
	}

	/** Sets the third sort key. */
	public void setSortKey3(String key) {
		set("sortKey3", key);
	}

	/** Sets the sort type of the first key. */
	public void setSortType1(String type) {
		set("sortType1", type);
	}

	/** Sets the sort type of the second key. */
	public void setSortType2(String type) {
		set("sortType2", type);
	}

	/** Sets the sort type of the third key. */
	public void setSortType3(String type) {
		set("sortType3", type);
	}

	/** Sets the key length of the first key. */
	public void setSortKeyLength1(Integer length) {
		set("sortKeyLength1", length);
	}

	/** Sets the key length of the second key. */
	public void setSortKeyLength2(Integer length) {
		set("sortKeyLength2", length);
	}

	/** Sets the key length of the third key. */
	public void setSortKeyLength3(Integer length) {
		set("sortKeyLength3", length);
	}

	/** Sets the sort order. */
	public void setSortOrder(String order) {
		set("sortOrder", order);
	}

	/**
	 * Returns the names of the attributes that may be sort keys.
	 */
	public List getValidSortKeys() {
		return CMFieldValues.list(_fields, "validSortKeys");
	}

	/**
	 * Returns the valid sort types.
	 */
	public List getValidSortTypes() {
		return CMFieldValues.list(_fields, "validSortTypes");
	}

	/**
	 * Returns the valid sort orders.
	 */
	public List getValidSortOrders() {
		return CMFieldValues.list(_fields, "validSortOrders");
	}

	/**
	 * Sends the changes to the content.
	 */
	public void store() throws OifException {
		if (!_changes.isEmpty()) {
			_manager.storeContentFields(_contentId, null, _changes);
			_changes.clear();
		}
	}

	private String string(String name) {
		Object value = _fields.get(name);
		return value == null || "".equals(value) ? null : value.toString();
	}

	private Integer length(String name) {
		return new Integer((int) CMFieldValues.number(_fields, name, 0));
	}

	private void set(String name, Object value) {
		_fields.put(name, value);
		_changes.put(name, value);
	}
}
