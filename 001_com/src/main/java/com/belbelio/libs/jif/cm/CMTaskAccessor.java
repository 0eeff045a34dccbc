package com.belbelio.libs.jif.cm;

import com.belbelio.libs.jif.RemoteObjectAccessor;
import com.belbelio.libs.xmlapi.XMLAPIClient;
import com.belbelio.libs.xmlapi.XMLAPIConfig;
import com.belbelio.libs.xmlapi.XMLAPIException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.w3c.dom.Element;

/**
 * Access to the workflow tasks of the CM (entity <code>task</code>).
 */
public class CMTaskAccessor extends RemoteObjectAccessor {

	/**
	 * Creates an accessor.
	 *
	 * @param config the XML API configuration
	 * @param client the client
	 */
	public CMTaskAccessor(XMLAPIConfig config, XMLAPIClient client) {
		super(config, client);
	}

	/**
	 * Returns <code>id</code>.
	 */
	public String getPrimaryKeyName() {
		return "id";
	}

	/**
	 * Returns <code>task</code>.
	 */
	public String getXMLName() {
		return "task";
	}

	/**
	 * Returns the tasks of the client's user (action <code>task-overview</code>).
	 *
	 * @param includeGroupTasks whether the tasks of the user's groups are included
	 * @return one map of strings per task: objectId, objectType, title, path, type
	 *         (<code>edit</code> or <code>sign</code>), responsible, comment, isActive
	 *         (<code>1</code>/<code>0</code>)
	 */
	public List fetchOverview(boolean includeGroupTasks) throws XMLAPIException {
		Element tasks = (Element) performAction(null, "overview",
				new Object[] {"includeGroupTasks", Boolean.valueOf(includeGroupTasks)}, Element.class);
		return tasks == null ? new ArrayList() : RecordDecoder.decodeList(tasks, Collections.EMPTY_MAP);
	}
}
