package com.belbelio.libs.oif.cm;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * A copy of the permissions of a CM object in which some permissions may be changed; stored
 * with {@link CMObjectManager#storeObjectPermissions(CMModifiableObjectPermissions)}.
 */
public class CMModifiableObjectPermissions {

	private final String _objectId;
	private final Map _editable = new HashMap();
	private final Map _changed = new HashMap();

	/**
	 * Creates the copy.
	 *
	 * @param original the permissions of the object
	 * @param editableNames the names of the permissions that may be changed (see
	 *        {@link CMObjectPermissions#ALL_PERMISSIONS})
	 */
	public CMModifiableObjectPermissions(CMObjectPermissions original, String[] editableNames) {
		_objectId = original.getObjectId();
		for (Iterator i = Arrays.asList(editableNames).iterator(); i.hasNext();) {
			String name = (String) i.next();
			_editable.put(name, new ArrayList(original.getGroups(name)));
		}
	}

	/**
	 * Returns the groups of an editable permission, or null if the permission may not be
	 * changed.
	 */
	public List getPermissionWithName(String name) {
		return (List) _editable.get(name);
	}

	/**
	 * Sets the groups ({@link CMPeopleHandle} elements) of an editable permission.
	 *
	 * @throws IllegalArgumentException if the permission may not be changed
	 */
	public void setPermissionWithName(String name, List groups) {
		if (!_editable.containsKey(name)) {
			throw new IllegalArgumentException("Permission " + name + " may not be changed");
		}
		_editable.put(name, groups);
		_changed.put(name, groups);
	}

	/**
	 * Returns the id of the object.
	 */
	String getObjectId() {
		return _objectId;
	}

	/**
	 * Returns the changed permissions: name to the list of group names.
	 */
	Map getChangedGroupNames() {
		Map names = new HashMap();
		for (Iterator i = _changed.entrySet().iterator(); i.hasNext();) {
			Map.Entry entry = (Map.Entry) i.next();
			List groups = new ArrayList();
			for (Iterator j = ((List) entry.getValue()).iterator(); j.hasNext();) {
				groups.add(((CMHandle) j.next()).getIdentifier());
			}
			names.put(entry.getKey(), groups);
		}
		return names;
	}
}
