package com.belbelio.libs.htmlparser;

/**
 * Thrown by {@link CallbackParser#parse()} when the markup cannot be split into tokens.
 */
public class ParseException extends Exception {

	private static final long serialVersionUID = -2425143310734920512L;

	/**
	 * Creates the exception with the given message.
	 */
	public ParseException(String message) {
		super(message);
	}
}
