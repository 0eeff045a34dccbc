package com.belbelio.libs.jif.cm;

import com.belbelio.libs.jif.RemoteObjectAccessor;
import com.belbelio.libs.xmlapi.XMLAPICalendar;
import com.belbelio.libs.xmlapi.XMLAPIClient;
import com.belbelio.libs.xmlapi.XMLAPIConfig;
import com.belbelio.libs.xmlapi.XMLAPIException;
import com.belbelio.libs.xmlapi.XMLAPIRemoteAccessException;
import com.belbelio.libs.xmlapi.XMLAPISyntaxException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;

/**
 * Access to the jobs of the CM (entity <code>job</code>, key <code>name</code>; conditions
 * <code>category</code>, <code>isQueued</code>, <code>isActive</code>, <code>execLogin</code>,
 * <code>title</code>). A job runs when executed or when its schedule says; runs wait in one
 * queue (<code>queuePos</code>: 0 running, 1.. waiting, -1 not queued) and each run leaves a log
 * entry with its output.
 * <p>
 * On the wire a schedule is a list of maps with the keys minutes, hours, weekdays, days, months
 * and years, each a list of numbers or empty for "every"; a log entry is a map with id,
 * execStart, execEnd and execResult, and the log a list of them.
 */
public class CMJobAccessor extends RemoteObjectAccessor {

	private static final String[] SCHEDULE_KEYS = {"minutes", "hours", "weekdays", "days", "months",
		"years"};

	private static final Map PROPERTY_CLASSES = new HashMap();

	private static final Map LOG_ENTRY_CLASSES = new HashMap();

	private static final Map SCHEDULE_ENTRY_CLASSES = new HashMap();

	static {
		PROPERTY_CLASSES.put("isActive", Boolean.class);
		PROPERTY_CLASSES.put("isQueued", Boolean.class);
		PROPERTY_CLASSES.put("queuePos", Integer.class);
		PROPERTY_CLASSES.put("lastExecStart", XMLAPICalendar.class);
		PROPERTY_CLASSES.put("lastExecEnd", XMLAPICalendar.class);
		PROPERTY_CLASSES.put("nextExecStart", XMLAPICalendar.class);
		PROPERTY_CLASSES.put("schedule", JobSchedule.class);
		PROPERTY_CLASSES.put("logEntries", JobLog.class);
		PROPERTY_CLASSES.put("lastLogEntry", JobLogEntry.class);
		LOG_ENTRY_CLASSES.put("id", String.class);
		LOG_ENTRY_CLASSES.put("execStart", XMLAPICalendar.class);
		LOG_ENTRY_CLASSES.put("execEnd", XMLAPICalendar.class);
		LOG_ENTRY_CLASSES.put("execResult", String.class);
		for (int i = 0; i < SCHEDULE_KEYS.length; i++) {
			SCHEDULE_ENTRY_CLASSES.put(SCHEDULE_KEYS[i], List.class);
		}
	}

	/**
	 * Creates an accessor.
	 *
	 * @param config the XML API configuration
	 * @param client the client
	 */
	public CMJobAccessor(XMLAPIConfig config, XMLAPIClient client) {
		super(config, client);
	}

	/**
	 * Returns <code>name</code>.
	 */
	public String getPrimaryKeyName() {
		return "name";
	}

	/**
	 * Returns <code>job</code>.
	 */
	public String getXMLName() {
		return "job";
	}

	/**
	 * Queues a run of a job (action <code>job-execute</code>).
	 *
	 * @param name the job
	 */
	public void execute(String name) throws XMLAPIException {
		performAction(name, "execute", null, null);
	}

	/**
	 * Takes a job's run out of the queue, or stops it if it runs (action <code>job-cancel</code>).
	 *
	 * @param name the job
	 */
	public void cancel(String name) throws XMLAPIException {
		performAction(name, "cancel", null, null);
	}

	/**
	 * Returns one entry of a job's log (action <code>job-logEntry</code>).
	 *
	 * @param name the job
	 * @param logEntryId the id of the entry
	 * @return the entry
	 */
	public JobLogEntry fetchLogEntry(String name, Integer logEntryId) throws XMLAPIException {
		return (JobLogEntry) performAction(name, "logEntry", new Object[] {"id", logEntryId},
				JobLogEntry.class);
	}

	/**
	 * Returns the output of one run of a job (action <code>job-output</code>).
	 *
	 * @param name the job
	 * @param logEntryId the id of the run's log entry
	 * @return the output text
	 */
	public String fetchJobOutput(String name, String logEntryId) throws XMLAPIException {
		return (String) performAction(name, "output", new Object[] {"id", logEntryId}, String.class);
	}

	/**
	 * Returns the classes of the typed properties.
	 */
	protected Map getPropertyClassMap() {
		return PROPERTY_CLASSES;
	}

	/**
	 * Decodes schedules, logs and log entries (an empty log entry is null); other values as the
	 * base class does.
	 */
	protected Object decodeValue(Element element, Class type)
			throws XMLAPIRemoteAccessException, XMLAPISyntaxException {
		if (type == JobLogEntry.class) {
			Map entry = RecordDecoder.decodeMap(element, LOG_ENTRY_CLASSES);
			return entry.isEmpty() ? null : toLogEntry(entry);
		} else if (type == JobLog.class) {
			List entries = new ArrayList();
			for (Iterator i = RecordDecoder.decodeList(element, LOG_ENTRY_CLASSES).iterator(); i.hasNext();) {
				entries.add(toLogEntry((Map) i.next()));
			}
			return new JobLog(entries);
		} else if (type == JobSchedule.class) {
			List entries = RecordDecoder.decodeList(element, SCHEDULE_ENTRY_CLASSES);
			if (entries.isEmpty()) {
				return null;
			}
			JobSchedule schedule = new JobSchedule();
			for (Iterator i = entries.iterator(); i.hasNext();) {
				Map entry = (Map) i.next();
				schedule.addEntry(new JobScheduleEntry(toInts(entry.get("minutes")),
						toInts(entry.get("hours")), toInts(entry.get("weekdays")),
						toInts(entry.get("days")), toInts(entry.get("months")),
						toInts(entry.get("years"))));
			}
			return schedule;
		}
		return super.decodeValue(element, type);
	}

	/**
	 * Encodes a schedule as its list of entry maps; other values as the base class does.
	 */
	protected Element encodeValue(Element parent, String name, Object value) throws XMLAPIException {
		if (!(value instanceof JobSchedule)) {
			return super.encodeValue(parent, name, value);
		}
		JobSchedule schedule = (JobSchedule) value;
		List entries = new ArrayList();
		for (int i = 0; i < schedule.size(); i++) {
			JobScheduleEntry entry = schedule.getEntry(i);
			int[][] fields = {entry.getMinutes(), entry.getHours(), entry.getWeekdays(),
				entry.getDays(), entry.getMonths(), entry.getYears()};
			Map map = new LinkedHashMap();
			for (int j = 0; j < fields.length; j++) {
				List numbers = null;
				if (fields[j] != null) {
					numbers = new ArrayList();
					for (int k = 0; k < fields[j].length; k++) {
						numbers.add(new Integer(fields[j][k]));
					}
				}
				map.put(SCHEDULE_KEYS[j], numbers);
			}
			entries.add(map);
		}
		return super.encodeValue(parent, name, entries);
	}

	private static JobLogEntry toLogEntry(Map entry) {
		return new JobLogEntry((String) entry.get("id"), (XMLAPICalendar) entry.get("execStart"),
				(XMLAPICalendar) entry.get("execEnd"), (String) entry.get("execResult"));
	}

	/**
	 * Turns a list of numbers into an array; an empty list (or none) means "every": null.
	 */
	private static int[] toInts(Object numbers) {
		if (!(numbers instanceof List) || ((List) numbers).isEmpty()) {
			return null;
		}
		List list = (List) numbers;
		int[] result = new int[list.size()];
		for (int i = 0; i < result.length; i++) {
			result[i] = Integer.parseInt(list.get(i).toString().trim());
		}
		return result;
	}
}
