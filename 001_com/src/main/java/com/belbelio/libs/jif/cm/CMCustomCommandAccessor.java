package com.belbelio.libs.jif.cm;

import com.belbelio.libs.jif.RemoteObjectAccessor;
import com.belbelio.libs.xmlapi.XMLAPIClient;
import com.belbelio.libs.xmlapi.XMLAPIConfig;
import com.belbelio.libs.xmlapi.XMLAPIException;

import java.util.List;
import java.util.Map;

/**
 * Runs the custom commands of the CM (entity <code>customCommand</code>, key <code>name</code>)
 * for {@link CMClassicCustomCommand} and {@link CMWizardCustomCommand}.
 */
class CMCustomCommandAccessor extends RemoteObjectAccessor {

	CMCustomCommandAccessor(XMLAPIConfig config, XMLAPIClient client) {
		super(config, client);
	}

	/**
	 * Returns <code>name</code>.
	 */
	public String getPrimaryKeyName() {
		return "name";
	}

	/**
	 * Returns <code>customCommand</code>.
	 */
	public String getXMLName() {
		return "customCommand";
	}

	/**
	 * Runs a command (action <code>customCommand-execute</code>) and returns its output.
	 *
	 * @param command the command name
	 * @param arguments the arguments of a classic command, or null
	 * @param attributes the attributes of a wizard command, or null
	 * @param objectIds the objects a wizard command works on, or null
	 */
	String execute(String command, List arguments, Map attributes, List objectIds)
			throws XMLAPIException {
		return (String) performAction(command, "execute", new Object[] {"arguments", arguments,
			"attributes", attributes, "objectIds", objectIds}, String.class);
	}
}
