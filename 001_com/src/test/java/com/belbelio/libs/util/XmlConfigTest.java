/*
 * Parses one fixed gui document with the JDK's DOM parser and reads it through XmlConfig: single
 * values with and without a default, a list of listitem elements, a map of dictitem key and value
 * pairs, and a map written as child elements named by their keys. child wraps a nested element in
 * its own XmlConfig so that its keys can be read directly.
 */
package com.belbelio.libs.util;

import java.io.ByteArrayInputStream;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import junit.framework.TestCase;

import org.w3c.dom.Element;

/**
 * Reading a configuration element in the list and map encodings of the XML API.
 */
public class XmlConfigTest extends TestCase {

	/**
	 * Holds each encoding once: languages as a list, objectClasses as dictitem pairs, and
	 * mimeTypes as elements whose names are the keys.
	 */
	private static final String XML = "<gui>\n"
			+ "  <charset>UTF-8</charset>\n"
			+ "  <languages><listitem>de</listitem><listitem>en</listitem></languages>\n"
			+ "  <objectClasses>\n"
			+ "    <dictitem><key>html</key><value>document</value></dictitem>\n"
			+ "    <dictitem><key>7z</key><value>archive</value></dictitem>\n"
			+ "  </objectClasses>\n"
			+ "  <mimeTypes><png>image/png</png><css>text/css</css></mimeTypes>\n"
			+ "</gui>";

	private Element parse() throws Exception {
		return DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new ByteArrayInputStream(XML.getBytes("UTF-8"))).getDocumentElement();
	}

	private static Element child(XmlConfig config, String name) throws ConfigException {
		// getElementsByTagName searches the whole subtree in document order, so this is the first
		// element of that name at any depth.
		return (Element) config.getRootElement().getElementsByTagName(name).item(0);
	}

	public void testValues() throws Exception {
		XmlConfig config = new XmlConfig(parse());
		assertEquals("UTF-8", config.getValue("charset"));
		assertEquals("10", config.getValue("listDisplayRows", "10"));
		try {
			config.getValue("listDisplayRows");
			fail("missing value");
		} catch (ConfigException expected) {
			// The message is the resource key, not readable text.
			assertEquals("config_value_missing", expected.getMessage());
		}
		assertEquals(Arrays.asList(new String[] {"de", "en"}), config.getValues("languages"));
		// A missing list gives null, where a missing single value without a default throws.
		assertNull(config.getValues("nothing"));
		try {
			new XmlConfig(null).getValues();
			fail("missing element");
		} catch (ConfigException expected) {
		}
	}

	public void testMaps() throws Exception {
		XmlConfig config = new XmlConfig(parse());
		Map expected = new LinkedHashMap();
		expected.put("html", "document");
		expected.put("7z", "archive");
		// Map equality ignores order, so this checks only the pairs.
		assertEquals(expected, config.getMap("objectClasses"));
		XmlConfig objectClasses = new XmlConfig(child(config, "objectClasses"));
		// Read from the objectClasses element, a key such as "7z" finds the value of its dictitem
		// pair.
		assertEquals("archive", objectClasses.getValue("7z"));
		XmlConfig mimeTypes = new XmlConfig(child(config, "mimeTypes"));
		// List equality checks order, so the keys must come back in document order.
		assertEquals(Arrays.asList(new String[] {"png", "css"}), mimeTypes.getKeys());
		assertEquals("text/css", mimeTypes.getValue("css"));
	}
}
