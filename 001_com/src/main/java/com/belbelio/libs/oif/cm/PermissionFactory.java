package com.belbelio.libs.oif.cm;

import java.util.HashMap;
import java.util.Map;

/**
 * Makes the global permissions of users: one {@link GlobalPermission} per name.
 */
public class PermissionFactory {

	private final Map _permissions = new HashMap();

	/**
	 * Returns the global permission with the given name.
	 */
	synchronized GlobalPermission getGlobalPermission(String name) {
		GlobalPermission permission = (GlobalPermission) _permissions.get(name);
		if (permission == null) {
			permission = new GlobalPermission(name);
			_permissions.put(name, permission);
		}
		return permission;
	}
}
