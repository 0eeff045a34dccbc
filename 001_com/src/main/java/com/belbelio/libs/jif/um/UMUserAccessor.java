package com.belbelio.libs.jif.um;

import com.belbelio.libs.jif.RemoteObjectAccessor;
import com.belbelio.libs.xmlapi.XMLAPIClient;
import com.belbelio.libs.xmlapi.XMLAPIConfig;
import com.belbelio.libs.xmlapi.XMLAPIException;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Access to the users of the user management (entity <code>user</code>, key <code>login</code>;
 * condition <code>userText</code> searches logins, real names and e-mail addresses). Besides
 * its own properties a user has a value for each external user attribute, read and written
 * under the attribute's name.
 */
public class UMUserAccessor extends RemoteObjectAccessor {

	private static final Map PROPERTY_CLASSES = new HashMap();

	static {
		PROPERTY_CLASSES.put("userLocked", Boolean.class);
		PROPERTY_CLASSES.put("groups", List.class);
		PROPERTY_CLASSES.put("globalPermissions", List.class);
		PROPERTY_CLASSES.put("externalAttrNames", List.class);
	}

	/**
	 * Creates an accessor.
	 *
	 * @param config the XML API configuration
	 * @param client the client
	 */
	public UMUserAccessor(XMLAPIConfig config, XMLAPIClient client) {
		super(config, client);
	}

	/**
	 * Returns <code>login</code>.
	 */
	public String getPrimaryKeyName() {
		return "login";
	}

	/**
	 * Returns <code>user</code>.
	 */
	public String getXMLName() {
		return "user";
	}

	/**
	 * Returns the display titles of users; logins that name no user are left out.
	 *
	 * @param logins the logins
	 * @return login to display title
	 */
	public Map getDisplayTitles(List logins) throws XMLAPIException {
		Map where = new HashMap();
		where.put("login", logins);
		Map titles = new HashMap();
		for (Iterator i = mgetWhere(where, Arrays.asList(new String[] {"login", "displayTitle"})).iterator(); i.hasNext();) {
			Map user = (Map) i.next();
			titles.put(user.get("login"), user.get("displayTitle"));
		}
		return titles;
	}

	/**
	 * Returns values of a user's external attributes (action
	 * <code>user-getExternalUserAttributes</code>).
	 *
	 * @param login the user
	 * @param names the attribute names
	 * @return name to value
	 */
	public Map getExternalUserAttributes(String login, List names) throws XMLAPIException {
		return (Map) performAction(login, "getExternalUserAttributes", new Object[] {"names", names},
				Map.class);
	}

	/**
	 * Tells whether a user holds a global permission, directly or through a group (action
	 * <code>user-hasGlobalPermission</code>).
	 *
	 * @param login the user
	 * @param permission e.g. <code>permissionGlobalUserEdit</code>
	 */
	public boolean hasGlobalPermission(String login, String permission) throws XMLAPIException {
		return Boolean.TRUE.equals(performAction(login, "hasGlobalPermission",
				new Object[] {"permission", permission}, Boolean.class));
	}

	/**
	 * Tells whether a user owns a user or group, directly or through one of the owner's groups
	 * (action <code>user-isOwnerOf</code>).
	 *
	 * @param owner the login of the possible owner
	 * @param login the owned user's login or group's name
	 */
	public boolean isOwnerOf(String owner, String login) throws XMLAPIException {
		return Boolean.TRUE.equals(performAction(null, "isOwnerOf",
				new Object[] {"owner", owner, "login", login}, Boolean.class));
	}

	/**
	 * Changes a user's password (action <code>user-setPassword</code>). A user changing the own
	 * password must give the old one; the new one must equal its verification.
	 *
	 * @param login the user
	 * @param oldPassword the current password
	 * @param newPassword the new password
	 * @param verifyPassword the new password again
	 * @throws com.belbelio.libs.xmlapi.XMLAPIServerAnswerException 20010 for a wrong old password,
	 *         109025 when the new password and its verification differ
	 */
	public void setPassword(String login, String oldPassword, String newPassword,
			String verifyPassword) throws XMLAPIException {
		performAction(login, "setPassword", new Object[] {"oldPassword", oldPassword,
			"newPassword", newPassword, "verifyPassword", verifyPassword}, null);
	}

	/**
	 * Returns the classes of the boolean and list properties.
	 */
	protected Map getPropertyClassMap() {
		return PROPERTY_CLASSES;
	}
}
