package com.belbelio.cm.htmlgui.browse.inspector;

import com.belbelio.cm.htmlgui.browse.BrowseUtil;
import com.belbelio.libs.htmlgui.SessionData;
import com.belbelio.libs.i18n.LocalizedString;
import com.belbelio.libs.i18n.Localizer;

import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

/**
 * A date to be used in circumstances where the user has the option to show the
 * date just as a date or as a relative date-time.
 * The string displayed will depend on the user preference and--if configured--on
 * the current locale.
 *
 */
public class DisplayDate implements Comparable, LocalizedString {

	private static final long serialVersionUID = 4977135039100669322L;

	/**
	 * 24 * 60 * 60 * 1000 = 86,400,000.
	 */
	final static long MILLISECONDS_PER_DAY = 24 * 60 * 60 * 1000;

	private static final String KEY_RELATIVE_YESTERDAY = "relativeYesterday";

	private static final String KEY_RELATIVE_TODAY = "relativeToday";

	private static final String KEY_RELATIVE_TOMORROW = "relativeTomorrow";

	private final String _basename;
	private final Date _date;


	/**
	 * @param basename the basename of the resource bundle used to localize the
	 *      keys for relative date formatting
	 * @param date the date to display.
	 * @throws IllegalArgumentException if date is null
	 */
	public DisplayDate(final String basename, final Date date) {
		if (date == null) {
			throw new IllegalArgumentException("No date given!");
		}
		_basename = basename;
		_date = date;
	}


	/**
	 * Orders by the wrapped date only. Throws ClassCastException if other is not a DisplayDate.
	 */
	public int compareTo(Object other) {
		return _date.compareTo(((DisplayDate) other)._date);
	}

	public String get(Locale locale) {
		return asString(locale, SessionData.getInstance().getPreferences()
				.wantsRelativeDates(), null);
	}

	/**
	 * A null base means "now". Passing a base pins the reference day.
	 */
	String asString(final Locale locale, final boolean relative,
	                final Date base) {

		if (!relative) {
			return getDefault();
		}
		Localizer l = getLocalizer(locale);

		Calendar now = Calendar.getInstance(locale);
		if (base != null) {
			now.setTime(base);
		}
		// Both calendars are moved to noon with DST offset 0, so the difference is a whole number
		// of days. For example, yesterday 23:30 against today 00:10 is only 40 minutes apart,
		// which would give 0 days; at noon it gives -86,400,000 ms, which is -1 day.
		now.set(Calendar.HOUR_OF_DAY, 12);
		now.set(Calendar.MINUTE, 0);
		now.set(Calendar.SECOND, 0);
		now.set(Calendar.MILLISECOND, 0);
		now.set(Calendar.DST_OFFSET, 0);

		Calendar date = Calendar.getInstance(locale);
		date.setTime(_date);
		date.set(Calendar.HOUR_OF_DAY, 12);
		date.set(Calendar.MINUTE, 0);
		date.set(Calendar.SECOND, 0);
		date.set(Calendar.MILLISECOND, 0);
		date.set(Calendar.DST_OFFSET, 0);

		long millis = date.getTimeInMillis() - now.getTimeInMillis();
		// Anything other than -1, 0 or 1 days falls back to the absolute date format.
		long days = millis / MILLISECONDS_PER_DAY;

		String key;
		if (days == 0) {
			key = KEY_RELATIVE_TODAY;
		} else if (days == -1) {
			key = KEY_RELATIVE_YESTERDAY;
		} else if (days == 1) {
			key = KEY_RELATIVE_TOMORROW;
		} else {
			return getDefault();
		}
		// The date is passed as the message argument, so the bundle pattern may also show the
		// time.
		return l.localize(key, new Object[] { _date });
	}

	private String getDefault() {
		return BrowseUtil.getDateFormat().format(_date);
	}

	/**
	 * The first locale whose bundle has the relative keys wins. If none has them, the absolute
	 * format is used.
	 */
	public String get(List locales) {
		for (Iterator i = locales.iterator(); i.hasNext();) {
			Locale locale = (Locale) i.next();
			if (isAvailable(locale)) {
				return get(locale);
			}
		}
		return getDefault();
	}

	public boolean isAvailable(Locale l) {
		// Availability is probed through the "today" key only.
		return getLocalizer(l).isLocalizable(KEY_RELATIVE_TODAY);
	}

	public boolean isAvailable(List locales) {
		for (Iterator i = locales.iterator(); i.hasNext();) {
			if (isAvailable((Locale) i.next())) {
				return true;
			}
		}
		return false;
    }

	private Localizer getLocalizer(final Locale l) {
		return Localizer.getLocalizer(_basename, l);
	}


	public boolean containsMarkup() {
		return false;
	}

	public boolean isEmpty() {
		return false;
	}


	public Date getDate() {
		return _date;
	}

}
