package com.belbelio.libs.jif.um;

import com.belbelio.libs.jif.RemoteObjectAccessor;
import com.belbelio.libs.xmlapi.XMLAPIClient;
import com.belbelio.libs.xmlapi.XMLAPIConfig;
import com.belbelio.libs.xmlapi.XMLAPIException;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Access to the groups of the user management (entity <code>group</code>, key <code>name</code>;
 * condition <code>groupText</code> searches names and real names). <code>users</code> lists the
 * members.
 */
public class UMGroupAccessor extends RemoteObjectAccessor {

	private static final Map PROPERTY_CLASSES = new HashMap();

	static {
		PROPERTY_CLASSES.put("globalPermissions", List.class);
		PROPERTY_CLASSES.put("users", List.class);
	}

	/**
	 * Creates an accessor.
	 *
	 * @param config the XML API configuration
	 * @param client the client
	 */
	public UMGroupAccessor(XMLAPIConfig config, XMLAPIClient client) {
		super(config, client);
	}

	/**
	 * Returns <code>name</code>.
	 */
	public String getPrimaryKeyName() {
		return "name";
	}

	/**
	 * Returns <code>group</code>.
	 */
	public String getXMLName() {
		return "group";
	}

	/**
	 * Returns the display titles of groups; names that name no group are left out.
	 *
	 * @param names the group names
	 * @return name to display title
	 */
	public Map getDisplayTitles(List names) throws XMLAPIException {
		Map where = new HashMap();
		where.put("name", names);
		Map titles = new HashMap();
		for (Iterator i = mgetWhere(where, Arrays.asList(new String[] {"name", "displayTitle"})).iterator(); i.hasNext();) {
			Map group = (Map) i.next();
			titles.put(group.get("name"), group.get("displayTitle"));
		}
		return titles;
	}

	/**
	 * Returns the classes of the list properties.
	 */
	protected Map getPropertyClassMap() {
		return PROPERTY_CLASSES;
	}
}
