package com.belbelio.libs.oif.cm;

import com.belbelio.libs.oif.OifException;

/**
 * The handle of a group, by name.
 */
public class CMGroupHandle extends CMPeopleHandle {

	/**
	 * Creates the handle of the group with the given name.
	 */
	CMGroupHandle(CMGroupManager manager, String name) {
		super(manager, name);
	}

	/**
	 * Returns the name of the group.
	 */
	public String getName() {
		return getIdentifier();
	}

	/**
	 * Fetches the group.
	 *
	 * @throws GroupDoesNotExistException if there is no such group
	 */
	public CMSimpleGroup fetchGroup() throws OifException {
		return getManager().loadGroup(getName());
	}

	/**
	 * Fetches the group.
	 *
	 * @throws GroupDoesNotExistException if there is no such group
	 */
	public CMPeople fetchPeople() throws OifException {
		return fetchGroup();
	}

	/**
	 * Tells whether the group may be changed here: groups of the live system may not.
	 */
	public boolean isEditable() {
		return !getManager().isLive();
	}

	/**
	 * Returns the manager that made the handle.
	 */
	public CMUserManager getUserManager() {
		return (CMUserManager) getManager();
	}
}
