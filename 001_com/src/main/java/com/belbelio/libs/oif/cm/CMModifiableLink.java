package com.belbelio.libs.oif.cm;

import com.belbelio.libs.oif.OifException;

import java.util.HashMap;
import java.util.Map;

/**
 * The changed title, destination and target frame of a stored link, to be stored.
 */
public class CMModifiableLink {

	private final CMObjectManager _manager;
	private final String _linkId;
	private final Map _values = new HashMap();

	/**
	 * Creates the link with its new values.
	 *
	 * @param destination the destination with query and anchor
	 */
	CMModifiableLink(CMObjectManager manager, String linkId, String title, String destination,
			String target) {
		_manager = manager;
		_linkId = linkId;
		_values.put("title", title);
		_values.put("destination", destination);
		_values.put("target", target);
	}

	/**
	 * Stores the values in the link.
	 */
	public void store() throws OifException {
		_manager.storeLinkFields(_linkId, _values);
	}
}
