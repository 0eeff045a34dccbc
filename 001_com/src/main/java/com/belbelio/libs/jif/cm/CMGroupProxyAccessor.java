package com.belbelio.libs.jif.cm;

import com.belbelio.libs.jif.RemoteObjectAccessor;
import com.belbelio.libs.xmlapi.XMLAPIClient;
import com.belbelio.libs.xmlapi.XMLAPIConfig;

/**
 * Read access to the groups as the CM knows them (entity <code>groupProxy</code>, key
 * <code>name</code>; condition <code>groupText</code> searches names and real names).
 */
public class CMGroupProxyAccessor extends RemoteObjectAccessor {

	/**
	 * Creates an accessor.
	 *
	 * @param config the XML API configuration
	 * @param client the client
	 */
	public CMGroupProxyAccessor(XMLAPIConfig config, XMLAPIClient client) {
		super(config, client);
	}

	/**
	 * Returns <code>name</code>.
	 */
	public String getPrimaryKeyName() {
		return "name";
	}

	/**
	 * Returns <code>groupProxy</code>.
	 */
	public String getXMLName() {
		return "groupProxy";
	}
}
