package com.belbelio.libs.jif.cm;

import com.belbelio.libs.xmlapi.XMLAPICalendar;

/**
 * One run of a job as its log records it.
 */
public class JobLogEntry {

	private final String _id;

	private final XMLAPICalendar _execStart;

	private final XMLAPICalendar _execEnd;

	private final String _execResult;

	JobLogEntry(String id, XMLAPICalendar execStart, XMLAPICalendar execEnd, String execResult) {
		_id = id;
		_execStart = execStart;
		_execEnd = execEnd;
		_execResult = execResult;
	}

	/**
	 * Returns the id of the entry (a number) within the job's log.
	 */
	public String getId() {
		return _id;
	}

	/**
	 * Returns when the run started; empty while it has not.
	 */
	public XMLAPICalendar getExecStart() {
		return _execStart;
	}

	/**
	 * Returns when the run ended; empty while it runs.
	 */
	public XMLAPICalendar getExecEnd() {
		return _execEnd;
	}

	/**
	 * Returns the result of the run; "" while it runs.
	 */
	public String getExecResult() {
		return _execResult;
	}
}
