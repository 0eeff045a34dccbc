package com.belbelio.libs.util;

import com.belbelio.libs.i18n.LocalizedMessage;
import com.belbelio.libs.i18n.LocalizedString;

import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * The time elapsed since a date, e.g. "3 days", in whole minutes, hours or days. It is computed
 * when the text is requested. Without a date the text is empty. Orders by date, a missing date
 * first.
 */
public class ElapsedTime implements LocalizedString, Comparable {

	private static final long serialVersionUID = -7751520964914082190L;

	private static final String BUNDLE = "com.belbelio.cm.htmlgui.browse.localizer";

	private static final long MILLISECONDS_PER_MINUTE = 60 * 1000;

	private final Date _since;

	private final List _locales;

	/**
	 * Creates the time elapsed since <code>since</code> (may be null), shown by
	 * {@link #toString()} for <code>locales</code>.
	 */
	public ElapsedTime(Date since, List locales) {
		_since = since;
		_locales = locales;
	}

	/**
	 * Returns the text in the largest unit of which at least one has passed.
	 */
	private LocalizedString getText() {
		long minutes = Math.max(0, (System.currentTimeMillis() - _since.getTime())
				/ MILLISECONDS_PER_MINUTE);
		String key;
		long count;
		if (minutes < 60) {
			key = "elapsed_time_minutes";
			count = minutes;
		} else if (minutes < 24 * 60) {
			key = "elapsed_time_hours";
			count = minutes / 60;
		} else {
			key = "elapsed_time_days";
			count = minutes / (24 * 60);
		}
		return new LocalizedMessage(key, BUNDLE, new Object[] { new Long(count) });
	}

	public String get(Locale locale) {
		return _since == null ? "" : getText().get(locale);
	}

	public String get(List locales) {
		return _since == null ? "" : getText().get(locales);
	}

	public boolean isAvailable(Locale locale) {
		return _since == null || getText().isAvailable(locale);
	}

	public boolean isAvailable(List locales) {
		return _since == null || getText().isAvailable(locales);
	}

	public boolean containsMarkup() {
		return false;
	}

	public boolean isEmpty() {
		return _since == null;
	}

	/**
	 * Compares the dates; a missing date comes first.
	 */
	public int compareTo(Object o) {
		Date other = ((ElapsedTime) o)._since;
		if (_since == null || other == null) {
			return (_since == null ? 0 : 1) - (other == null ? 0 : 1);
		}
		return _since.compareTo(other);
	}

	/**
	 * Returns the text for the locales given at creation.
	 */
	public String toString() {
		return get(_locales);
	}
}
