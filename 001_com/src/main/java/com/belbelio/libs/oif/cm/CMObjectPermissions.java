package com.belbelio.libs.oif.cm;

import com.belbelio.libs.oif.OifException;

import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * The groups that have the permissions on a CM object, each as a list of {@link CMGroupHandle}.
 */
public class CMObjectPermissions {

	/** The names of all permissions on an object. */
	public static final String[] ALL_PERMISSIONS = { "permissionRead", "permissionWrite",
		"permissionRoot", "permissionCreateChildren", "permissionLiveServerRead" };

	/** The names of the permissions that may be set on a mirror. */
	public static final String[] MIRROR_PERMISSIONS = { "permissionLiveServerRead" };

	private final String _objectId;
	private final Map _permissions;

	/**
	 * Creates the permissions of an object.
	 *
	 * @param permissions permission name to the list of group handles
	 */
	CMObjectPermissions(String objectId, Map permissions) {
		_objectId = objectId;
		_permissions = permissions;
	}

	/**
	 * Returns the groups whose members may read the object.
	 */
	public List getPermissionRead() throws OifException {
		return getGroups("permissionRead");
	}

	/**
	 * Returns the groups whose members may change the object.
	 */
	public List getPermissionWrite() throws OifException {
		return getGroups("permissionWrite");
	}

	/**
	 * Returns the groups whose members have all permissions on the object.
	 */
	public List getPermissionRoot() throws OifException {
		return getGroups("permissionRoot");
	}

	/**
	 * Returns the groups whose members may create children of the object.
	 */
	public List getPermissionCreateChildren() throws OifException {
		return getGroups("permissionCreateChildren");
	}

	/**
	 * Returns the groups whose members may read the object on the live server.
	 */
	public List getPermissionLiveServerRead() throws OifException {
		return getGroups("permissionLiveServerRead");
	}

	/**
	 * Returns the id of the object.
	 */
	String getObjectId() {
		return _objectId;
	}

	/**
	 * Returns the groups of a permission as an unmodifiable list, empty for an unknown name.
	 */
	List getGroups(String name) {
		List groups = (List) _permissions.get(name);
		return groups == null ? Collections.EMPTY_LIST : Collections.unmodifiableList(groups);
	}
}
