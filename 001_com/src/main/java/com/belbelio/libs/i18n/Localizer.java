package com.belbelio.libs.i18n;

import java.text.MessageFormat;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Localizes keys in one resource bundle for one locale. The bundle is looked up without falling
 * back to the default locale of the JVM, so a key is localizable for a locale only if the bundle
 * of that locale, or one of its parents down to the base bundle, holds it.
 */
public class Localizer {

	private static final ResourceBundle.Control NO_FALLBACK =
			ResourceBundle.Control.getNoFallbackControl(ResourceBundle.Control.FORMAT_DEFAULT);

	private static final Map _localizers = new HashMap();

	private final String _baseName;

	private final Locale _locale;

	private Localizer(String baseName, Locale locale) {
		_baseName = baseName;
		_locale = locale;
	}

	/**
	 * Returns the localizer of the resource bundle <code>baseName</code> for the locale.
	 */
	public static synchronized Localizer getLocalizer(String baseName, Locale locale) {
		List id = Arrays.asList(new Object[] {baseName, locale});
		Localizer localizer = (Localizer) _localizers.get(id);
		if (localizer == null) {
			localizer = new Localizer(baseName, locale);
			_localizers.put(id, localizer);
		}
		return localizer;
	}

	/**
	 * Returns the text of the key, or null if the bundle or the key is missing.
	 */
	String getText(String key) {
		try {
			return ResourceBundle.getBundle(_baseName, _locale, NO_FALLBACK).getString(key);
		}
		catch (MissingResourceException e) {
			return null;
		}
	}

	/**
	 * Tells whether the key has a text for this localizer's locale.
	 */
	public boolean isLocalizable(String key) {
		return getText(key) != null;
	}

	/**
	 * Returns the text of the key, or <code>???key???</code> if there is none.
	 */
	public String localize(String key) {
		String text = getText(key);
		return text != null ? text : "???" + key + "???";
	}

	/**
	 * Returns the text of the key formatted with the arguments by {@link MessageFormat} in this
	 * localizer's locale, or <code>???key???</code> if there is none.
	 */
	public String localize(String key, Object[] args) {
		String text = getText(key);
		if (text == null) {
			return "???" + key + "???";
		}
		return new MessageFormat(text, _locale).format(args);
	}
}
