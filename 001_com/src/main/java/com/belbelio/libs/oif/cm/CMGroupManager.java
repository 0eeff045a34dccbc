package com.belbelio.libs.oif.cm;

import com.belbelio.libs.jif.RemoteObjectAccessor;
import com.belbelio.libs.jif.cm.CMSecondaryGroupProxyAccessor;
import com.belbelio.libs.jif.cm.CMUserProxyAccessor;
import com.belbelio.libs.jif.um.UMGroupAccessor;
import com.belbelio.libs.oif.OifException;
import com.belbelio.libs.oif.WrappedXMLAPIException;
import com.belbelio.libs.xmlapi.XMLAPIClient;
import com.belbelio.libs.xmlapi.XMLAPIConfig;
import com.belbelio.libs.xmlapi.XMLAPIException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The groups of the CM as the object model sees them. Hands out one handle per group name and
 * keeps the groups it fetched until they are forgotten. A manager of the live system sees the
 * groups of the live server (the secondary groups) and changes nothing.
 * <p>
 * The users, which {@link CMUserManager} offers, are read here as well, because group members
 * and owners are users.
 * </p>
 */
public class CMGroupManager {

	private static final List USER_FIELDS = Arrays.asList(new String[] {"login", "realName",
		"email", "owner", "groups", "globalPermissions"});

	/** The global permission that implies all others. */
	private static final String ROOT_PERMISSION = "permissionGlobalRoot";

	private static final List GROUP_FIELDS = Arrays.asList(new String[] {"name", "displayTitle",
		"users"});

	private final XMLAPIConfig _config;
	private XMLAPIClient _client;
	private final boolean _live;
	private final PermissionFactory _permissionFactory = new PermissionFactory();
	private final Map _groupHandles = new HashMap();
	private final Map _userHandles = new HashMap();
	private final Map _groups = new HashMap();
	private final Map _users = new HashMap();

	/**
	 * Creates the manager of the groups of the CM.
	 *
	 * @param config the XML API configuration
	 * @param client the client its requests are made with
	 */
	public CMGroupManager(XMLAPIConfig config, XMLAPIClient client) {
		this(config, client, false);
	}

	/**
	 * Creates the manager.
	 *
	 * @param live whether the manager sees the live system
	 */
	CMGroupManager(XMLAPIConfig config, XMLAPIClient client, boolean live) {
		_config = config;
		_client = client;
		_live = live;
	}

	/**
	 * Returns the handle of the group with the given name, without asking the CM.
	 */
	public synchronized CMGroupHandle getGroupHandle(String name) {
		CMGroupHandle handle = (CMGroupHandle) _groupHandles.get(name);
		if (handle == null) {
			handle = new CMGroupHandle(this, name);
			_groupHandles.put(name, handle);
		}
		return handle;
	}

	/**
	 * Returns the handle of the group with the given name.
	 */
	public CMPeopleHandle getPeopleHandle(String identifier) throws OifException {
		return getGroupHandle(identifier);
	}

	/**
	 * Creates a search for groups.
	 *
	 * @param key <code>text</code> (a part of the name or real name) or a property of the groups
	 * @param value the text to search for, or the value of the property
	 */
	public PeopleMapQuery createGroupQuery(String key, String value) {
		return new PeopleMapQuery(false, "text".equals(key) ? "groupText" : key, value);
	}

	/**
	 * Returns the handles of the users ({@link CMUserHandle}) or groups ({@link CMGroupHandle})
	 * a search finds; their data are fetched with them.
	 */
	public List fetchPeopleHandles(PeopleMapQuery query) throws OifException {
		List found = query.isUserQuery() ? loadUsers(query.getWhere()) : loadGroups(query.getWhere());
		List handles = new ArrayList(found.size());
		for (Iterator i = found.iterator(); i.hasNext();) {
			Object people = i.next();
			handles.add(people instanceof CMUser ? (CMPeopleHandle) userHandle(((CMUser) people).getLogin())
					: getGroupHandle(((CMSimpleGroup) people).getName()));
		}
		return handles;
	}

	/**
	 * Fetches the groups of the given handles ({@link CMGroupHandle}) that are not yet known, in
	 * one request.
	 */
	public void fetchMissingGroups(Set handles) throws OifException {
		List names = missing(handles, _groups);
		if (!names.isEmpty()) {
			Map where = new HashMap();
			where.put("name", names);
			loadGroups(where);
		}
	}

	/**
	 * Forgets the group with the given name.
	 */
	public synchronized void forgetGroup(String name) {
		_groups.remove(name);
	}

	/**
	 * Forgets all users and groups fetched so far.
	 */
	public synchronized void forget() {
		_groups.clear();
		_users.clear();
	}

	/**
	 * Tells whether the manager sees the live system.
	 */
	boolean isLive() {
		return _live;
	}

	/**
	 * Returns the XML API configuration.
	 */
	XMLAPIConfig getConfig() {
		return _config;
	}

	/**
	 * Returns the client.
	 */
	XMLAPIClient getClient() {
		return _client;
	}

	/**
	 * Returns the handle of the user with the given login, without asking the CM.
	 */
	synchronized CMUserHandle userHandle(String login) {
		CMUserHandle handle = (CMUserHandle) _userHandles.get(login);
		if (handle == null) {
			handle = new CMUserHandle(this, login);
			_userHandles.put(login, handle);
		}
		return handle;
	}

	/**
	 * Returns the user with the given login.
	 *
	 * @throws UserDoesNotExistException if there is no such user
	 */
	CMUser loadUser(String login) throws OifException {
		synchronized (this) {
			if (_users.containsKey(login)) {
				return (CMUser) _users.get(login);
			}
		}
		Map where = new HashMap();
		where.put("login", login);
		List users = loadUsers(where);
		if (users.isEmpty()) {
			throw new UserDoesNotExistException("No user " + login, login);
		}
		return (CMUser) users.get(0);
	}

	/**
	 * Returns the group with the given name.
	 *
	 * @throws GroupDoesNotExistException if there is no such group
	 */
	CMSimpleGroup loadGroup(String name) throws OifException {
		synchronized (this) {
			if (_groups.containsKey(name)) {
				return (CMSimpleGroup) _groups.get(name);
			}
		}
		Map where = new HashMap();
		where.put("name", name);
		List groups = loadGroups(where);
		if (groups.isEmpty()) {
			throw new GroupDoesNotExistException("No group " + name, name);
		}
		return (CMSimpleGroup) groups.get(0);
	}

	/**
	 * Fetches the users of the given handles ({@link CMUserHandle}) that are not yet known, in
	 * one request.
	 */
	void loadMissingUsers(Set handles) throws OifException {
		List logins = missing(handles, _users);
		if (!logins.isEmpty()) {
			Map where = new HashMap();
			where.put("login", logins);
			loadUsers(where);
		}
	}

	/**
	 * Tells whether a user with the given login exists.
	 */
	boolean isUser(String login) throws OifException {
		synchronized (this) {
			if (_users.containsKey(login)) {
				return true;
			}
		}
		Map where = new HashMap();
		where.put("login", login);
		return !loadUsers(where).isEmpty();
	}

	/**
	 * Forgets the user with the given login.
	 */
	synchronized void forgetUserData(String login) {
		_users.remove(login);
	}

	/**
	 * Returns the handle of the user with the given login if there is such a user, else null.
	 */
	CMUserHandle toUserHandle(String login) throws OifException {
		return login == null || !isUser(login) ? null : userHandle(login);
	}

	private List loadUsers(Map where) throws OifException {
		List records;
		try {
			records = new CMUserProxyAccessor(_config, _client).mgetWhere(where, USER_FIELDS);
		} catch (XMLAPIException e) {
			throw new WrappedXMLAPIException(e);
		}
		List users = new ArrayList(records.size());
		for (Iterator i = records.iterator(); i.hasNext();) {
			Map fields = (Map) i.next();
			Set groups = new LinkedHashSet();
			for (Iterator j = CMFieldValues.list(fields, "groups").iterator(); j.hasNext();) {
				groups.add(getGroupHandle((String) j.next()));
			}
			Set permissions = new LinkedHashSet();
			for (Iterator j = CMFieldValues.list(fields, "globalPermissions").iterator(); j.hasNext();) {
				permissions.add(_permissionFactory.getGlobalPermission((String) j.next()));
			}
			String login = CMFieldValues.string(fields, "login");
			CMUser user = new CMUser(this, login, CMFieldValues.string(fields, "realName"), login,
					CMFieldValues.string(fields, "email"),
					CMFieldValues.list(fields, "globalPermissions").contains(ROOT_PERMISSION),
					CMFieldValues.string(fields, "owner"), groups, permissions);
			synchronized (this) {
				_users.put(login, user);
			}
			users.add(user);
		}
		return users;
	}

	private List loadGroups(Map where) throws OifException {
		RemoteObjectAccessor accessor = _live
				? (RemoteObjectAccessor) new CMSecondaryGroupProxyAccessor(_config, _client)
				: new UMGroupAccessor(_config, _client);
		List records;
		try {
			records = accessor.mgetWhere(where, GROUP_FIELDS);
		} catch (XMLAPIException e) {
			throw new WrappedXMLAPIException(e);
		}
		List groups = new ArrayList(records.size());
		for (Iterator i = records.iterator(); i.hasNext();) {
			Map fields = (Map) i.next();
			String name = CMFieldValues.string(fields, "name");
			CMSimpleGroup group = new CMSimpleGroup(this, name, name,
					CMFieldValues.string(fields, "displayTitle"), CMFieldValues.list(fields, "users"));
			synchronized (this) {
				_groups.put(name, group);
			}
			groups.add(group);
		}
		return groups;
	}

	private synchronized List missing(Collection handles, Map known) {
		List identifiers = new ArrayList();
		for (Iterator i = handles.iterator(); i.hasNext();) {
			String identifier = ((CMHandle) i.next()).getIdentifier();
			if (!known.containsKey(identifier)) {
				identifiers.add(identifier);
			}
		}
		return identifiers;
	}
}
