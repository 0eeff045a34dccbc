package com.belbelio.libs.oif;

import com.belbelio.libs.util.LocalizableException;
import com.belbelio.libs.util.Localizer;

/**
 * Base of all errors of the object model. Its message is plain text, not a key: it is shown as
 * it is, also where the exception is localized as a {@link LocalizableException}.
 */
public class OifException extends LocalizableException {

	/**
	 * Creates the exception with a plain text message.
	 */
	public OifException(String message) {
		super(message);
	}

	/**
	 * Creates the exception with a plain text message and a cause.
	 */
	public OifException(String message, Throwable cause) {
		super(message, null, cause);
	}

	/**
	 * Returns the plain text message; there is nothing to localize.
	 */
	public String getLocalizedMessage(Localizer localizer) {
		return getMessage();
	}
}
