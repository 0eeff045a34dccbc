package cmstub;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.w3c.dom.Element;

/**
 * Jobs (table job, key name; category user or system). A job runs when a user executes it or
 * when its schedule says (if it is active): runs wait in one queue (queuePos 0 = running, 1.. =
 * waiting, -1 = not queued) and each run lasts jobRunSeconds (seed fact) of real time. A run
 * leaves a log entry (id, execStart, execEnd, execResult) and an output. The stand-in does not
 * interpret scripts: the output records the run and the script that would have run. The queue is
 * worked off whenever jobs are read.
 * <p>
 * A schedule is a list of entries, each a map of the lists minutes, hours, weekdays (1 = Monday),
 * days, months and years; an empty list stands for every value. Execute and cancel need the
 * job's execPerm, or being its execLogin; changes need the root permission; system jobs cannot
 * be created or deleted.
 */
public class JobEntity extends Entity {

	/** The job is in the wrong state for the action (inactive, queued, not queued). */
	public static final int WRONG_STATE = 50001;

	private static final String[] SCHEDULE_KEYS = {"minutes", "hours", "weekdays", "days", "months",
		"years"};

	private static final int[][] SCHEDULE_RANGES = {{0, 59}, {0, 23}, {1, 7}, {1, 31}, {1, 12},
		{1970, 9999}};

	/** How far ahead a schedule is searched for its next run. */
	private static final int MAX_DAYS = 366 * 5;

	private long _lastScheduleCheck = System.currentTimeMillis();

	/**
	 * Creates the entity.
	 *
	 * @param name the wire name
	 */
	public JobEntity(String name) {
		super(name, "job", "name");
		declareType(Codec.BOOLEAN, new String[] {"isActive", "isQueued"});
		declareType(Codec.LIST, new String[] {"schedule", "logEntries"});
		declareType(Codec.INTEGER, new String[] {"queuePos"});
		declareType(Codec.DATE, new String[] {"lastExecStart", "lastExecEnd", "nextExecStart"});
		declareType(Codec.MAP, new String[] {"lastLogEntry"});
		declareSettable(new String[] {"title", "comment", "execLogin", "execPerm", "isActive",
			"schedule", "script"});
		declareCreatable(new String[] {"category"});
		setWritePermission(Context.ROOT_PERMISSION);
	}

	/**
	 * Works off the queue before the jobs are read.
	 */
	protected Collection records(Context ctx) {
		advance(ctx);
		return super.records(ctx);
	}

	protected boolean matches(Context ctx, Map record, String key, String value)
			throws ApiException {
		if (key.equals("title")) {
			return like((String)property(ctx, record, "displayTitle"), value);
		}
		return super.matches(ctx, record, key, value);
	}

	protected Object property(Context ctx, Map record, String key) throws ApiException {
		List log = log(record);
		Map last = log.isEmpty() ? null : (Map)log.get(log.size() - 1);
		if (key.equals("queuePos")) {
			return new Integer(queue(ctx).indexOf(record));
		} else if (key.equals("isQueued")) {
			return Boolean.valueOf(queue(ctx).contains(record));
		} else if (key.equals("isActive")) {
			return Boolean.valueOf(Boolean.TRUE.equals(record.get("isActive")));
		} else if (key.equals("logEntries")) {
			List entries = new ArrayList();
			for (Iterator i = log.iterator(); i.hasNext();) {
				entries.add(view((Map)i.next()));
			}
			return entries;
		} else if (key.equals("lastLogEntry")) {
			return last == null ? null : view(last);
		} else if (key.equals("lastExecStart") || key.equals("lastExecEnd")
				|| key.equals("lastExecResult")) {
			return last == null ? null : last.get("exec" + key.substring("lastExec".length()));
		} else if (key.equals("nextExecStart")) {
			return Boolean.TRUE.equals(record.get("isActive"))
					? nextRun((List)record.get("schedule"), System.currentTimeMillis(), zone(ctx)) : null;
		} else if (key.equals("schedule") && record.get(key) == null) {
			return new ArrayList();
		}
		return super.property(ctx, record, key);
	}

	/**
	 * Checks the run login and the schedule; only user jobs may be created.
	 */
	protected void store(Context ctx, Map record, String key, Object value) throws ApiException {
		if (key.equals("execLogin") && value != null && !ctx.store().table("user").containsKey(value)) {
			throw new ApiException(ApiException.NO_ENTRY, "user " + value + " not found");
		} else if (key.equals("category") && !"user".equals(value)) {
			throw new ApiException(ApiException.INVALID_VALUE, "only user jobs can be created");
		} else if (key.equals("schedule") && value != null) {
			checkSchedule((List)value);
		}
		super.store(ctx, record, key, value);
	}

	private static void checkSchedule(List schedule) throws ApiException {
		for (Iterator i = schedule.iterator(); i.hasNext();) {
			Object entry = i.next();
			if (!(entry instanceof Map)) {
				throw new ApiException(ApiException.INVALID_VALUE, "a schedule entry is a map");
			}
			for (int k = 0; k < SCHEDULE_KEYS.length; k++) {
				Object numbers = ((Map)entry).get(SCHEDULE_KEYS[k]);
				for (Iterator j = numbers instanceof Collection ? ((Collection)numbers).iterator() : null;
						j != null && j.hasNext();) {
					int n = number(j.next());
					if (n < SCHEDULE_RANGES[k][0] || n > SCHEDULE_RANGES[k][1]) {
						throw new ApiException(ApiException.INVALID_VALUE, SCHEDULE_KEYS[k] + " " + n
								+ " out of range");
					}
				}
			}
		}
	}

	private static int number(Object text) throws ApiException {
		try {
			return Integer.parseInt(text.toString().trim());
		} catch (NumberFormatException e) {
			throw new ApiException(ApiException.INVALID_VALUE, "not a number: " + text);
		}
	}

	/**
	 * Creates a user job (category user unless given).
	 */
	public Map create(Context ctx, Map values) throws ApiException {
		Map withCategory = new LinkedHashMap(values);
		if (withCategory.get("category") == null) {
			withCategory.put("category", "user");
		}
		return super.create(ctx, withCategory);
	}

	/**
	 * Deletes a user job.
	 */
	public void delete(Context ctx, Map record) throws ApiException {
		if ("system".equals(record.get("category"))) {
			throw new ApiException(ApiException.PERMISSION_DENIED, "system jobs cannot be deleted");
		}
		super.delete(ctx, record);
	}

	public boolean isPerEntity(String verb) {
		return verb.equals("execute") || verb.equals("cancel") || verb.equals("logEntry")
				|| verb.equals("output");
	}

	/**
	 * The actions execute, cancel (a waiting run leaves the queue, a running one ends as
	 * canceled), logEntry(id) and output(id).
	 */
	public Object action(Context ctx, String verb, Map record, Element request) throws ApiException {
		long now = System.currentTimeMillis();
		if (verb.equals("execute")) {
			requireExec(ctx, record);
			if (!Boolean.TRUE.equals(record.get("isActive"))) {
				throw new ApiException(WRONG_STATE, "job " + record.get("name") + " is not active");
			} else if (queue(ctx).contains(record)) {
				throw new ApiException(WRONG_STATE, "job " + record.get("name") + " is queued already");
			}
			enqueue(ctx, record, now, ctx.login());
			advance(ctx);
			return null;
		} else if (verb.equals("cancel")) {
			requireExec(ctx, record);
			if (!queue(ctx).contains(record)) {
				throw new ApiException(WRONG_STATE, "job " + record.get("name") + " is not queued");
			}
			if (record.get("runStart") != null) {
				finish(record, now, "canceled", "canceled by " + ctx.login() + "\n");
			} else {
				dequeue(record);
			}
			advance(ctx);
			return null;
		} else if (verb.equals("logEntry")) {
			return view(logEntry(record, String.valueOf(param(request, "id", Codec.INTEGER, true))));
		} else if (verb.equals("output")) {
			Object output = logEntry(record, (String)param(request, "id", Codec.STRING, true)).get("output");
			return output == null ? "" : output;
		}
		return super.action(ctx, verb, record, request);
	}

	private static void requireExec(Context ctx, Map job) throws ApiException {
		String execPerm = (String)job.get("execPerm");
		if (!ctx.login().equals(job.get("execLogin"))
				&& !ctx.hasPermission(ctx.login(), execPerm == null ? Context.ROOT_PERMISSION : execPerm)) {
			throw new ApiException(ApiException.PERMISSION_DENIED, ctx.login() + " may not run job "
					+ job.get("name"));
		}
	}

	private static List log(Map job) {
		List log = (List)job.get("log");
		if (log == null) {
			log = new ArrayList();
			job.put("log", log);
		}
		return log;
	}

	private static Map logEntry(Map job, String id) throws ApiException {
		for (Iterator i = log(job).iterator(); i.hasNext();) {
			Map entry = (Map)i.next();
			if (entry.get("id").equals(id)) {
				return entry;
			}
		}
		throw new ApiException(ApiException.NO_ENTRY, "job " + job.get("name") + " has no log entry " + id);
	}

	/**
	 * Returns a log entry as answered: without its output.
	 */
	private static Map view(Map entry) {
		Map view = new LinkedHashMap(entry);
		view.remove("output");
		return view;
	}

	/**
	 * Returns the queued jobs in their order; the first one runs.
	 */
	private static List queue(Context ctx) {
		List queue = new ArrayList();
		for (Iterator i = ctx.store().table("job").values().iterator(); i.hasNext();) {
			Map job = (Map)i.next();
			if (job.get("queueSeq") != null) {
				queue.add(job);
			}
		}
		Collections.sort(queue, new Comparator() {
			public int compare(Object a, Object b) {
				return ((Integer)((Map)a).get("queueSeq")).compareTo((Integer)((Map)b).get("queueSeq"));
			}
		});
		return queue;
	}

	private static void enqueue(Context ctx, Map job, long at, String by) {
		job.put("queueSeq", new Integer(ctx.store().nextId()));
		job.put("queuedAt", new Long(at));
		job.put("queuedBy", by);
	}

	private static void dequeue(Map job) {
		job.remove("queueSeq");
		job.remove("queuedAt");
		job.remove("queuedBy");
		job.remove("runStart");
	}

	/**
	 * Queues the active jobs whose scheduled time has come since the last look, then starts and
	 * ends the runs whose time has come.
	 */
	private void advance(Context ctx) {
		long now = System.currentTimeMillis();
		List queue = queue(ctx);
		for (Iterator i = ctx.store().table("job").values().iterator(); i.hasNext();) {
			Map job = (Map)i.next();
			if (Boolean.TRUE.equals(job.get("isActive")) && !queue.contains(job)) {
				Date next = nextRun((List)job.get("schedule"), _lastScheduleCheck, zone(ctx));
				if (next != null && next.getTime() <= now) {
					enqueue(ctx, job, next.getTime(), null);
				}
			}
		}
		_lastScheduleCheck = now;
		long duration = 1000L * number(ctx.store().server("jobRunSeconds"), 1);
		long previousEnd = 0;
		for (queue = queue(ctx); !queue.isEmpty(); queue = queue(ctx)) {
			Map head = (Map)queue.get(0);
			if (head.get("runStart") == null) {
				start(head, Math.max(((Long)head.get("queuedAt")).longValue(), previousEnd));
			}
			long end = ((Long)head.get("runStart")).longValue() + duration;
			if (end > now) {
				break;
			}
			String runAs = (String)(head.get("execLogin") != null ? head.get("execLogin") : head.get("queuedBy"));
			finish(head, end, "success", "job " + head.get("name") + " ran as "
					+ (runAs == null ? "the scheduler" : runAs)
					+ "; the CM stand-in does not interpret scripts, this is the script:\n"
					+ (head.get("script") == null ? "" : head.get("script")) + "\n");
			previousEnd = end;
		}
	}

	private static int number(Object text, int fallback) {
		try {
			return text == null ? fallback : Integer.parseInt(text.toString().trim());
		} catch (NumberFormatException e) {
			return fallback;
		}
	}

	private static void start(Map job, long at) {
		job.put("runStart", new Long(at));
		List log = log(job);
		Map entry = new LinkedHashMap();
		entry.put("id", String.valueOf(log.size() + 1));
		entry.put("execStart", new Date(at));
		entry.put("execEnd", null);
		entry.put("execResult", null);
		entry.put("output", "");
		log.add(entry);
	}

	private static void finish(Map job, long at, String result, String output) {
		List log = log(job);
		Map entry = (Map)log.get(log.size() - 1);
		entry.put("execEnd", new Date(at));
		entry.put("execResult", result);
		entry.put("output", output);
		dequeue(job);
	}

	private static TimeZone zone(Context ctx) {
		return TimeZone.getTimeZone((String)ctx.store().server("timeZone"));
	}

	/**
	 * Returns the first time after a moment that a schedule names, or null.
	 *
	 * @param schedule the entries, or null
	 * @param after the moment, in milliseconds
	 * @param zone the server's time zone
	 * @return the time, or null if none within five years
	 */
	static Date nextRun(List schedule, long after, TimeZone zone) {
		Date best = null;
		for (Iterator i = schedule == null ? null : schedule.iterator(); i != null && i.hasNext();) {
			Object entry = i.next();
			Date next = entry instanceof Map ? nextRun((Map)entry, after, zone) : null;
			if (next != null && (best == null || next.before(best))) {
				best = next;
			}
		}
		return best;
	}

	private static Date nextRun(Map entry, long after, TimeZone zone) {
		Calendar c = Calendar.getInstance(zone);
		c.setTimeInMillis(after - after % 60000L + 60000L);
		for (int day = 0; day < MAX_DAYS; day++) {
			if (in(entry, "years", c.get(Calendar.YEAR)) && in(entry, "months", c.get(Calendar.MONTH) + 1)
					&& in(entry, "days", c.get(Calendar.DAY_OF_MONTH))
					&& in(entry, "weekdays", (c.get(Calendar.DAY_OF_WEEK) + 5) % 7 + 1)) {
				for (int m = c.get(Calendar.HOUR_OF_DAY) * 60 + c.get(Calendar.MINUTE); m < 24 * 60; m++) {
					if (in(entry, "hours", m / 60) && in(entry, "minutes", m % 60)) {
						c.set(Calendar.HOUR_OF_DAY, m / 60);
						c.set(Calendar.MINUTE, m % 60);
						return c.getTime();
					}
				}
			}
			c.add(Calendar.DAY_OF_MONTH, 1);
			c.set(Calendar.HOUR_OF_DAY, 0);
			c.set(Calendar.MINUTE, 0);
		}
		return null;
	}

	private static boolean in(Map entry, String key, int value) {
		Object numbers = entry.get(key);
		if (!(numbers instanceof Collection) || ((Collection)numbers).isEmpty()) {
			return true;
		}
		for (Iterator i = ((Collection)numbers).iterator(); i.hasNext();) {
			if (String.valueOf(value).equals(i.next().toString().trim())) {
				return true;
			}
		}
		return false;
	}
}
