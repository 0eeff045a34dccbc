/*
 * Checks how DisplayDate renders one fixed date. Absolute text uses the SimpleDateFormat from the
 * UserInfo of the installed SessionData. Relative text names the day only when it is the reference
 * day or next to it. Each test installs a SessionData stub with a fixed pattern, and tearDown
 * clears it again so no stub reaches other tests.
 */
package com.belbelio.cm.htmlgui.browse.inspector;

import com.belbelio.libs.htmlgui.SessionData;
import com.belbelio.libs.htmlgui.UserInfo;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import junit.framework.TestCase;

/**
 * The dates of the inspector: absolute in the user's date format, or relative to the day they
 * are shown on (today, yesterday, tomorrow) and absolute beyond.
 */
public class DisplayDateTest extends TestCase {

	private static final String BUNDLE = "com.belbelio.cm.htmlgui.browse.localizer";

	/**
	 * The date is 17 December 2024, 10:30 local time; every expected string below is derived from
	 * it.
	 */
	private final Date _date = date(2024, Calendar.DECEMBER, 17, 10, 30);

	protected void tearDown() {
		SessionData.setInstance(null);
	}

	/**
	 * clear() drops the current time's seconds and milliseconds, so the date is exactly the given
	 * minute; months are zero-based, hence the Calendar constants.
	 */
	private static Date date(int year, int month, int day, int hour, int minute) {
		Calendar calendar = Calendar.getInstance();
		calendar.clear();
		calendar.set(year, month, day, hour, minute);
		return calendar.getTime();
	}

	/**
	 * The DisplayDate is built before any session is installed and still follows each one, so the
	 * format is looked up when asString runs, not when the object is built.
	 */
	public void testAbsoluteDatesUseTheUsersFormat() {
		DisplayDate date = new DisplayDate(BUNDLE, _date);
		SessionData.setInstance(new DayFirstSessionData(this));
		assertEquals("17.12.2024 10:30", date.asString(Locale.ENGLISH, false, null));
		SessionData.setInstance(new YearFirstSessionData(this));
		assertEquals("2024-12-17, 10:30:00", date.asString(Locale.ENGLISH, false, null));
	}

	/**
	 * Only the calendar day of the reference counts: 23:59 on the 17th still gives today, 00:01 on
	 * the 18th gives yesterday, and 08:00 on the 16th gives tomorrow.
	 */
	public void testRelativeDatesNameTheDayNextToTodayOnly() {
		SessionData.setInstance(new DayFirstSessionData(this));
		DisplayDate date = new DisplayDate(BUNDLE, _date);
		String today = date.asString(Locale.ENGLISH, true, date(2024, Calendar.DECEMBER, 17, 23, 59));
		assertTrue(today, today.startsWith("today, ") && today.indexOf("10:30") > 0);
		assertTrue(date.asString(Locale.ENGLISH, true, date(2024, Calendar.DECEMBER, 18, 0, 1))
				.startsWith("yesterday, "));
		assertTrue(date.asString(Locale.ENGLISH, true, date(2024, Calendar.DECEMBER, 16, 8, 0))
				.startsWith("tomorrow, "));
		// two days away, and across a year: the absolute date
		assertEquals("17.12.2024 10:30",
				date.asString(Locale.ENGLISH, true, date(2024, Calendar.DECEMBER, 19, 10, 30)));
		// The same day one year earlier is not today, so the year takes part in the comparison.
		assertEquals("17.12.2024 10:30",
				date.asString(Locale.ENGLISH, true, date(2023, Calendar.DECEMBER, 17, 10, 30)));
	}

	private static class DayFirstSessionData extends SessionData {
		private final DisplayDateTest outer;

		DayFirstSessionData(DisplayDateTest outer) {
			super();

			this.outer = outer;
		}

		public synchronized UserInfo getUserInfo() {
			return new DayFirstUserInfo(this);
		}

		private static class DayFirstUserInfo extends UserInfo {
			private final DayFirstSessionData outer;

			DayFirstUserInfo(DayFirstSessionData outer) {
				super();

				this.outer = outer;
			}

			public synchronized SimpleDateFormat getUserDateFormat() {
				return new SimpleDateFormat("dd.MM.yyyy HH:mm");
			}
		}
	}

	private static class YearFirstSessionData extends SessionData {
		private final DisplayDateTest outer;

		YearFirstSessionData(DisplayDateTest outer) {
			super();

			this.outer = outer;
		}

		public synchronized UserInfo getUserInfo() {
			return new YearFirstUserInfo(this);
		}

		private static class YearFirstUserInfo extends UserInfo {
			private final YearFirstSessionData outer;

			YearFirstUserInfo(YearFirstSessionData outer) {
				super();

				this.outer = outer;
			}

			/**
			 * The seconds print as :00 because date() cleared the calendar before setting the
			 * minute.
			 */
			public synchronized SimpleDateFormat getUserDateFormat() {
				return new SimpleDateFormat("yyyy-MM-dd, HH:mm:ss");
			}
		}
	}
}
