package com.belbelio.libs.jif.cm;

import com.belbelio.libs.jif.RemoteObjectAccessor;
import com.belbelio.libs.xmlapi.XMLAPIClient;
import com.belbelio.libs.xmlapi.XMLAPIConfig;
import com.belbelio.libs.xmlapi.XMLAPIException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Access to the attribute definitions of the CM (entity <code>attribute</code>, key
 * <code>name</code>; conditions <code>nameLike</code>, <code>type</code>, <code>name</code>). An
 * attribute whose type has an edit field (<code>editField</code> in its <code>getKeys</code>)
 * keeps its edit field settings in a sub-record read and written key by key.
 */
public class CMAttributeAccessor extends RemoteObjectAccessor {

	private static final Map PROPERTY_CLASSES = new HashMap();

	/** Attribute type to the edit field type of its default edit field spec. */
	private static final Map DEFAULT_EDIT_FIELD_TYPES = new HashMap();

	static {
		PROPERTY_CLASSES.put("isSearchableInCM", Boolean.class);
		PROPERTY_CLASSES.put("isSearchableInTE", Boolean.class);
		PROPERTY_CLASSES.put("editFieldSpec", Map.class);
		String[] lists = {"values", "validEditFieldTypes", "validEditFieldKeys", "wantedTags",
			"getKeys", "setKeys"};
		for (int i = 0; i < lists.length; i++) {
			PROPERTY_CLASSES.put(lists[i], List.class);
		}
		DEFAULT_EDIT_FIELD_TYPES.put("string", "textfield");
		DEFAULT_EDIT_FIELD_TYPES.put("date", "datefield");
		DEFAULT_EDIT_FIELD_TYPES.put("enum", "popup");
		DEFAULT_EDIT_FIELD_TYPES.put("multienum", "multiselect");
		DEFAULT_EDIT_FIELD_TYPES.put("text", "textarea");
	}

	/**
	 * Creates an accessor.
	 *
	 * @param config the XML API configuration
	 * @param client the client
	 */
	public CMAttributeAccessor(XMLAPIConfig config, XMLAPIClient client) {
		super(config, client);
	}

	/**
	 * Returns <code>name</code>.
	 */
	public String getPrimaryKeyName() {
		return "name";
	}

	/**
	 * Returns <code>attribute</code>.
	 */
	public String getXMLName() {
		return "attribute";
	}

	/**
	 * Returns a new, modifiable edit field spec for an attribute type, holding the edit field
	 * <code>type</code> (<code>string</code> a text field, <code>date</code> a date field,
	 * <code>enum</code> a popup, <code>multienum</code> a multiple selection, <code>text</code> a
	 * text area; no type for other attribute types).
	 *
	 * @param attrType the attribute type
	 * @return the spec
	 */
	public static Map getDefaultEditFieldSpecForType(String attrType) {
		Map spec = new HashMap();
		if (DEFAULT_EDIT_FIELD_TYPES.containsKey(attrType)) {
			spec.put("type", DEFAULT_EDIT_FIELD_TYPES.get(attrType));
		}
		return spec;
	}

	/**
	 * Returns one setting of an attribute's edit field (action
	 * <code>attribute-editFieldGet</code>).
	 *
	 * @param attribute the attribute name
	 * @param key <code>type</code> or one of the keys valid for the edit field type
	 * @return the value, "" when unset
	 */
	public String editFieldGet(String attribute, String key) throws XMLAPIException {
		return (String) performAction(attribute, "editFieldGet", new Object[] {"key", key}, String.class);
	}

	/**
	 * Changes one setting of an attribute's edit field (action
	 * <code>attribute-editFieldSet</code>).
	 *
	 * @param attribute the attribute name
	 * @param key <code>type</code> or one of the keys valid for the edit field type
	 * @param value the new value
	 */
	public void editFieldSet(String attribute, String key, String value) throws XMLAPIException {
		performAction(attribute, "editFieldSet", new Object[] {"key", key, "value", value}, null);
	}

	/**
	 * Returns the settings an edit field type has (action
	 * <code>attribute-validEditFieldKeys</code>), e.g. <code>length</code> and
	 * <code>maxlength</code> for a text field.
	 *
	 * @param editFieldType the edit field type
	 * @return the keys
	 */
	public List getValidEditFieldKeysForType(String editFieldType) throws XMLAPIException {
		return (List) performAction(null, "validEditFieldKeys",
				new Object[] {"editFieldType", editFieldType}, List.class);
	}

	/**
	 * Returns the display titles of attributes in the order of the names; a name that names no
	 * attribute stands for itself.
	 *
	 * @param names the attribute names
	 * @return the titles
	 */
	public List localizeAttributeList(List names) throws XMLAPIException {
		Map where = new HashMap();
		where.put("name", names);
		Map titles = new HashMap();
		for (Iterator i = mgetWhere(where, Arrays.asList(new String[] {"name", "displayTitle"})).iterator(); i.hasNext();) {
			Map attribute = (Map) i.next();
			titles.put(attribute.get("name"), attribute.get("displayTitle"));
		}
		List result = new ArrayList(names.size());
		for (Iterator i = names.iterator(); i.hasNext();) {
			Object name = i.next();
			result.add(titles.containsKey(name) ? titles.get(name) : name);
		}
		return result;
	}

	/**
	 * Returns the classes of the boolean, list and map properties.
	 */
	protected Map getPropertyClassMap() {
		return PROPERTY_CLASSES;
	}
}
