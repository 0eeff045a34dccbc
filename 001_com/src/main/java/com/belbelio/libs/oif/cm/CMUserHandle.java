package com.belbelio.libs.oif.cm;

import com.belbelio.libs.jif.um.UMUserAccessor;
import com.belbelio.libs.oif.OifException;
import com.belbelio.libs.oif.WrappedXMLAPIException;
import com.belbelio.libs.xmlapi.XMLAPIException;

/**
 * The handle of a user, by login.
 */
public class CMUserHandle extends CMPeopleHandle {

	/**
	 * Creates the handle of the user with the given login.
	 */
	CMUserHandle(CMGroupManager manager, String login) {
		super(manager, login);
	}

	/**
	 * Returns the login of the user.
	 */
	public String getLogin() {
		return getIdentifier();
	}

	/**
	 * Fetches the user.
	 *
	 * @throws UserDoesNotExistException if there is no such user
	 */
	public CMUser fetchUser() throws OifException {
		return getManager().loadUser(getLogin());
	}

	/**
	 * Fetches the user.
	 *
	 * @throws UserDoesNotExistException if there is no such user
	 */
	public CMPeople fetchPeople() throws OifException {
		return fetchUser();
	}

	/**
	 * Tells whether this user owns a group, directly or through one of the user's groups.
	 */
	public boolean fetchIsOwnerOf(CMGroupHandle group) throws OifException {
		return isOwnerOf(group.getName());
	}

	/**
	 * Tells whether this user owns a user, directly or through one of the user's groups.
	 */
	public boolean fetchIsOwnerOf(CMUserHandle user) throws OifException {
		return isOwnerOf(user.getLogin());
	}

	/**
	 * Tells whether the user may be changed here: users of the live system may not.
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

	private boolean isOwnerOf(String loginOrGroup) throws OifException {
		try {
			return new UMUserAccessor(getManager().getConfig(), getManager().getClient()).isOwnerOf(getLogin(),
					loginOrGroup);
		} catch (XMLAPIException e) {
			throw new WrappedXMLAPIException(e);
		}
	}
}
