package com.belbelio.libs.jif.cm;

import com.belbelio.libs.jif.RemoteObjectAccessor;
import com.belbelio.libs.xmlapi.XMLAPIClient;
import com.belbelio.libs.xmlapi.XMLAPIConfig;
import com.belbelio.libs.xmlapi.XMLAPIException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Access to the channels of the CM (entity <code>channel</code>, key <code>name</code>;
 * conditions <code>namePrefix</code> and <code>nameLike</code>).
 */
public class CMChannelAccessor extends RemoteObjectAccessor {

	/**
	 * Creates an accessor.
	 *
	 * @param config the XML API configuration
	 * @param client the client
	 */
	public CMChannelAccessor(XMLAPIConfig config, XMLAPIClient client) {
		super(config, client);
	}

	/**
	 * Returns <code>name</code>.
	 */
	public String getPrimaryKeyName() {
		return "name";
	}

	/**
	 * Returns <code>channel</code>.
	 */
	public String getXMLName() {
		return "channel";
	}

	/**
	 * Returns the names and titles of all channels.
	 *
	 * @return two lists of the same length: index 0 the names, index 1 their titles
	 */
	public List[] fetchAllChannels() throws XMLAPIException {
		List names = new ArrayList();
		List titles = new ArrayList();
		for (Iterator i = list(Arrays.asList(new String[] {"name", "title"})).iterator(); i.hasNext();) {
			Map channel = (Map) i.next();
			names.add(channel.get("name"));
			titles.add(channel.get("title"));
		}
		return new List[] {names, titles};
	}
}
