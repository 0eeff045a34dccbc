package com.belbelio.libs.htmlparser;

import java.io.IOException;

/**
 * Thrown by a {@link Callback} to stop the parser. It is an <code>IOException</code>, so it
 * passes through the <code>throws IOException</code> of the callback methods and of
 * {@link CallbackParser#parse()}.
 */
public class CallbackException extends IOException {

	private static final long serialVersionUID = 4411809270186235871L;

	/**
	 * Creates the exception with the given message.
	 */
	public CallbackException(String message) {
		super(message);
	}
}
