package com.belbelio.libs.oif.cm;

import com.belbelio.libs.oif.OifException;
import com.belbelio.libs.xmlapi.XMLAPIClient;
import com.belbelio.libs.xmlapi.XMLAPIConfig;

import java.util.Set;

/**
 * The users and groups of the CM as the object model sees them. Hands out one handle per login
 * and keeps the users it fetched until they are forgotten. A manager of the live system sees
 * the groups of the live server and changes nothing.
 */
public class CMUserManager extends CMGroupManager {

	/**
	 * Creates the manager.
	 *
	 * @param config the XML API configuration
	 * @param client the client its requests are made with
	 * @param live whether the manager sees the live system
	 */
	public CMUserManager(XMLAPIConfig config, XMLAPIClient client, boolean live) {
		super(config, client, live);
	}

	/**
	 * Returns the handle of the user with the given login, without asking the CM.
	 */
	public CMUserHandle getUserHandle(String login) {
		return userHandle(login);
	}

	/**
	 * Returns the handle of the user with the given login, or, if there is no such user, of the
	 * group with that name.
	 */
	public CMPeopleHandle getPeopleHandle(String identifier) throws OifException {
		return isUser(identifier) ? (CMPeopleHandle) userHandle(identifier) : getGroupHandle(identifier);
	}

	/**
	 * Returns the user with the given login.
	 *
	 * @throws UserDoesNotExistException if there is no such user
	 */
	public CMUser fetchUser(String login) throws OifException {
		return loadUser(login);
	}

	/**
	 * Creates a search for users.
	 *
	 * @param key <code>text</code> (a part of the login, real name or e-mail address) or a
	 *        property of the users
	 * @param value the text to search for, or the value of the property
	 */
	public PeopleMapQuery createUserQuery(String key, String value) {
		return new PeopleMapQuery(true, "text".equals(key) ? "userText" : key, value);
	}

	/**
	 * Fetches the users of the given handles ({@link CMUserHandle}) that are not yet known, in
	 * one request.
	 */
	public void fetchMissingUsers(Set handles) throws OifException {
		loadMissingUsers(handles);
	}

	/**
	 * Forgets the user with the given login.
	 */
	public void forgetUser(String login) {
		forgetUserData(login);
	}

	/**
	 * Tells whether the users are managed by the CM itself (and may change their passwords
	 * there); not so for the users of the live system.
	 */
	public boolean isInternal() {
		return !isLive();
	}
}
