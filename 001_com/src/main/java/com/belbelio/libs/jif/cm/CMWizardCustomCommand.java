package com.belbelio.libs.jif.cm;

import com.belbelio.libs.i18n.LocalizedString;
import com.belbelio.libs.xmlapi.XMLAPIClient;
import com.belbelio.libs.xmlapi.XMLAPIConfig;
import com.belbelio.libs.xmlapi.XMLAPIException;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

/**
 * A custom command of the CM that drives a wizard: each run gets the wizard's attributes (the
 * current page, the button pressed, the field values) and answers the next page as HTML with
 * wizard tags. Kept in the HTTP session while the wizard runs.
 */
public class CMWizardCustomCommand implements Serializable {

	private final String _command;

	/**
	 * Creates a command.
	 *
	 * @param command the command name, e.g. <code>wizard::invoke</code>
	 * @param title its title (not used by the command)
	 */
	public CMWizardCustomCommand(String command, LocalizedString title) {
		_command = command;
	}

	/**
	 * Runs the command and waits for its output.
	 *
	 * @param attributes the wizard's attributes
	 * @param objectIds the objects the wizard works on, or null
	 * @return the output
	 */
	public String executeSynchronously(XMLAPIConfig config, XMLAPIClient client, Map attributes,
			List objectIds) throws XMLAPIException {
		return new CMCustomCommandAccessor(config, client).execute(_command, null, attributes, objectIds);
	}
}
