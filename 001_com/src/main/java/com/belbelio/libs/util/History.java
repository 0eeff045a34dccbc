package com.belbelio.libs.util;

import java.io.Serializable;
import java.util.AbstractCollection;
import java.util.Iterator;
import java.util.LinkedList;

/**
 * A bounded list of recently used entries without duplicates, the most recent first. It is not
 * synchronized; callers lock the instance.
 */
public class History extends AbstractCollection implements Serializable {

	private static final long serialVersionUID = -4185391946305522790L;

	private final int _maximumSize;

	private final LinkedList _entries = new LinkedList();

	/**
	 * Creates an empty history that keeps at most <code>maximumSize</code> entries.
	 */
	public History(int maximumSize) {
		_maximumSize = maximumSize;
	}

	/**
	 * Records an entry as the most recent one: it is moved to the front, or put there, and the
	 * oldest entry is dropped if the history grows beyond its maximum size.
	 */
	public void insert(Object entry) {
		_entries.remove(entry);
		_entries.addFirst(entry);
		if (_entries.size() > _maximumSize) {
			_entries.removeLast();
		}
	}

	/**
	 * Appends an entry as the oldest one, keeping the order in which a stored history is read
	 * back or copied. An entry already contained, or one beyond the maximum size, is not added.
	 *
	 * @return whether the entry was added
	 */
	public boolean add(Object entry) {
		if (_entries.contains(entry) || _entries.size() >= _maximumSize) {
			return false;
		}
		return _entries.add(entry);
	}

	/**
	 * Iterates from the most recent entry to the oldest. The iterator supports
	 * <code>remove()</code>.
	 */
	public Iterator iterator() {
		return _entries.iterator();
	}

	/**
	 * Returns the number of entries.
	 */
	public int size() {
		return _entries.size();
	}
}
