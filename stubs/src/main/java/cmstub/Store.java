package cmstub;

import java.io.InputStream;
import java.security.SecureRandom;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * The in-memory data of the CM stand-in: one table per entity kind (key to record, a record being
 * a map of property values), the system configuration tree, one preference document per login,
 * server facts and the open sessions. All access is serialised by the caller (one payload at a
 * time). Filled from the seed file, whose layout is:
 * <pre>
 * &lt;seed&gt;
 *   &lt;server&gt; timeZone, installedLanguages, licenseSerial &lt;/server&gt;
 *   &lt;systemConfig&gt; the configuration tree, addressed by dotted keys &lt;/systemConfig&gt;
 *   &lt;table name="user"&gt; &lt;user&gt;one element per property&lt;/user&gt;... &lt;/table&gt;
 *   &lt;userConfig login="..."&gt; the user's preference document &lt;/userConfig&gt;
 * &lt;/seed&gt;
 * </pre>
 * Record values use the wire encoding and are decoded with the type map of the entity named
 * like the table.
 */
public class Store {

	/** Idle time after which a session is dropped, in milliseconds. */
	private static final long SESSION_IDLE = 60L * 60L * 1000L;

	private final Map _tables = new HashMap();
	private final Map _server = new HashMap();
	private final Map _userConfigs = new HashMap();
	private final Map _sessions = new HashMap();
	private final Map _streams = new HashMap();
	private final SecureRandom _random = new SecureRandom();
	private Element _systemConfig;
	private int _nextId = 1000;

	/**
	 * Returns a table, creating it empty when it does not exist.
	 *
	 * @param name the table name
	 * @return key to record, in insertion order
	 */
	public Map table(String name) {
		Map table = (Map)_tables.get(name);
		if (table == null) {
			table = new LinkedHashMap();
			_tables.put(name, table);
		}
		return table;
	}

	/**
	 * Returns a new unique number, for generated keys.
	 *
	 * @return the number
	 */
	public int nextId() {
		return _nextId++;
	}

	/**
	 * Returns a server fact from the seed's server section.
	 *
	 * @param name the fact
	 * @return its value, or null
	 */
	public Object server(String name) {
		return _server.get(name);
	}

	/**
	 * Returns the root of the system configuration tree.
	 *
	 * @return the root element
	 */
	public Element systemConfig() {
		return _systemConfig;
	}

	/**
	 * Looks up a configuration subtree by a dotted key.
	 *
	 * @param key e.g. gui.webDav
	 * @return the element, or null if a step is missing
	 */
	public Element config(String key) {
		Element e = _systemConfig;
		String[] steps = key.split("\\.");
		for (int i = 0; i < steps.length && e != null; i++) {
			e = Codec.child(e, steps[i]);
		}
		return e;
	}

	/**
	 * Returns the preference document of a login. A login without one gets a copy of the
	 * defaults in userManagement.preferences.
	 *
	 * @param login the login
	 * @return the root element of the document
	 */
	public Element userConfig(String login) {
		Element root = (Element)_userConfigs.get(login);
		if (root == null) {
			root = copyAsDocument(config("userManagement.preferences"), "userConfig");
			_userConfigs.put(login, root);
		}
		return root;
	}

	/**
	 * Replaces the preference document of a login.
	 *
	 * @param login the login
	 * @param root an element whose children form the new document
	 */
	public void setUserConfig(String login, Element root) {
		_userConfigs.put(login, copyAsDocument(root, "userConfig"));
	}

	/**
	 * Drops the preference document of a login (when the user is deleted).
	 *
	 * @param login the login
	 */
	public void removeUserConfig(String login) {
		_userConfigs.remove(login);
	}

	/**
	 * Registers a request on a session: opens it for the login, or touches it.
	 *
	 * @param id the session id sent by the client
	 * @param login the login of the request
	 * @return the session's data (login, started, lastAccess, and what handlers keep there)
	 */
	public Map session(String id, String login) {
		long now = System.currentTimeMillis();
		for (Iterator i = _sessions.values().iterator(); i.hasNext();) {
			Map s = (Map)i.next();
			if (now - ((Long)s.get("lastAccess")).longValue() > SESSION_IDLE) {
				i.remove();
			}
		}
		Map session = (Map)_sessions.get(id);
		if (session == null || !login.equals(session.get("login"))) {
			session = new HashMap();
			session.put("login", login);
			session.put("started", new Date(now));
			_sessions.put(id, session);
		}
		session.put("lastAccess", new Long(now));
		return session;
	}

	/**
	 * Ends a session.
	 *
	 * @param id the session id
	 */
	public void endSession(String id) {
		_sessions.remove(id);
	}

	/**
	 * Stores a stream and returns its new ticket.
	 *
	 * @param content the bytes
	 * @param contentType their MIME type
	 * @return the ticket id
	 */
	public String putStream(byte[] content, String contentType) {
		String id = Long.toHexString(_random.nextLong() & Long.MAX_VALUE) + "-" + nextId();
		_streams.put(id, new Object[] {content, contentType});
		return id;
	}

	/**
	 * Returns a stored stream.
	 *
	 * @param id the ticket id
	 * @return {byte[] content, String contentType}, or null for an unknown ticket
	 */
	public Object[] getStream(String id) {
		return (Object[])_streams.get(id);
	}

	/**
	 * Fills the store from a seed document.
	 *
	 * @param in the seed XML
	 * @param entities the entities by name, whose type maps decode the records
	 * @throws ApiException if the seed is malformed
	 */
	public void load(InputStream in, Map entities) throws ApiException {
		Element seed = Codec.parse(in).getDocumentElement();
		Codec.strip(seed);
		for (Iterator i = Codec.children(seed).iterator(); i.hasNext();) {
			Element section = (Element)i.next();
			String name = section.getNodeName();
			if (name.equals("server")) {
				for (Iterator j = Codec.children(section).iterator(); j.hasNext();) {
					Element fact = (Element)j.next();
					_server.put(fact.getNodeName(), Codec.decode(fact, null));
				}
			} else if (name.equals("systemConfig")) {
				_systemConfig = copyAsDocument(section, "systemConfig");
			} else if (name.equals("userConfig")) {
				setUserConfig(section.getAttribute("login"), section);
			} else if (name.equals("table")) {
				String tableName = section.getAttribute("name");
				Entity entity = (Entity)entities.get(tableName);
				Map table = table(tableName);
				for (Iterator j = Codec.children(section).iterator(); j.hasNext();) {
					Map record = entity.decodeValues((Element)j.next());
					table.put(String.valueOf(record.get(entity.getPrimaryKey())), record);
				}
			} else {
				throw new ApiException(ApiException.SYNTAX_ERROR, "unknown seed section " + name);
			}
		}
	}

	/**
	 * Copies the children of an element into the root of a new document.
	 *
	 * @param source the element to copy
	 * @param rootName the name of the new root
	 * @return the new root
	 */
	public static Element copyAsDocument(Element source, String rootName) {
		Document d = Codec.newDocument();
		Element root = d.createElement(rootName);
		d.appendChild(root);
		if (source != null) {
			for (Node n = source.getFirstChild(); n != null; n = n.getNextSibling()) {
				if (n instanceof Element) {
					root.appendChild(d.importNode(n, true));
				}
			}
		}
		return root;
	}

	/**
	 * Returns the installed languages (seed fact installedLanguages).
	 *
	 * @return the language codes, first one the default
	 */
	public List installedLanguages() {
		return (List)_server.get("installedLanguages");
	}
}
