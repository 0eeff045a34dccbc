package com.belbelio.libs.i18n;

import java.io.Serializable;
import java.util.List;
import java.util.Locale;

/**
 * A text that is created without a locale and resolved late, when it is written for the
 * locales of a user.
 */
public interface LocalizedString extends Serializable {

	/**
	 * Returns the text for the given locale, or null if it is not available for it.
	 */
	String get(Locale locale);

	/**
	 * Returns the text for the first of the given locales for which it is available, or null if
	 * it is available for none of them.
	 */
	String get(List locales);

	/**
	 * Tells whether the text is available for the given locale.
	 */
	boolean isAvailable(Locale locale);

	/**
	 * Tells whether the text is available for at least one of the given locales.
	 */
	boolean isAvailable(List locales);

	/**
	 * Tells whether the text is HTML markup, to be written as it is and not encoded.
	 */
	boolean containsMarkup();

	/**
	 * Tells whether there is no text.
	 */
	boolean isEmpty();
}
