package com.belbelio.libs.util;

import java.text.DateFormat;
import java.text.DateFormatSymbols;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Localizes keys in one global resource bundle for one locale. A key given with a context is
 * looked up as <code>&lt;package&gt;.&lt;key&gt;</code>, with the package of the context's class
 * and then those of its superclasses, and last as the bare key.
 */
public class Localizer {

	private static String _resourcesBaseName = "com.belbelio.cm.htmlgui.CMHTMLGUI";

	private static Locale _defaultLocale = Locale.ENGLISH;

	private static final Map _localizers = new HashMap();

	private final Locale _locale;

	private Localizer(Locale locale) {
		_locale = locale;
	}

	/**
	 * Sets the base name of the resource bundle that all localizers read.
	 */
	public static synchronized void setResourcesBaseName(String baseName) {
		_resourcesBaseName = baseName;
		_localizers.clear();
	}

	/**
	 * Sets the locale of {@link #getLocalizer()}.
	 */
	public static synchronized void setDefaultLocale(Locale locale) {
		_defaultLocale = locale;
	}

	/**
	 * Returns the localizer of the default locale.
	 */
	public static Localizer getLocalizer() {
		return getLocalizer(_defaultLocale);
	}

	/**
	 * Returns the localizer of the given locale.
	 */
	public static synchronized Localizer getLocalizer(Locale locale) {
		Localizer localizer = (Localizer) _localizers.get(locale);
		if (localizer == null) {
			localizer = new Localizer(locale);
			_localizers.put(locale, localizer);
		}
		return localizer;
	}

	public Locale getLocale() {
		return _locale;
	}

	private String lookUp(String key) {
		try {
			return ResourceBundle.getBundle(_resourcesBaseName, _locale).getString(key);
		}
		catch (MissingResourceException e) {
			return null;
		}
	}

	/**
	 * Returns the text of an absolute key, or <code>???key???</code> if there is none.
	 */
	public String getLocalizedString(String absoluteKey) {
		String text = lookUp(absoluteKey);
		return text != null ? text : "???" + absoluteKey + "???";
	}

	/**
	 * Returns the text of a key relative to the package of the context (a class or an object).
	 */
	public String getLocalizedString(String key, Object context) {
		Class contextClass = context instanceof Class ? (Class) context
				: context != null ? context.getClass() : null;
		for (Class c = contextClass; c != null; c = c.getSuperclass()) {
			String name = c.getName();
			int dot = name.lastIndexOf('.');
			if (dot > 0) {
				String text = lookUp(name.substring(0, dot + 1) + key);
				if (text != null) {
					return text;
				}
			}
		}
		return getLocalizedString(key);
	}

	/**
	 * Returns the text of a key relative to the context, formatted with the parameters.
	 */
	public String getLocalizedString(String key, Object[] params, Object context) {
		String text = getLocalizedString(key, context);
		if (params == null) {
			return text;
		}
		return new MessageFormat(text, _locale).format(params);
	}

	/**
	 * Returns the texts of the keys relative to the context.
	 */
	public List getLocalizedList(List keys, Object context) {
		List result = new ArrayList();
		for (Iterator i = keys.iterator(); i.hasNext();) {
			result.add(getLocalizedString((String) i.next(), context));
		}
		return result;
	}

	/**
	 * Returns the texts of the keys relative to the context, each formatted with the
	 * parameters (an Object[]) at the same index.
	 */
	public List getLocalizedList(List keys, List paramsList, Object context) {
		List result = new ArrayList();
		for (int i = 0; i < keys.size(); i++) {
			Object[] params = paramsList != null && i < paramsList.size() ? (Object[]) paramsList.get(i) : null;
			result.add(getLocalizedString((String) keys.get(i), params, context));
		}
		return result;
	}

	/**
	 * Returns the date and time of the calendar in this localizer's locale.
	 */
	public String getLocalizedCalendar(Calendar calendar) {
		DateFormat format = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT, _locale);
		format.setTimeZone(calendar.getTimeZone());
		return format.format(calendar.getTime());
	}

	/**
	 * Returns the names of the weekdays, Monday first: index 0 is weekday 1.
	 */
	public String[] getWeekdays() {
		return mondayFirst(new DateFormatSymbols(_locale).getWeekdays());
	}

	/**
	 * Returns the short names of the weekdays, Monday first: index 0 is weekday 1.
	 */
	public String[] getShortWeekdays() {
		return mondayFirst(new DateFormatSymbols(_locale).getShortWeekdays());
	}

	/**
	 * Returns the names of the months: index 0 is month 1.
	 */
	public String[] getMonths() {
		return twelve(new DateFormatSymbols(_locale).getMonths());
	}

	/**
	 * Returns the short names of the months: index 0 is month 1.
	 */
	public String[] getShortMonths() {
		return twelve(new DateFormatSymbols(_locale).getShortMonths());
	}

	private static String[] mondayFirst(String[] days) {
		String[] result = new String[7];
		for (int i = 0; i < 7; i++) {
			result[i] = days[(i + 1) % 7 + Calendar.SUNDAY];
		}
		return result;
	}

	private static String[] twelve(String[] months) {
		String[] result = new String[12];
		System.arraycopy(months, 0, result, 0, 12);
		return result;
	}
}
