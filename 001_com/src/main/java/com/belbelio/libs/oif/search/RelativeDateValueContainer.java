package com.belbelio.libs.oif.search;

import java.util.Calendar;
import java.util.Date;

/**
 * Turns relative dates into dates, at the time they are asked for, in the time zone of a user:
 * <code>today</code>, <code>yesterday</code>, <code>thisWeek</code> (its first day in the
 * user's calendar), <code>lastWeek</code>, <code>lastMonth</code> and <code>lastYear</code> (seven
 * days, a month or a year ago). Each is the start of that day.
 */
public class RelativeDateValueContainer {

	private final Calendar _calendar;

	/**
	 * Creates the container.
	 *
	 * @param calendar a calendar in the user's time zone and locale (which decides the first day
	 *        of the week)
	 */
	public RelativeDateValueContainer(Calendar calendar) {
		_calendar = (Calendar) calendar.clone();
	}

	/**
	 * Returns the start of the day the relative date names, counted from now.
	 *
	 * @throws IllegalArgumentException for an unknown relative date
	 */
	Date getDate(String relativeDate) {
		Calendar calendar = (Calendar) _calendar.clone();
		calendar.setTimeInMillis(System.currentTimeMillis());
		calendar.set(Calendar.HOUR_OF_DAY, 0);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		if (relativeDate.equals("yesterday")) {
			calendar.add(Calendar.DAY_OF_MONTH, -1);
		} else if (relativeDate.equals("thisWeek")) {
			while (calendar.get(Calendar.DAY_OF_WEEK) != calendar.getFirstDayOfWeek()) {
				calendar.add(Calendar.DAY_OF_MONTH, -1);
			}
		} else if (relativeDate.equals("lastWeek")) {
			calendar.add(Calendar.DAY_OF_MONTH, -7);
		} else if (relativeDate.equals("lastMonth")) {
			calendar.add(Calendar.MONTH, -1);
		} else if (relativeDate.equals("lastYear")) {
			calendar.add(Calendar.YEAR, -1);
		} else if (!relativeDate.equals("today")) {
			throw new IllegalArgumentException("Unknown relative date " + relativeDate);
		}
		return calendar.getTime();
	}
}
