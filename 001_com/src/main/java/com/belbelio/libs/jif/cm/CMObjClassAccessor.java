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
 * Access to the object classes of the CM (entity <code>objClass</code>, key <code>name</code>;
 * conditions <code>nameLike</code> and <code>objType</code>).
 */
public class CMObjClassAccessor extends RemoteObjectAccessor {

	private static final Map PROPERTY_CLASSES = new HashMap();

	static {
		PROPERTY_CLASSES.put("isEnabled", Boolean.class);
		PROPERTY_CLASSES.put("canCreateNewsItems", Boolean.class);
		PROPERTY_CLASSES.put("presetAttributes", Map.class);
		String[] lists = {"validContentTypes", "presetFromParentAttributes", "mandatoryAttributes",
			"attributes", "availableBlobEditors", "validSubObjClasses", "goodPresetAttributes",
			"goodPresetFromParentAttributes", "goodMandatoryAttributes",
			"goodAttributeGroupAttributes"};
		for (int i = 0; i < lists.length; i++) {
			PROPERTY_CLASSES.put(lists[i], List.class);
		}
	}

	/**
	 * Creates an accessor.
	 *
	 * @param config the XML API configuration
	 * @param client the client
	 */
	public CMObjClassAccessor(XMLAPIConfig config, XMLAPIClient client) {
		super(config, client);
	}

	/**
	 * Returns <code>name</code>.
	 */
	public String getPrimaryKeyName() {
		return "name";
	}

	/**
	 * Returns <code>objClass</code>.
	 */
	public String getXMLName() {
		return "objClass";
	}

	/**
	 * Returns the display titles of object classes; names that name no class are left out.
	 *
	 * @param names the class names
	 * @return name to display title
	 */
	public Map getDisplayTitles(List names) throws XMLAPIException {
		Map where = new HashMap();
		where.put("name", names);
		Map titles = new HashMap();
		for (Iterator i = mgetWhere(where, Arrays.asList(new String[] {"name", "displayTitle"})).iterator(); i.hasNext();) {
			Map objClass = (Map) i.next();
			titles.put(objClass.get("name"), objClass.get("displayTitle"));
		}
		return titles;
	}

	/**
	 * Returns the display titles of object classes in the order of the names; a name that names
	 * no class stands for itself.
	 *
	 * @param names the class names
	 * @return the titles
	 */
	public List localizeObjClassList(List names) throws XMLAPIException {
		Map titles = getDisplayTitles(names);
		List result = new ArrayList(names.size());
		for (Iterator i = names.iterator(); i.hasNext();) {
			Object name = i.next();
			result.add(titles.containsKey(name) ? titles.get(name) : name);
		}
		return result;
	}

	/**
	 * Returns the blob editors that object classes of an object type may offer (action
	 * <code>objClass-goodAvailableBlobEditors</code>).
	 *
	 * @param objType e.g. <code>document</code>
	 * @return the editor names
	 */
	public List getGoodAvailableBlobEditorsForObjType(String objType) throws XMLAPIException {
		return (List) performAction(null, "goodAvailableBlobEditors", new Object[] {"objType", objType},
				List.class);
	}

	/**
	 * Returns the classes of the boolean, list and map properties.
	 */
	protected Map getPropertyClassMap() {
		return PROPERTY_CLASSES;
	}
}
