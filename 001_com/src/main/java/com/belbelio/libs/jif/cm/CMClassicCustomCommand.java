package com.belbelio.libs.jif.cm;

import com.belbelio.libs.i18n.LocalizedString;
import com.belbelio.libs.xmlapi.XMLAPIClient;
import com.belbelio.libs.xmlapi.XMLAPIConfig;
import com.belbelio.libs.xmlapi.XMLAPIException;

import java.io.Reader;
import java.io.Serializable;
import java.io.StringReader;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * A custom command of the CM that runs once with optional arguments and answers text or HTML
 * output. Kept in the HTTP session until the command page runs it.
 */
public class CMClassicCustomCommand implements Serializable {

	private final String _command;

	private final LocalizedString _title;

	private final boolean _outputsHtml;

	/**
	 * Creates a command.
	 *
	 * @param command the command name
	 * @param title its title, or null
	 * @param helpText not used
	 * @param outputsHtml whether the output is HTML (else plain text)
	 */
	public CMClassicCustomCommand(String command, LocalizedString title, String helpText,
			boolean outputsHtml) {
		_command = command;
		_title = title;
		_outputsHtml = outputsHtml;
	}

	/**
	 * Runs the command without arguments.
	 *
	 * @return the output
	 */
	public Reader execute(XMLAPIConfig config, XMLAPIClient client) throws XMLAPIException {
		return execute(config, client, Collections.EMPTY_LIST);
	}

	/**
	 * Runs the command with one argument.
	 *
	 * @return the output
	 */
	public Reader execute(XMLAPIConfig config, XMLAPIClient client, String argument)
			throws XMLAPIException {
		return execute(config, client, Collections.singletonList(argument));
	}

	/**
	 * Runs the command with arguments.
	 *
	 * @return the output
	 */
	public Reader execute(XMLAPIConfig config, XMLAPIClient client, List arguments)
			throws XMLAPIException {
		return new StringReader(new CMCustomCommandAccessor(config, client).execute(_command, arguments,
				null, null));
	}

	/**
	 * Returns the title in a language, or null if the command has none in it.
	 *
	 * @param language e.g. <code>de</code>
	 */
	public String getLocalizedTitle(String language) {
		Locale locale = new Locale(language);
		return _title != null && _title.isAvailable(locale) ? _title.get(locale) : null;
	}

	/**
	 * Returns the command name.
	 */
	public String getName() {
		return _command;
	}

	/**
	 * Tells whether the output is HTML.
	 */
	public boolean outputsHtml() {
		return _outputsHtml;
	}
}
