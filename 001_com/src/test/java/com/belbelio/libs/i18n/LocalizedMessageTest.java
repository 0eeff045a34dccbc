package com.belbelio.libs.i18n;

import java.util.Arrays;
import java.util.Locale;

import junit.framework.TestCase;

/**
 * Resolving messages of the bundle TestMessages of this package (base and German).
 */
public class LocalizedMessageTest extends TestCase {

	private static final String BASE = "com.belbelio.libs.i18n.TestMessages";

	public void testArguments() {
		assertEquals("It's plain", new LocalizedMessage("plain", BASE).get(Locale.ENGLISH));
		LocalizedMessage message = new LocalizedMessage("found", BASE, new Object[] {
				new Integer(1200), new LocalizedMessage("folder", BASE)});
		assertEquals("Found 1,200 in folder", message.get(Locale.ENGLISH));
		assertEquals("1.200 in Ordner gefunden", message.get(Locale.GERMAN));
		assertEquals(" in Ordner gefunden", new LocalizedMessage("found", BASE, false,
				new Object[] {null, new LocalizedMessage("folder", BASE)}).get(Locale.GERMAN));
	}

	/**
	 * A key only in the German bundle is not available in French, even if German is the JVM's
	 * default locale.
	 */
	public void testIsAvailable() {
		Locale defaultLocale = Locale.getDefault();
		Locale.setDefault(Locale.GERMAN);
		try {
			LocalizedMessage message = new LocalizedMessage("only_de", BASE);
			assertTrue(message.isAvailable(Locale.GERMAN));
			assertFalse(message.isAvailable(Locale.FRENCH));
			assertNull(message.get(Locale.FRENCH));
			assertEquals("nur deutsch", message.get(Arrays.asList(new Locale[] {Locale.FRENCH, Locale.GERMAN})));
			assertTrue(new LocalizedMessage("plain", BASE).isAvailable(Locale.FRENCH));
			assertFalse(new LocalizedMessage("missing", BASE).isAvailable(Arrays.asList(new Locale[] {Locale.GERMAN})));
		} finally {
			Locale.setDefault(defaultLocale);
		}
	}
}
