package com.belbelio.libs.util;

import com.belbelio.libs.i18n.LocalizedString;

import java.text.Collator;
import java.util.List;
import java.util.Locale;

/**
 * An e-mail address shown as a <code>mailto:</code> link, the same in every locale. Orders by
 * address with the collator of the locale given at creation.
 */
public class EmailAddressString implements LocalizedString, Comparable {

	private static final long serialVersionUID = 8436110245186402937L;

	private final String _address;

	private final Locale _locale;

	/**
	 * Creates the link for <code>address</code>, sorted for <code>locale</code>.
	 */
	public EmailAddressString(String address, Locale locale) {
		_address = address;
		_locale = locale;
	}

	/**
	 * Returns the HTML link, with the address encoded.
	 */
	public String get(Locale locale) {
		String encoded = StringUtils.encodeAsHtml(_address);
		return "<a href=\"mailto:" + encoded + "\">" + encoded + "</a>";
	}

	public String get(List locales) {
		return get((Locale) null);
	}

	public boolean isAvailable(Locale locale) {
		return true;
	}

	public boolean isAvailable(List locales) {
		return true;
	}

	/**
	 * Returns true: the text is a link.
	 */
	public boolean containsMarkup() {
		return true;
	}

	public boolean isEmpty() {
		return _address.length() == 0;
	}

	public int compareTo(Object o) {
		return Collator.getInstance(_locale).compare(_address, ((EmailAddressString) o)._address);
	}
}
