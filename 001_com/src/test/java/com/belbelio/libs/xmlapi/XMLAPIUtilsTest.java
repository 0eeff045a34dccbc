/*
 * Checks the XML API value codec by encoding values into child elements of a throwaway document
 * and decoding them again with an expected class, and checks how XMLAPICalendar parses and formats
 * times. Some elements are built with addElement from raw text, so decoding is also tested on text
 * that encodeValue did not produce.
 */
package com.belbelio.libs.xmlapi;

import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.w3c.dom.Element;

import junit.framework.TestCase;

/**
 * The value codec of the XML API and the wire form of times.
 */
public class XMLAPIUtilsTest extends TestCase {

	private Element newParent() {
		// The element is appended as the document element, so every element made below it belongs
		// to one document.
		Element root = XMLAPIUtils.newDocument().createElement("obj");
		root.getOwnerDocument().appendChild(root);
		return root;
	}

	/**
	 * Nested lists and maps come back with every item decoded by its form; typed decoding reads
	 * booleans, integers, calendars and empty elements by the expected class.
	 */
	public void testValueRoundTrip() throws Exception {
		Element parent = newParent();
		Map value = new LinkedHashMap();
		value.put("groups", Arrays.asList(new Object[] { "admins", Arrays.asList(new Object[] { "a", "" }) }));
		value.put("thumbnail", new byte[] { 0, -1, 65 });
		value.put("blob", new StreamingTicket("t1"));
		// A null map value comes back as the empty string.
		value.put("none", null);
		Map decoded = (Map) XMLAPIUtils.decodeElement(XMLAPIUtils.encodeValue(parent, "v", value), Map.class);
		assertEquals(Arrays.asList(new Object[] { "admins", Arrays.asList(new Object[] { "a", "" }) }),
				decoded.get("groups"));
		assertTrue(Arrays.equals(new byte[] { 0, -1, 65 }, (byte[]) decoded.get("thumbnail")));
		assertEquals("t1", ((StreamingTicket) decoded.get("blob")).getId());
		assertEquals("", decoded.get("none"));

		assertEquals(Boolean.FALSE, XMLAPIUtils.decodeElement(XMLAPIUtils.encodeValue(parent, "b", Boolean.FALSE), Boolean.class));
		assertEquals(Boolean.TRUE, XMLAPIUtils.decodeElement(XMLAPIUtils.addElement(parent, "b", "true"), Boolean.class));
		assertEquals(new Integer(-7), XMLAPIUtils.decodeElement(XMLAPIUtils.encodeValue(parent, "i", new Integer(-7)), Integer.class));
		// One empty element decodes by the expected class: "" for String, null for Boolean, an
		// empty list, and an empty calendar.
		Element empty = XMLAPIUtils.encodeValue(parent, "e", null);
		assertEquals("", XMLAPIUtils.decodeElement(empty, String.class));
		assertNull(XMLAPIUtils.decodeElement(empty, Boolean.class));
		assertEquals(0, ((List) XMLAPIUtils.decodeElement(empty, List.class)).size());
		assertTrue(((XMLAPICalendar) XMLAPIUtils.decodeElement(empty, XMLAPICalendar.class)).isEmpty());
		try {
			// The text "yes" is rejected rather than read as true.
			XMLAPIUtils.decodeElement(XMLAPIUtils.addElement(parent, "b", "yes"), Boolean.class);
			fail("a boolean must be 1, 0, true or false");
		} catch (XMLAPISyntaxException expected) {
		}
	}

	/**
	 * Times travel as yyyyMMddHHmmss in UTC, strictly; the server's preformatted texts win over
	 * the default format; an empty or missing time reads as null through processElementAsCalendar.
	 */
	public void testCalendar() throws Exception {
		Date date = new XMLAPICalendar("20240229235959").getDate();
		// The text is read in UTC: 2024-01-01 is 1704067200 seconds, adding the 59 days of January
		// and February gives 2024-03-01 at 1709251200, and one second less is 1709251199.
		assertEquals(1709251199000L, date.getTime());
		Element parent = newParent();
		assertEquals("20240229235959", XMLAPIUtils.encodeValue(parent, "d", date).getTextContent());
		// February 29 in a non-leap year, only thirteen digits, and a non-digit in the last place.
		String[] invalid = { "20230229000000", "2024022923595", "2024022923595x" };
		for (int i = 0; i < invalid.length; i++) {
			try {
				new XMLAPICalendar(invalid[i]);
				fail(invalid[i]);
			} catch (XMLAPISyntaxException expected) {
			}
		}
		TimeZone zone = TimeZone.getDefault();
		// The user format follows the default zone, so one hour east of UTC the last second of
		// February 29 becomes 00:59:59 on March 1; the finally restores the zone for later tests.
		TimeZone.setDefault(TimeZone.getTimeZone("GMT+01:00"));
		try {
			assertEquals("2024-03-01 00:59:59", new XMLAPICalendar("20240229235959").getUserConfigFormatted());
		} finally {
			TimeZone.setDefault(zone);
		}
		Element element = XMLAPIUtils.addElement(parent, "lastChanged", "20240229235959");
		// The attribute's preformatted text replaces the formatted UTC value.
		element.setAttribute("user", "29.02.2024 23:59");
		assertEquals("29.02.2024 23:59", XMLAPIUtils.processElementAsCalendar(parent, "lastChanged").getUserConfigFormatted());
		XMLAPIUtils.addElement(parent, "validUntil");
		assertNull(XMLAPIUtils.processElementAsCalendar(parent, "validUntil"));
		assertNull(XMLAPIUtils.processElementAsCalendar(parent, "validFrom"));
		// An empty text makes an empty calendar, which formats as the empty string.
		assertEquals("", new XMLAPICalendar("").getSystemConfigFormatted());
	}
}
