package com.belbelio.libs.jif.cm;

import com.belbelio.libs.jif.RemoteObjectAccessor;
import com.belbelio.libs.xmlapi.XMLAPICalendar;
import com.belbelio.libs.xmlapi.XMLAPIClient;
import com.belbelio.libs.xmlapi.XMLAPIConfig;
import com.belbelio.libs.xmlapi.XMLAPIException;

/**
 * Access to facts about the CM server itself (entity <code>app</code>).
 */
public class CMAppAccessor extends RemoteObjectAccessor {

	/**
	 * Creates an accessor.
	 *
	 * @param config the XML API configuration
	 * @param client the client
	 */
	public CMAppAccessor(XMLAPIConfig config, XMLAPIClient client) {
		super(config, client);
	}

	/**
	 * Returns null: the server is no entity list.
	 */
	public String getPrimaryKeyName() {
		return null;
	}

	/**
	 * Returns <code>app</code>.
	 */
	public String getXMLName() {
		return "app";
	}

	/**
	 * Returns the id of the server's time zone, e.g. <code>Europe/Berlin</code> (action
	 * <code>app-serverTimeZone</code>).
	 */
	public String fetchServerTimeZone() throws XMLAPIException {
		return (String) performAction(null, "serverTimeZone", null, String.class);
	}

	/**
	 * Returns the server's current time (action <code>app-serverTime</code>).
	 */
	public XMLAPICalendar fetchServerTime() throws XMLAPIException {
		return (XMLAPICalendar) performAction(null, "serverTime", null, XMLAPICalendar.class);
	}
}
