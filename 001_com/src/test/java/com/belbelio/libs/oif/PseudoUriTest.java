/*
 * Checks how PseudoUri splits a destination into path, query and fragment, and that destinations
 * with a scheme such as http or mailto are not internal.
 */
package com.belbelio.libs.oif;

import junit.framework.TestCase;

/**
 * Tests how a link destination is split into path, query and fragment.
 */
public class PseudoUriTest extends TestCase {

	public void testParse() {
		PseudoUri internal = new PseudoUri("/news/today?page=2#top");
		assertTrue(internal.isInternal());
		assertEquals("/news/today", internal.getInternalPath());
		assertEquals("page=2", internal.getQuery());
		assertEquals("top", internal.getFragment());
		assertEquals("/news/today?page=2", internal.getValueWithoutFragment());
		assertEquals("/news/today?page=2#top", internal.toString());

		// The first '#' ends the path here, so the '?' after it belongs to the fragment and no
		// query is found.
		PseudoUri id = new PseudoUri("4711#a?b");
		assertEquals("4711", id.getInternalPath());
		assertNull(id.getQuery());
		assertEquals("a?b", id.getFragment());

		// An external URI has no internal path, but it still yields its query and fragment.
		PseudoUri external = new PseudoUri("http://localhost/a?b#c");
		assertFalse(external.isInternal());
		assertNull(external.getInternalPath());
		assertEquals("b", external.getQuery());
		assertEquals("c", external.getFragment());
		assertFalse(new PseudoUri("mailto:x@localhost").isInternal());
	}
}
