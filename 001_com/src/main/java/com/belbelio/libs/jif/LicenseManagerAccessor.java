package com.belbelio.libs.jif;

import com.belbelio.libs.xmlapi.XMLAPIClient;
import com.belbelio.libs.xmlapi.XMLAPIConfig;
import com.belbelio.libs.xmlapi.XMLAPIException;

/**
 * Access to the licence management of the CM (entity <code>license</code>).
 */
public class LicenseManagerAccessor extends RemoteObjectAccessor {

	/**
	 * Creates an accessor.
	 *
	 * @param config the XML API configuration
	 * @param client the client
	 */
	public LicenseManagerAccessor(XMLAPIConfig config, XMLAPIClient client) {
		super(config, client);
	}

	/**
	 * Returns null: the licence management has no entities.
	 */
	public String getPrimaryKeyName() {
		return null;
	}

	/**
	 * Returns <code>license</code>.
	 */
	public String getXMLName() {
		return "license";
	}

	/**
	 * Checks that the CM holds a licence for a product (action <code>license-check</code>).
	 *
	 * @param product the product, e.g. <code>EOP</code>
	 * @param version its version
	 * @throws com.belbelio.libs.xmlapi.XMLAPIServerAnswerException if there is no licence
	 */
	public void checkLicense(String product, String version) throws XMLAPIException {
		performAction(null, "check", new Object[] {"product", product, "version", version}, null);
	}

	/**
	 * Returns the serial of the CM's licence (action <code>license-serial</code>).
	 */
	public String lisenseSerial() throws XMLAPIException {
		return (String) performAction(null, "serial", null, String.class);
	}

	/**
	 * Ends the client's session on the CM (action <code>license-logout</code>).
	 */
	public void logout() throws XMLAPIException {
		performAction(null, "logout", null, null);
	}
}
