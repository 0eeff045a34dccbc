package com.belbelio.libs.oif;

import com.belbelio.libs.util.LocalizableException;
import com.belbelio.libs.util.Localizer;

/**
 * Carries a {@link LocalizableException} that is no object model error (e.g. a configuration
 * error) through methods that declare only {@link OifException}. Callers unwrap it with
 * {@link #getLocalizableException()}.
 */
public class WrappedLocalizableException extends OifException {

	private final LocalizableException _localizableException;

	/**
	 * Wraps the given exception; its message for the default locale is this exception's message.
	 */
	public WrappedLocalizableException(LocalizableException localizableException) {
		super(localizableException.getLocalizedMessage(), localizableException);
		_localizableException = localizableException;
	}

	/**
	 * Returns the wrapped exception.
	 */
	public LocalizableException getLocalizableException() {
		return _localizableException;
	}

	/**
	 * Returns the wrapped exception's localized message.
	 */
	public String getLocalizedMessage(Localizer localizer) {
		return _localizableException.getLocalizedMessage(localizer);
	}
}
