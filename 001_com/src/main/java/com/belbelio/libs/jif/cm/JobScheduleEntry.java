package com.belbelio.libs.jif.cm;

import java.io.Serializable;
import java.util.Arrays;

/**
 * One entry of a job schedule: the job runs at every time whose minute, hour, weekday (1 =
 * Monday ... 7 = Sunday), day of the month, month (1-12) and year are all listed. A null list
 * stands for every value.
 */
public class JobScheduleEntry implements Serializable {

	private final int[] _minutes;

	private final int[] _hours;

	private final int[] _weekdays;

	private final int[] _days;

	private final int[] _months;

	private final int[] _years;

	/**
	 * Creates an entry; each argument may be null for "every".
	 *
	 * @param minutes 0-59
	 * @param hours 0-23
	 * @param weekdays 1-7, Monday first
	 * @param days 1-31
	 * @param months 1-12
	 * @param years e.g. 2024
	 */
	public JobScheduleEntry(int[] minutes, int[] hours, int[] weekdays, int[] days, int[] months,
			int[] years) {
		_minutes = minutes;
		_hours = hours;
		_weekdays = weekdays;
		_days = days;
		_months = months;
		_years = years;
	}

	/**
	 * Returns the minutes, or null for every minute.
	 */
	public int[] getMinutes() {
		return _minutes;
	}

	/**
	 * Returns the hours, or null for every hour.
	 */
	public int[] getHours() {
		return _hours;
	}

	/**
	 * Returns the weekdays (1 = Monday), or null for every weekday.
	 */
	public int[] getWeekdays() {
		return _weekdays;
	}

	/**
	 * Returns the days of the month, or null for every day.
	 */
	public int[] getDays() {
		return _days;
	}

	/**
	 * Returns the months (1 = January), or null for every month.
	 */
	public int[] getMonths() {
		return _months;
	}

	/**
	 * Returns the years, or null for every year.
	 */
	public int[] getYears() {
		return _years;
	}

	/**
	 * Two entries are equal when all their fields hold the same values.
	 */
	public boolean equals(Object other) {
		if (!(other instanceof JobScheduleEntry)) {
			return false;
		}
		JobScheduleEntry entry = (JobScheduleEntry) other;
		return Arrays.equals(_minutes, entry._minutes) && Arrays.equals(_hours, entry._hours)
				&& Arrays.equals(_weekdays, entry._weekdays) && Arrays.equals(_days, entry._days)
				&& Arrays.equals(_months, entry._months) && Arrays.equals(_years, entry._years);
	}

	public int hashCode() {
		return Arrays.hashCode(_minutes) + 31 * Arrays.hashCode(_hours);
	}
}
