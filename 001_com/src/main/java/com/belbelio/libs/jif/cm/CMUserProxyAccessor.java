package com.belbelio.libs.jif.cm;

import com.belbelio.libs.jif.RemoteObjectAccessor;
import com.belbelio.libs.xmlapi.XMLAPIClient;
import com.belbelio.libs.xmlapi.XMLAPIConfig;
import com.belbelio.libs.xmlapi.XMLAPIException;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Read access to the users as the CM knows them (entity <code>userProxy</code>, key
 * <code>login</code>; condition <code>userText</code> searches logins, real names and e-mail
 * addresses).
 */
public class CMUserProxyAccessor extends RemoteObjectAccessor {

	private static final Map PROPERTY_CLASSES = new HashMap();

	static {
		PROPERTY_CLASSES.put("groups", List.class);
		PROPERTY_CLASSES.put("globalPermissions", List.class);
	}

	/**
	 * Creates an accessor.
	 *
	 * @param config the XML API configuration
	 * @param client the client
	 */
	public CMUserProxyAccessor(XMLAPIConfig config, XMLAPIClient client) {
		super(config, client);
	}

	/**
	 * Checks the client's credentials: the CM checks the login (and the password, if the client
	 * has one) of every payload, here one that reads the user's own login.
	 *
	 * @param config the XML API configuration
	 * @param client the client to check
	 * @throws com.belbelio.libs.xmlapi.XMLAPIAuthenticationException if the CM refuses them
	 */
	public static void authenticate(XMLAPIConfig config, XMLAPIClient client) throws XMLAPIException {
		new CMUserProxyAccessor(config, client).get(client.getLogin(), "login");
	}

	/**
	 * Returns <code>login</code>.
	 */
	public String getPrimaryKeyName() {
		return "login";
	}

	/**
	 * Returns <code>userProxy</code>.
	 */
	public String getXMLName() {
		return "userProxy";
	}

	/**
	 * Tells whether a user has a global permission (action
	 * <code>userProxy-hasGlobalPermission</code> with the parameters <code>login</code> and
	 * <code>permission</code>).
	 *
	 * @param login the user
	 * @param permission e.g. <code>permissionGlobalUserEdit</code>
	 */
	public Boolean hasGlobalPermission(String login, String permission) throws XMLAPIException {
		return (Boolean) performAction(null, "hasGlobalPermission",
				new Object[] {"login", login, "permission", permission}, Boolean.class);
	}

	/**
	 * Returns the classes of the list properties.
	 */
	protected Map getPropertyClassMap() {
		return PROPERTY_CLASSES;
	}
}
