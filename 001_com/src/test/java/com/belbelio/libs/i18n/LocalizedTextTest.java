/*
 * Round-trips a LocalizedText through DOM: buildXml appends elements for a tag under a parent, and
 * parseXml, given the element before them, reads them back and returns the last element it
 * consumed, so a caller can go on with the next sibling.
 */
package com.belbelio.libs.i18n;

import java.util.Arrays;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilderFactory;

import junit.framework.TestCase;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Writing a text to XML and reading it back as menus and preferences do.
 */
public class LocalizedTextTest extends TestCase {

	public void testXmlRoundTrip() throws Exception {
		Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
		Element parent = doc.createElement("submenu");
		Element name = doc.createElement("name");
		parent.appendChild(name);
		LocalizedText text = new LocalizedText("Help");
		text.set(Locale.GERMAN, "Hilfe");
		text.set(Locale.FRENCH, "Aide");
		text.buildXml(parent, "title");
		Element next = doc.createElement("bookmarkItem");
		parent.appendChild(next);

		LocalizedText read = new LocalizedText();
		// The returned title element is followed by bookmarkItem, so reading stopped exactly at
		// the end of what buildXml wrote.
		Element last = read.parseXml(name, "title");
		assertEquals("title", last.getNodeName());
		assertSame(next, last.getNextSibling());
		assertEquals(text, read);
		assertEquals("Hilfe", read.get(Locale.GERMAN));
		assertEquals("Help", read.get(Locale.ITALIAN));
		assertEquals("Aide", read.get(Arrays.asList(new Locale[] {Locale.ITALIAN, Locale.FRENCH})));

		// Nothing to read: the start element comes back, the text stays empty.
		LocalizedText none = new LocalizedText("entry");
		assertSame(last, none.parseXml(last, "longTitle"));
		// The two checks differ here: isEmpty(true) is true, while isEmpty() is false because of
		// the text given to the constructor.
		assertTrue(none.isEmpty(true));
		assertFalse(none.isEmpty());
	}
}
