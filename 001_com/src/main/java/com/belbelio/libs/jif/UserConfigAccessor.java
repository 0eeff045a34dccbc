package com.belbelio.libs.jif;

import com.belbelio.libs.util.ConfigException;
import com.belbelio.libs.util.XmlConfig;
import com.belbelio.libs.xmlapi.XMLAPIClient;
import com.belbelio.libs.xmlapi.XMLAPIConfig;
import com.belbelio.libs.xmlapi.XMLAPIException;

import org.w3c.dom.Element;

/**
 * Access to the user configuration of the CM (entity <code>userConfig</code>): one preference
 * document per login, read and written whole with the actions <code>userConfig-getAll</code> and
 * <code>userConfig-setPreferences</code> (parameters <code>login</code> and
 * <code>preferences</code>).
 */
public class UserConfigAccessor extends ConfigAccessor {

	private static final String ROOT_NAME = "userConfig";

	/**
	 * Creates an accessor.
	 *
	 * @param config the XML API configuration
	 * @param client the client, whose login is the user meant where none is given
	 */
	public UserConfigAccessor(XMLAPIConfig config, XMLAPIClient client) {
		super(config, client);
	}

	/**
	 * Returns <code>login</code>.
	 */
	public String getPrimaryKeyName() {
		return "login";
	}

	/**
	 * Returns <code>userConfig</code>.
	 */
	public String getXMLName() {
		return "userConfig";
	}

	/**
	 * Returns the preference document of the client's user.
	 */
	public XmlConfig getAll() throws XMLAPIException {
		return getAll(getClient().getLogin());
	}

	/**
	 * Returns the preference document of a user, as the root of a document of its own.
	 *
	 * @param login the user
	 */
	public XmlConfig getAll(String login) throws XMLAPIException {
		Element result = (Element) performAction(null, "getAll", new Object[] {"login", login}, Element.class);
		return new XmlConfig(copyAsRoot(result, ROOT_NAME));
	}

	/**
	 * Replaces the preference document of the client's user.
	 *
	 * @param preferences the whole document
	 */
	public void setPreferences(XmlConfig preferences) throws XMLAPIException, ConfigException {
		setPreferences(preferences, null);
	}

	/**
	 * Replaces the preference document of a user.
	 *
	 * @param preferences the whole document
	 * @param login the user, or null for the client's user
	 */
	public void setPreferences(XmlConfig preferences, String login) throws XMLAPIException, ConfigException {
		performAction(null, "setPreferences", new Object[] {
				"login", login == null ? getClient().getLogin() : login,
				"preferences", preferences.getRootElement()}, null);
	}

	/**
	 * Formats a date for display in the format of the client's user.
	 *
	 * @param value the date in the wire form <code>yyyyMMddHHmmss</code>
	 * @return the formatted date
	 */
	public String formatDateTime(String value) throws XMLAPIException {
		return (String) performAction(null, "formatDateTime", new Object[] {"value", value}, String.class);
	}
}
