package com.belbelio.libs.jif.cm;

import com.belbelio.libs.jif.RemoteObjectAccessor;
import com.belbelio.libs.xmlapi.XMLAPIClient;
import com.belbelio.libs.xmlapi.XMLAPIConfig;
import com.belbelio.libs.xmlapi.XMLAPIException;

/**
 * Access to the authorisation code of the CM installation (entity <code>authCode</code>), which
 * the online help is called with.
 */
public class CMAuthCodeAccessor extends RemoteObjectAccessor {

	/**
	 * Creates an accessor.
	 *
	 * @param config the XML API configuration
	 * @param client the client
	 */
	public CMAuthCodeAccessor(XMLAPIConfig config, XMLAPIClient client) {
		super(config, client);
	}

	/**
	 * Returns null: the code is no entity list.
	 */
	public String getPrimaryKeyName() {
		return null;
	}

	/**
	 * Returns <code>authCode</code>.
	 */
	public String getXMLName() {
		return "authCode";
	}

	/**
	 * Returns the authorisation code (action <code>authCode-fetch</code>).
	 */
	public String getAuthCode() throws XMLAPIException {
		return (String) performAction(null, "fetch", null, String.class);
	}
}
