package com.belbelio.libs.oif.cm;

/**
 * A permission that the CM grants a user for the whole system, e.g.
 * <code>permissionGlobalRoot</code>.
 */
public class GlobalPermission {

	private final String _name;

	/**
	 * Creates the permission with the CM's name of it.
	 */
	GlobalPermission(String name) {
		_name = name;
	}

	/**
	 * Returns the CM's name of the permission.
	 */
	public String getName() {
		return _name;
	}
}
