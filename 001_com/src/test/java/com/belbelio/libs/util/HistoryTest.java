package com.belbelio.libs.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;

import junit.framework.TestCase;

/**
 * The bound, the order of inserted and of added entries, and removing through the iterator.
 */
public class HistoryTest extends TestCase {

	public void testInsertMovesToFrontWithinBound() {
		History history = new History(3);
		history.insert("a");
		history.insert("b");
		history.insert("c");
		history.insert("a");
		assertEquals(Arrays.asList(new String[] {"a", "c", "b"}), new ArrayList(history));
		history.insert("d");
		assertEquals(Arrays.asList(new String[] {"d", "a", "c"}), new ArrayList(history));
	}

	/**
	 * Adding keeps the order, as when a stored history is read back.
	 */
	public void testAddAppendsWithinBound() {
		History history = new History(2);
		assertTrue(history.add("a"));
		assertFalse(history.add("a"));
		assertTrue(history.add("b"));
		assertFalse(history.add("c"));
		assertEquals(Arrays.asList(new String[] {"a", "b"}), new ArrayList(history));
	}

	public void testIteratorRemove() {
		History history = new History(3);
		history.addAll(Arrays.asList(new String[] {"a", "b", "c"}));
		Iterator i = history.iterator();
		i.next();
		i.next();
		i.remove();
		assertEquals(Arrays.asList(new String[] {"a", "c"}), new ArrayList(history));
	}
}
