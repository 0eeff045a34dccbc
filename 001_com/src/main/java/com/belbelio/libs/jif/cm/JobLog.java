package com.belbelio.libs.jif.cm;

import java.util.Iterator;
import java.util.List;

/**
 * The log of a job: its {@link JobLogEntry}s, oldest first.
 */
public class JobLog {

	private final List _entries;

	JobLog(List entries) {
		_entries = entries;
	}

	/**
	 * Returns an iterator over the {@link JobLogEntry}s.
	 */
	public Iterator iterator() {
		return _entries.iterator();
	}
}
