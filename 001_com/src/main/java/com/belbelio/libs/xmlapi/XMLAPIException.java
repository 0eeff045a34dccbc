package com.belbelio.libs.xmlapi;

import com.belbelio.libs.util.LocalizableException;

/**
 * Base of every failure of the XML API client. The message is a key that is localized relative to
 * this package (<code>com.belbelio.libs.xmlapi.KEY</code>).
 */
public class XMLAPIException extends LocalizableException {

	private static final long serialVersionUID = 4712356318837019427L;

	/**
	 * Creates the exception with a message key and its format arguments.
	 */
	public XMLAPIException(String key, Object[] arguments) {
		super(key, arguments);
	}
}
