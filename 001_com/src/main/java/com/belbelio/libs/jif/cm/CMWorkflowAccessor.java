package com.belbelio.libs.jif.cm;

import com.belbelio.libs.jif.RemoteObjectAccessor;
import com.belbelio.libs.xmlapi.XMLAPIClient;
import com.belbelio.libs.xmlapi.XMLAPIConfig;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Access to the workflows of the CM (entity <code>workflow</code>, key <code>name</code>;
 * condition <code>nameLike</code>). <code>editGroups</code> lists the groups of the edit steps,
 * <code>signatureDefs</code> the signature steps as lists [attribute, group].
 */
public class CMWorkflowAccessor extends RemoteObjectAccessor {

	private static final Map PROPERTY_CLASSES = new HashMap();

	static {
		PROPERTY_CLASSES.put("isEnabled", Boolean.class);
		PROPERTY_CLASSES.put("allowsMultipleSignatures", Boolean.class);
		PROPERTY_CLASSES.put("editGroups", List.class);
		PROPERTY_CLASSES.put("signatureDefs", List.class);
	}

	/**
	 * Creates an accessor.
	 *
	 * @param config the XML API configuration
	 * @param client the client
	 */
	public CMWorkflowAccessor(XMLAPIConfig config, XMLAPIClient client) {
		super(config, client);
	}

	/**
	 * Returns <code>name</code>.
	 */
	public String getPrimaryKeyName() {
		return "name";
	}

	/**
	 * Returns <code>workflow</code>.
	 */
	public String getXMLName() {
		return "workflow";
	}

	/**
	 * Returns the classes of the boolean and list properties.
	 */
	protected Map getPropertyClassMap() {
		return PROPERTY_CLASSES;
	}
}
