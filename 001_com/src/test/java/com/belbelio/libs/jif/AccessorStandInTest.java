/*
 * Exercises the jif accessors against the CM server that the base class runs in-process, each test
 * building a client for the login it needs. The first test follows the start-up reads of
 * SystemInfo; the next changes user preferences in the DOM and writes them back; the rest check
 * logins and error answers by their type and code. All tests of the class share one server, so
 * state one writes, such as the changed textAreaHeight, stays for the others.
 */
package com.belbelio.libs.jif;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.belbelio.libs.jif.cm.CMAppAccessor;
import com.belbelio.libs.jif.cm.CMGroupProxyAccessor;
import com.belbelio.libs.jif.cm.CMUserProxyAccessor;
import com.belbelio.libs.util.ConfigException;
import com.belbelio.libs.util.XmlConfig;
import com.belbelio.libs.xmlapi.XMLAPIAuthenticationException;
import com.belbelio.libs.xmlapi.XMLAPIClient;
import com.belbelio.libs.xmlapi.XMLAPIServerAnswerException;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.w3c.dom.Element;


/**
 * The accessors against the CM stand-in, started in-process on a free port of localhost.
 */
public class AccessorStandInTest extends StandInAccessorTestBase {

	/** The reads of SystemInfo.initialize, in its order and form. */
	@Test
	public void startUpReads() throws Exception {
		// root with no password is enough for these reads.
		XMLAPIClient client = client("root", null);
		SystemConfigAccessor accessor = new SystemConfigAccessor(CONFIG, client);
		assertTrue(accessor.installedLanguages().contains("en"));
		assertEquals("false", accessor.getTexts("indexing.advancedSearch.isActive"));
		assertNull(accessor.getTexts("no.such.key"));

		// The list keeps the order of the keys asked for: index 0 holds the valid targets, index 1
		// the invalid ones.
		List anchorTargets = accessor.getElements(
				Arrays.asList(new String[] {"content.validAnchorTargets", "content.invalidAnchorTargets"}));
		assertEquals(Arrays.asList(new String[] {"_blank", "_top", "_parent"}),
				((XmlConfig) anchorTargets.get(0)).getValues());
		assertEquals(Collections.singletonList("_self"), ((XmlConfig) anchorTargets.get(1)).getValues());

		// The single-key overload returns one XmlConfig, so a value can be read straight off it.
		assertEquals("UTF-8", accessor.getElements("export").getValue("charset"));

		XmlConfig webDav = accessor.getElements("gui.webDav");
		assertEquals("image", webDav.getMap("objectClasses").get("gif"));
		assertEquals("publication", webDav.getValue("defaultPublicationClass"));
		assertEquals("true", webDav.getValue("substituteUnderscoreWithSpaces"));

		assertTrue(accessor.validTimeZones().contains("Europe/Berlin"));
		assertEquals("Europe/Berlin", new CMAppAccessor(CONFIG, client).fetchServerTimeZone());

		// A key the CM does not have fails only where it is read, as SystemInfo expects.
		try {
			// getElements for a missing key returns without error; the ConfigException comes only
			// from getValues on the result.
			accessor.getElements("no.such.key").getValues();
			fail("ConfigException expected");
		} catch (ConfigException expected) {
		}
	}

	/** The user configuration is read whole and written back whole. */
	@Test
	public void userConfigurationRoundTrip() throws Exception {
		UserConfigAccessor accessor = new UserConfigAccessor(CONFIG, client("editor", null));
		XmlConfig preferences = accessor.getAll();
		assertEquals("20", preferences.getValue("textAreaHeight"));
		assertTrue(preferences.getValues("languages").contains("de"));

		// Editing the DOM under getRootElement changes what setPreferences sends, since the whole
		// configuration goes back.
		Element height = (Element) preferences.getRootElement().getElementsByTagName("textAreaHeight").item(0);
		height.setTextContent("33");
		accessor.setPreferences(preferences);
		XmlConfig reread = accessor.getAll("editor");
		assertEquals("33", reread.getValue("textAreaHeight"));
		// Elements left unedited survive the write, here a single currentRole.
		assertEquals(1, reread.getRootElement().getElementsByTagName("currentRole").getLength());
	}

	@Test
	public void loginWithRightAndWrongPassword() throws Exception {
		CMUserProxyAccessor.authenticate(CONFIG, client("editor", "editor"));
		try {
			CMUserProxyAccessor.authenticate(CONFIG, client("editor", "wrong"));
			fail("XMLAPIAuthenticationException expected");
		} catch (XMLAPIAuthenticationException expected) {
			// A wrong password is told apart by its exception type and by code 10006.
			assertEquals(10006, expected.getErrorCode());
		}
	}

	/** An unknown key reaches get as its code, while a search for it finds nothing. */
	@Test
	public void notFound() throws Exception {
		CMGroupProxyAccessor accessor = new CMGroupProxyAccessor(CONFIG, client("root", null));
		try {
			accessor.get("noSuchGroup", "displayTitle");
			fail("XMLAPIServerAnswerException expected");
		} catch (XMLAPIServerAnswerException expected) {
			assertEquals(60001, expected.getErrorCode());
		}
		// mgetWhere answers an empty list, not an error, when nothing matches; a match yields one
		// map per group holding the attributes asked for.
		assertTrue(accessor.mgetWhere(Collections.singletonMap("name", "noSuchGroup"),
				Collections.singletonList("name")).isEmpty());
		List found = accessor.mgetWhere(Collections.singletonMap("groupText", "Editors"),
				Arrays.asList(new String[] {"name", "realName"}));
		assertEquals(1, found.size());
		assertEquals("editors", ((Map) found.get(0)).get("name"));
	}

	@Test
	public void licenceCheckRefused() throws Exception {
		try {
			new LicenseManagerAccessor(CONFIG, client("root", null)).checkLicense("EOP", "4");
			fail("XMLAPIServerAnswerException expected");
		} catch (XMLAPIServerAnswerException expected) {
			// A refused licence is a server answer but not an authentication failure, so callers
			// can handle the two apart.
			assertFalse(expected instanceof XMLAPIAuthenticationException);
		}
	}
}
