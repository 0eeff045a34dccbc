package com.belbelio.libs.oif.cm;

import java.util.Arrays;

import junit.framework.TestCase;

/**
 * Tests that shifting a path walks down to its last id and then ends.
 */
public class CMObjectIdPathTest extends TestCase {

	public void testShift() {
		CMObjectIdPath path = new CMObjectIdPath(Arrays.asList(new String[] { "1", "2", "3" }));
		assertEquals("1", path.getStartId());
		path = path.getShiftedPath();
		assertEquals("2", path.getStartId());
		path = path.getShiftedPath();
		assertEquals("3", path.getStartId());
		assertNull(path.getShiftedPath());
	}
}
