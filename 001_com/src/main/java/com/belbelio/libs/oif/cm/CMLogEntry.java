package com.belbelio.libs.oif.cm;

import com.belbelio.libs.xmlapi.XMLAPICalendar;

import java.util.Date;
import java.util.Map;

/**
 * One entry of the log of an object: who did what when.
 */
public class CMLogEntry {

	/** The names of all fields of an entry. */
	public static final String[] ALL_FIELDS = { "logTime", "logType", "userLogin", "receiver", "logText" };

	private final Map _fields;

	/**
	 * Creates the entry from the values of its fields by name: <code>logTime</code> is an
	 * {@link XMLAPICalendar}, the others are Strings.
	 */
	CMLogEntry(Map fields) {
		_fields = fields;
	}

	/**
	 * Returns the time of the entry, or null if it has none.
	 */
	public Date getLogTime() {
		XMLAPICalendar logTime = (XMLAPICalendar) _fields.get("logTime");
		return logTime == null ? null : logTime.getDate();
	}

	/**
	 * Returns the value of the field with the given name as the CM sent it, or null if it has none.
	 */
	public String getStringValueForField(String field) {
		Object value = _fields.get(field);
		return value == null ? null : value.toString();
	}
}
