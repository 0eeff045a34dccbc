package com.belbelio.libs.jif;

import com.belbelio.libs.xmlapi.XMLAPIClient;
import com.belbelio.libs.xmlapi.XMLAPIConfig;
import com.belbelio.libs.xmlapi.XMLAPIException;

import java.util.List;

/**
 * Access to the system configuration of the CM (entity <code>systemConfig</code>), and to the
 * lists the CM derives from it.
 */
public class SystemConfigAccessor extends ConfigAccessor {

	/**
	 * Creates an accessor.
	 *
	 * @param config the XML API configuration
	 * @param client the client
	 */
	public SystemConfigAccessor(XMLAPIConfig config, XMLAPIClient client) {
		super(config, client);
	}

	/**
	 * Returns null: the configuration is addressed by keys in parameters.
	 */
	public String getPrimaryKeyName() {
		return null;
	}

	/**
	 * Returns <code>systemConfig</code>.
	 */
	public String getXMLName() {
		return "systemConfig";
	}

	/**
	 * Returns the codes of the languages installed on the CM, e.g. <code>[de, en]</code>.
	 */
	public List installedLanguages() throws XMLAPIException {
		return (List) performAction(null, "installedLanguages", null, List.class);
	}

	/**
	 * Returns the ids of the time zones the CM accepts.
	 */
	public List validTimeZones() throws XMLAPIException {
		return (List) performAction(null, "validTimeZones", null, List.class);
	}
}
