package com.belbelio.libs.jif.cm;

import com.belbelio.libs.xmlapi.XMLAPIClient;
import com.belbelio.libs.xmlapi.XMLAPIConfig;

/**
 * Read access to the secondary groups as the CM knows them (entity
 * <code>secondaryGroupProxy</code>), with the same properties as {@link CMGroupProxyAccessor}.
 */
public class CMSecondaryGroupProxyAccessor extends CMGroupProxyAccessor {

	/**
	 * Creates an accessor.
	 *
	 * @param config the XML API configuration
	 * @param client the client
	 */
	public CMSecondaryGroupProxyAccessor(XMLAPIConfig config, XMLAPIClient client) {
		super(config, client);
	}

	/**
	 * Returns <code>secondaryGroupProxy</code>.
	 */
	public String getXMLName() {
		return "secondaryGroupProxy";
	}
}
