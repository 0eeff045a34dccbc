package com.belbelio.libs.oif;

/**
 * Thrown when the CM refuses the session's credentials.
 */
public class AuthenticationFailedException extends OifException {

	/**
	 * Creates the exception with a plain text message and the cause.
	 */
	public AuthenticationFailedException(String message, Throwable cause) {
		super(message, cause);
	}
}
