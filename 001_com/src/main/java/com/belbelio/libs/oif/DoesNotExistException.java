package com.belbelio.libs.oif;

/**
 * Thrown when an entity that was asked for does not exist (any more).
 */
public class DoesNotExistException extends OifException {

	/**
	 * Creates the exception with a plain text message.
	 */
	public DoesNotExistException(String message) {
		super(message);
	}
}
