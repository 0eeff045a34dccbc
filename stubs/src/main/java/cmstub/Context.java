package cmstub;

import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.w3c.dom.Element;

/**
 * What a handler knows about the payload it serves: the store, the authenticated login and its
 * session.
 */
public class Context {

	/** The global permission that implies every other. */
	public static final String ROOT_PERMISSION = "permissionGlobalRoot";

	private final Store _store;
	private final String _login;
	private final String _sessionId;
	private final Map _session;

	/**
	 * Creates the context of one payload.
	 *
	 * @param store the store
	 * @param login the authenticated login
	 * @param sessionId the session id sent by the client, or null
	 * @param session the session data, or null without a session id
	 */
	public Context(Store store, String login, String sessionId, Map session) {
		_store = store;
		_login = login;
		_sessionId = sessionId;
		_session = session;
	}

	/**
	 * @return the store
	 */
	public Store store() {
		return _store;
	}

	/**
	 * @return the authenticated login
	 */
	public String login() {
		return _login;
	}

	/**
	 * @return the session id, or null
	 */
	public String sessionId() {
		return _sessionId;
	}

	/**
	 * @return the session data, or null
	 */
	public Map session() {
		return _session;
	}

	/**
	 * Returns the language the login reads: the first of its preference languages that is
	 * installed, else the first installed language.
	 *
	 * @return the language code
	 */
	public String language() {
		List installed = _store.installedLanguages();
		Element languages = Codec.child(_store.userConfig(_login), "languages");
		if (languages != null) {
			for (Iterator i = Codec.children(languages).iterator(); i.hasNext();) {
				String lang = Codec.text((Element)i.next());
				if (installed.contains(lang)) {
					return lang;
				}
			}
		}
		return (String)installed.get(0);
	}

	/**
	 * Returns the global permissions a login holds: its own and those of its groups.
	 *
	 * @param login the login
	 * @return the permission names (empty for an unknown login)
	 */
	public Set globalPermissions(String login) {
		Set result = new LinkedHashSet();
		Map user = (Map)_store.table("user").get(login);
		if (user != null) {
			addAll(result, user.get("globalPermissions"));
			Collection groups = (Collection)user.get("groups");
			for (Iterator i = groups == null ? null : groups.iterator(); i != null && i.hasNext();) {
				Map group = (Map)_store.table("group").get(i.next());
				if (group != null) {
					addAll(result, group.get("globalPermissions"));
				}
			}
		}
		return result;
	}

	private static void addAll(Set target, Object list) {
		if (list != null) {
			target.addAll((Collection)list);
		}
	}

	/**
	 * Tells whether a login holds a global permission; the root permission implies all.
	 *
	 * @param login the login
	 * @param permission the permission name
	 * @return true if held
	 */
	public boolean hasPermission(String login, String permission) {
		Set held = globalPermissions(login);
		return held.contains(permission) || held.contains(ROOT_PERMISSION);
	}

	/**
	 * Refuses unless the authenticated login holds a global permission.
	 *
	 * @param permission the permission name, or null for none
	 * @throws ApiException PERMISSION_DENIED
	 */
	public void require(String permission) throws ApiException {
		if (permission != null && !hasPermission(_login, permission)) {
			throw new ApiException(ApiException.PERMISSION_DENIED,
					"permission denied: " + _login + " lacks " + permission);
		}
	}
}
