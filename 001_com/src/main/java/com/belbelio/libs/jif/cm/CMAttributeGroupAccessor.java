package com.belbelio.libs.jif.cm;

import com.belbelio.libs.jif.RemoteObjectAccessor;
import com.belbelio.libs.xmlapi.XMLAPIClient;
import com.belbelio.libs.xmlapi.XMLAPIConfig;
import com.belbelio.libs.xmlapi.XMLAPIException;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Access to the attribute groups of the object classes (entity <code>attributeGroup</code>, key
 * <code>identifier</code> = object class name + "." + group name; condition
 * <code>objClass</code>). Each attribute of a class sits in one group of the class; the groups
 * and the attributes within a group are ordered (indexes are sent and answered as strings).
 */
public class CMAttributeGroupAccessor extends RemoteObjectAccessor {

	private static final Map PROPERTY_CLASSES = new HashMap();

	static {
		PROPERTY_CLASSES.put("attributes", List.class);
		PROPERTY_CLASSES.put("isDefaultGroup", Boolean.class);
		PROPERTY_CLASSES.put("index", String.class);
	}

	/**
	 * Creates an accessor.
	 *
	 * @param config the XML API configuration
	 * @param client the client
	 */
	public CMAttributeGroupAccessor(XMLAPIConfig config, XMLAPIClient client) {
		super(config, client);
	}

	/**
	 * Returns <code>identifier</code>.
	 */
	public String getPrimaryKeyName() {
		return "identifier";
	}

	/**
	 * Returns <code>attributeGroup</code>.
	 */
	public String getXMLName() {
		return "attributeGroup";
	}

	/**
	 * Returns the object class part of a group identifier.
	 *
	 * @param identifier e.g. <code>document.baseGroup</code>
	 * @return e.g. <code>document</code>
	 */
	public static String extractObjClassName(String identifier) {
		return identifier.substring(0, identifier.indexOf('.'));
	}

	/**
	 * Moves attributes of the class into a group (action <code>attributeGroup-addAttributes</code>).
	 *
	 * @param identifier the group
	 * @param attributes the attribute names
	 */
	public void addAttributes(String identifier, List attributes) throws XMLAPIException {
		performAction(identifier, "addAttributes", new Object[] {"attributes", attributes}, null);
	}

	/**
	 * Takes attributes out of a group, back into the default group of the class (action
	 * <code>attributeGroup-removeAttributes</code>).
	 *
	 * @param identifier the group
	 * @param attributes the attribute names
	 */
	public void removeAttributes(String identifier, List attributes) throws XMLAPIException {
		performAction(identifier, "removeAttributes", new Object[] {"attributes", attributes}, null);
	}

	/**
	 * Moves an attribute to a position within its group (action
	 * <code>attributeGroup-moveAttribute</code>).
	 *
	 * @param identifier the group
	 * @param attribute the attribute name
	 * @param index the new position, from 0
	 */
	public void moveAttribute(String identifier, String attribute, String index) throws XMLAPIException {
		performAction(identifier, "moveAttribute", new Object[] {"attribute", attribute, "index", index},
				null);
	}

	/**
	 * Moves a group to a position among the groups of its class (action
	 * <code>attributeGroup-moveToIndex</code>).
	 *
	 * @param identifier the group
	 * @param index the new position, from 0
	 */
	public void moveToIndex(String identifier, String index) throws XMLAPIException {
		performAction(identifier, "moveToIndex", new Object[] {"index", index}, null);
	}

	/**
	 * Returns the classes of the list, boolean and index properties.
	 */
	protected Map getPropertyClassMap() {
		return PROPERTY_CLASSES;
	}
}
