package com.belbelio.libs.util;

import java.util.Locale;

import com.belbelio.libs.xml.ParseException;

import junit.framework.TestCase;

/**
 * Key lookup of the global localizer, on the bundle TestLocalizer of this package.
 */
public class LocalizerTest extends TestCase {

	protected void setUp() {
		Localizer.setResourcesBaseName("com.belbelio.libs.util.TestLocalizer");
	}

	protected void tearDown() {
		Localizer.setResourcesBaseName("com.belbelio.cm.htmlgui.CMHTMLGUI");
	}

	/**
	 * The context is an object of this package whose superclass lies in libs.xml.
	 */
	public void testKeyLookup() {
		Localizer localizer = Localizer.getLocalizer(Locale.ENGLISH);
		Object context = new ParseException("context") {
		};
		assertEquals("own package", localizer.getLocalizedString("own", context));
		assertEquals("superclass package", localizer.getLocalizedString("inherited", context));
		assertEquals("superclass package", localizer.getLocalizedString("inherited", ParseException.class));
		assertEquals("bare key", localizer.getLocalizedString("bare", context));
		assertEquals("???missing???", localizer.getLocalizedString("missing", context));
		assertEquals("Missing value: charset", new ConfigException("config_value_missing",
				new Object[] {"charset"}).getLocalizedMessage(localizer));
	}
}
