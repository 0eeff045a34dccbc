package com.belbelio.libs.xmlapi;

import java.io.Serializable;
import java.text.DateFormat;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * A point in time as the server sends it: <code>yyyyMMddHHmmss</code> in UTC, or empty for no
 * time. The server may add the time already formatted in the user's and in its own configured
 * format; without these the time is formatted as <code>yyyy-MM-dd HH:mm:ss</code> in the local
 * time zone.
 */
public class XMLAPICalendar implements Serializable {

	private static final long serialVersionUID = 6310842937815062714L;

	/** Pattern of the wire form. */
	static final String WIRE_PATTERN = "yyyyMMddHHmmss";

	private static final String DISPLAY_PATTERN = "yyyy-MM-dd HH:mm:ss";

	private final String _value;
	private final Date _date;
	private final String _userFormatted;
	private final String _systemFormatted;

	/**
	 * Creates the calendar from the wire form; null or "" give an empty calendar.
	 *
	 * @throws XMLAPISyntaxException if the value is not exactly 14 digits of a valid time
	 */
	public XMLAPICalendar(String value) throws XMLAPISyntaxException {
		this(value, null, null);
	}

	/**
	 * Creates the calendar from the wire form and the preformatted texts (either may be null).
	 */
	XMLAPICalendar(String value, String userFormatted, String systemFormatted)
			throws XMLAPISyntaxException {
		_value = value == null ? "" : value;
		_date = _value.length() == 0 ? null : parse(_value);
		_userFormatted = userFormatted;
		_systemFormatted = systemFormatted;
	}

	private static Date parse(String value) throws XMLAPISyntaxException {
		if (value.length() != WIRE_PATTERN.length()) {
			throw new XMLAPISyntaxException("invalid date '" + value + "'");
		}
		for (int i = 0; i < value.length(); i++) {
			if (!Character.isDigit(value.charAt(i))) {
				throw new XMLAPISyntaxException("invalid date '" + value + "'");
			}
		}
		DateFormat format = createWireFormat();
		format.setLenient(false);
		ParsePosition position = new ParsePosition(0);
		Date date = format.parse(value, position);
		if (date == null || position.getIndex() != value.length()) {
			throw new XMLAPISyntaxException("invalid date '" + value + "'");
		}
		return date;
	}

	/**
	 * A new format for the wire form (UTC); formats are not shared between threads.
	 */
	static DateFormat createWireFormat() {
		SimpleDateFormat format = new SimpleDateFormat(WIRE_PATTERN);
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		return format;
	}

	/**
	 * Returns the time, or null when empty.
	 */
	public Date getDate() {
		return _date;
	}

	/**
	 * Tells whether no time is set.
	 */
	public boolean isEmpty() {
		return _date == null;
	}

	/**
	 * Returns the time in the user's configured format, or "" when empty.
	 */
	public String getUserConfigFormatted() {
		return format(_userFormatted);
	}

	/**
	 * Returns the time in the server's configured format, or "" when empty.
	 */
	public String getSystemConfigFormatted() {
		return format(_systemFormatted);
	}

	private String format(String preformatted) {
		if (_date == null) {
			return "";
		}
		if (preformatted != null) {
			return preformatted;
		}
		return new SimpleDateFormat(DISPLAY_PATTERN).format(_date);
	}

	/**
	 * Returns the wire form, "" when empty.
	 */
	public String toString() {
		return _value;
	}

	/**
	 * Two calendars are equal when they stand for the same time (or are both empty), e.g. when an
	 * edit page compares the values it read with the values read again before storing.
	 */
	public boolean equals(Object other) {
		return other instanceof XMLAPICalendar && _value.equals(((XMLAPICalendar) other)._value);
	}

	/**
	 * The hash code of the wire form.
	 */
	public int hashCode() {
		return _value.hashCode();
	}
}
