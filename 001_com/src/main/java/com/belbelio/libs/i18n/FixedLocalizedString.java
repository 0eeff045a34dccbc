package com.belbelio.libs.i18n;

import java.util.List;
import java.util.Locale;

/**
 * A text that is the same for every locale.
 */
public class FixedLocalizedString implements LocalizedString {

	private static final long serialVersionUID = -4660946314452826046L;

	private final String _value;

	/**
	 * Creates the text.
	 */
	public FixedLocalizedString(String value) {
		_value = value;
	}

	/**
	 * Returns the text written for every locale. Subclasses may render it differently.
	 */
	protected String getLocalizedString() {
		return _value;
	}

	public String get(Locale locale) {
		return getLocalizedString();
	}

	public String get(List locales) {
		return getLocalizedString();
	}

	public boolean isAvailable(Locale locale) {
		return true;
	}

	public boolean isAvailable(List locales) {
		return true;
	}

	public boolean containsMarkup() {
		return false;
	}

	public boolean isEmpty() {
		return _value == null || _value.length() == 0;
	}

	/**
	 * Two texts of the same class are equal if their values are.
	 */
	public boolean equals(Object o) {
		if (o == null || o.getClass() != getClass()) {
			return false;
		}
		String value = ((FixedLocalizedString) o)._value;
		return _value == null ? value == null : _value.equals(value);
	}

	public int hashCode() {
		return _value == null ? 0 : _value.hashCode();
	}
}
