package com.belbelio.libs.jif.cm;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * The schedule of a job: a list of {@link JobScheduleEntry}s; the job runs at the times of any
 * entry. Edited in place by the job pages, so it is copied with {@link #clone()}.
 */
public class JobSchedule implements Cloneable, Serializable {

	private ArrayList _entries = new ArrayList();

	/**
	 * Creates an empty schedule.
	 */
	public JobSchedule() {
	}

	/**
	 * Appends an entry.
	 */
	public void addEntry(JobScheduleEntry entry) {
		_entries.add(entry);
	}

	/**
	 * Returns the entry at an index.
	 */
	public JobScheduleEntry getEntry(int index) {
		return (JobScheduleEntry) _entries.get(index);
	}

	/**
	 * Removes the entry at an index.
	 */
	public void removeEntry(int index) {
		_entries.remove(index);
	}

	/**
	 * Replaces the entry at an index.
	 */
	public void replaceEntry(int index, JobScheduleEntry entry) {
		_entries.set(index, entry);
	}

	/**
	 * Returns the number of entries.
	 */
	public int size() {
		return _entries.size();
	}

	/**
	 * Returns a copy whose entry list can be changed without changing this schedule.
	 */
	public Object clone() {
		try {
			JobSchedule copy = (JobSchedule) super.clone();
			copy._entries = new ArrayList(_entries);
			return copy;
		} catch (CloneNotSupportedException e) {
			throw new IllegalStateException(e.toString());
		}
	}

	/**
	 * Two schedules are equal when they have equal entries in the same order (the edit page
	 * compares the schedule it read with the one the CM holds now).
	 */
	public boolean equals(Object other) {
		return other instanceof JobSchedule && _entries.equals(((JobSchedule) other)._entries);
	}

	public int hashCode() {
		return _entries.hashCode();
	}
}
