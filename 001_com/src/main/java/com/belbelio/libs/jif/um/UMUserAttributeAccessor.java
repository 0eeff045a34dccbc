package com.belbelio.libs.jif.um;

import com.belbelio.libs.jif.RemoteObjectAccessor;
import com.belbelio.libs.xmlapi.XMLAPIClient;
import com.belbelio.libs.xmlapi.XMLAPIConfig;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Access to the definitions of the external user attributes (entity <code>userAttribute</code>,
 * key <code>name</code>; condition <code>nameLike</code>). Attributes of the types
 * <code>enum</code> and <code>multienum</code> have <code>values</code>.
 */
public class UMUserAttributeAccessor extends RemoteObjectAccessor {

	private static final Map PROPERTY_CLASSES = new HashMap();

	static {
		PROPERTY_CLASSES.put("values", List.class);
	}

	/**
	 * Creates an accessor.
	 *
	 * @param config the XML API configuration
	 * @param client the client
	 */
	public UMUserAttributeAccessor(XMLAPIConfig config, XMLAPIClient client) {
		super(config, client);
	}

	/**
	 * Returns <code>name</code>.
	 */
	public String getPrimaryKeyName() {
		return "name";
	}

	/**
	 * Returns <code>userAttribute</code>.
	 */
	public String getXMLName() {
		return "userAttribute";
	}

	/**
	 * Returns the classes of the list properties.
	 */
	protected Map getPropertyClassMap() {
		return PROPERTY_CLASSES;
	}
}
