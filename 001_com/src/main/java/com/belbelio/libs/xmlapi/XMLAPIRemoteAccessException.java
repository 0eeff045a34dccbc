package com.belbelio.libs.xmlapi;

/**
 * The server could not be reached or did not answer properly on the HTTP level.
 */
public class XMLAPIRemoteAccessException extends XMLAPIException {

	private static final long serialVersionUID = 2091558907455170231L;

	/**
	 * Creates the exception; the detail becomes the argument of the key
	 * <code>remoteAccessFailed</code>.
	 */
	public XMLAPIRemoteAccessException(String message) {
		super("remoteAccessFailed", new Object[] { message });
	}
}
