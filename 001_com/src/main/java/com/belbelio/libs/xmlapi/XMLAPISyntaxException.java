package com.belbelio.libs.xmlapi;

/**
 * The XML exchanged with the server is malformed or not of the expected form.
 */
public class XMLAPISyntaxException extends XMLAPIException {

	private static final long serialVersionUID = -6260915208437733184L;

	/**
	 * Creates the exception; the detail becomes the argument of the key <code>syntaxError</code>.
	 */
	public XMLAPISyntaxException(String message) {
		super("syntaxError", new Object[] { message });
	}
}
