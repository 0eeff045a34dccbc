/*
 * Checks StringUtils on fixed inputs against expected outputs, including the edge cases of quoting
 * and splitting.
 */
package com.belbelio.libs.util;

import java.util.Arrays;

import junit.framework.TestCase;

/**
 * Escaping, quoting, splitting and literal replacing.
 */
public class StringUtilsTest extends TestCase {

	public void testEscaping() {
		assertEquals("it\\'s \\\"x\\\"\\n", StringUtils.escape("it's \"x\"\n"));
		assertEquals("&lt;a href=&quot;x&quot;&gt;R&amp;D&#39;s&lt;/a&gt;",
				StringUtils.encodeAsHtml("<a href=\"x\">R&D's</a>"));
		// The XML encoding leaves the apostrophe, which HtmlReader would not decode.
		assertEquals("&lt;R&amp;D&quot;s'&gt;", StringUtils.encodeXmlEntities("<R&D\"s'>"));
		assertNull(StringUtils.encodeAsHtml(null));
	}

	public void testQuoting() {
		assertEquals("\"a b\"", StringUtils.quote("a b"));
		assertEquals("a b", StringUtils.unquote("\"a b\""));
		assertEquals("a b", StringUtils.unquote("'a b'"));
		// Quotes that differ at the two ends are not stripped.
		assertEquals("'a b\"", StringUtils.unquote("'a b\""));
		// A lone quote character is left as it is, since it cannot be both the opening and the
		// closing quote.
		assertEquals("\"", StringUtils.unquote("\""));
		assertNull(StringUtils.unquote(null));
	}

	public void testSplitAndReplaceAll() {
		assertEquals(Arrays.asList(new String[] {"3", "1"}), StringUtils.split("3-1", "-"));
		// The leading separator gives an empty first element, and two adjacent separators give an
		// empty one between a and b.
		assertEquals(Arrays.asList(new String[] {"", "a", "", "b"}), StringUtils.split("--a----b", "--"));
		assertEquals("a_b_c.", StringUtils.replaceAll("a%20b%20c.", "%20", "_"));
		// The pattern is matched literally, not as a regular expression, so ".*" matches only
		// those two characters.
		assertEquals("a%20b", StringUtils.replaceAll("a.*b", ".*", "%20"));
	}
}
