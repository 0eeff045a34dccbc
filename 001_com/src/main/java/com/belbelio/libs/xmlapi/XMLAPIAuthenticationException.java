package com.belbelio.libs.xmlapi;

/**
 * The server refused the login (codes 10006, 20002, 85004), or the GUI found the login invalid.
 */
public class XMLAPIAuthenticationException extends XMLAPIServerAnswerException {

	private static final long serialVersionUID = 7386013140264707195L;

	/** The status of the code made for failures found by the GUI itself. */
	private static final int STATUS_AUTHENTICATION_FAILED = 10006;

	/**
	 * Creates the exception for a login that failed; the code carries a generated message.
	 */
	public XMLAPIAuthenticationException(String login) {
		this("authentication failed for login '" + login + "'", login);
	}

	/**
	 * Creates the exception for a login that failed with the given message.
	 */
	public XMLAPIAuthenticationException(String message, String login) {
		super("authenticationFailed", new Object[] { login },
				new XMLAPICode(STATUS_AUTHENTICATION_FAILED, message, true));
	}

	/**
	 * Creates the exception for an authentication error code that the server answered with.
	 */
	public XMLAPIAuthenticationException(XMLAPICode code) {
		super(code);
	}
}
