package com.belbelio.libs.oif.cm;

import com.belbelio.libs.oif.OifException;

/**
 * The handle of a user or a group, by login or group name. Made and cached by a
 * {@link CMGroupManager} (or {@link CMUserManager}).
 */
public class CMPeopleHandle extends CMRtcHandle {

	private final CMGroupManager _manager;

	/**
	 * Creates the handle of the user or group with the given login or name.
	 *
	 * @param manager the manager that fetches the data, or null
	 */
	public CMPeopleHandle(CMGroupManager manager, String identifier) {
		super(identifier);
		_manager = manager;
	}

	/**
	 * Returns the manager that made the handle, or null.
	 */
	CMGroupManager getManager() {
		return _manager;
	}

	/**
	 * Fetches the user or group.
	 *
	 * @throws com.belbelio.libs.oif.DoesNotExistException if there is no such user or group
	 */
	public CMPeople fetchPeople() throws OifException {
		return _manager.getPeopleHandle(getIdentifier()).fetchPeople();
	}

	/**
	 * Returns the short title: the login or group name.
	 */
	public String getShortTitle() {
		return getIdentifier();
	}

	/**
	 * Fetches the user or group.
	 *
	 * @throws com.belbelio.libs.oif.DoesNotExistException if there is no such user or group
	 */
	public Object fetchNpsObject() throws OifException {
		return fetchPeople();
	}
}
