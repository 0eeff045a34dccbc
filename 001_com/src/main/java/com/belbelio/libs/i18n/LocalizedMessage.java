package com.belbelio.libs.i18n;

import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

/**
 * A text given by a key in a resource bundle, optionally formatted with arguments. It is resolved
 * when it is written, for the locales of the user.
 */
public class LocalizedMessage implements LocalizedString, Comparable {

	private static final long serialVersionUID = 2283907014416427581L;

	private final String _key;

	private final String _baseName;

	private final boolean _containsMarkup;

	private final Object[] _args;

	/**
	 * Creates the message of a key in the resource bundle <code>baseName</code>.
	 */
	public LocalizedMessage(String key, String baseName) {
		this(key, baseName, false, null);
	}

	/**
	 * Creates the message of a key in the resource bundle <code>baseName</code>, formatted with
	 * the arguments.
	 */
	public LocalizedMessage(String key, String baseName, Object[] args) {
		this(key, baseName, false, args);
	}

	/**
	 * Creates the message of a key in the resource bundle <code>baseName</code>, whose text is
	 * HTML markup if <code>containsMarkup</code> is set.
	 */
	public LocalizedMessage(String key, String baseName, boolean containsMarkup) {
		this(key, baseName, containsMarkup, null);
	}

	/**
	 * Creates the message of a key in the resource bundle <code>baseName</code>, formatted with
	 * the arguments, whose text is HTML markup if <code>containsMarkup</code> is set. The text is
	 * passed through {@link MessageFormat} only if <code>args</code> is not null. Arguments that
	 * are {@link LocalizedString}s are resolved with the same locale, null arguments are empty.
	 */
	public LocalizedMessage(String key, String baseName, boolean containsMarkup, Object[] args) {
		_key = key;
		_baseName = baseName;
		_containsMarkup = containsMarkup;
		_args = args;
	}

	public String get(Locale locale) {
		String text = Localizer.getLocalizer(_baseName, locale).getText(_key);
		if (text == null || _args == null) {
			return text;
		}
		Object[] args = new Object[_args.length];
		for (int i = 0; i < args.length; i++) {
			Object arg = _args[i];
			if (arg instanceof LocalizedString) {
				arg = ((LocalizedString) arg).get(locale);
			}
			args[i] = arg != null ? arg : "";
		}
		return new MessageFormat(text, locale).format(args);
	}

	public String get(List locales) {
		for (Iterator i = locales.iterator(); i.hasNext();) {
			Locale locale = (Locale) i.next();
			if (isAvailable(locale)) {
				return get(locale);
			}
		}
		return null;
	}

	public boolean isAvailable(Locale locale) {
		return Localizer.getLocalizer(_baseName, locale).isLocalizable(_key);
	}

	public boolean isAvailable(List locales) {
		for (Iterator i = locales.iterator(); i.hasNext();) {
			if (isAvailable((Locale) i.next())) {
				return true;
			}
		}
		return false;
	}

	public boolean containsMarkup() {
		return _containsMarkup;
	}

	/**
	 * Tells whether the key is empty.
	 */
	public boolean isEmpty() {
		return _key == null || _key.length() == 0;
	}

	/**
	 * Orders by key, then by bundle base name.
	 */
	public int compareTo(Object o) {
		LocalizedMessage other = (LocalizedMessage) o;
		int result = String.valueOf(_key).compareTo(String.valueOf(other._key));
		return result != 0 ? result : String.valueOf(_baseName).compareTo(String.valueOf(other._baseName));
	}

	public boolean equals(Object o) {
		if (o == null || o.getClass() != getClass()) {
			return false;
		}
		LocalizedMessage other = (LocalizedMessage) o;
		return String.valueOf(_key).equals(String.valueOf(other._key))
				&& String.valueOf(_baseName).equals(String.valueOf(other._baseName))
				&& _containsMarkup == other._containsMarkup
				&& Arrays.equals(_args, other._args);
	}

	public int hashCode() {
		return String.valueOf(_key).hashCode() * 31 + Arrays.hashCode(_args);
	}

	/**
	 * Returns <code>baseName#key</code>.
	 */
	public String toString() {
		return _baseName + "#" + _key;
	}
}
