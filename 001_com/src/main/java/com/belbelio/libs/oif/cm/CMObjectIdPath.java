package com.belbelio.libs.oif.cm;

import java.util.List;

/**
 * The ids of the objects from the root publication down to an object, both included.
 */
public class CMObjectIdPath {

	private final List _objectIds;

	/**
	 * Creates the path from a non-empty list of object ids, the root first. The list is not
	 * copied and must not change afterwards.
	 */
	CMObjectIdPath(List objectIds) {
		_objectIds = objectIds;
	}

	/**
	 * Returns the first id of the path.
	 */
	public String getStartId() {
		return (String) _objectIds.get(0);
	}

	/**
	 * Returns the path without its first id, or null if the first id is the only one.
	 */
	public CMObjectIdPath getShiftedPath() {
		return _objectIds.size() > 1 ? new CMObjectIdPath(_objectIds.subList(1, _objectIds.size())) : null;
	}
}
