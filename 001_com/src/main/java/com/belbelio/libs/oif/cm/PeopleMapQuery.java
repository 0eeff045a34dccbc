package com.belbelio.libs.oif.cm;

import java.util.HashMap;
import java.util.Map;

/**
 * A search for users or groups by a condition, made by {@link CMUserManager#createUserQuery} or
 * {@link CMGroupManager#createGroupQuery} and run by {@link CMGroupManager#fetchPeopleHandles}.
 */
public class PeopleMapQuery {

	private final boolean _userQuery;
	private final Map _where = new HashMap();

	/**
	 * Creates the search.
	 *
	 * @param userQuery whether users (else groups) are searched
	 * @param condition the condition, as the CM names it
	 * @param value its value
	 */
	PeopleMapQuery(boolean userQuery, String condition, String value) {
		_userQuery = userQuery;
		_where.put(condition, value);
	}

	/**
	 * Tells whether users (else groups) are searched.
	 */
	boolean isUserQuery() {
		return _userQuery;
	}

	/**
	 * Returns the conditions.
	 */
	Map getWhere() {
		return _where;
	}
}
