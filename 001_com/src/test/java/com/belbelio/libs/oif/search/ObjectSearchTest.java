/*
 * Runs GenericQuery and SESObjectQuery searches through CMObjectManager.fetchObjectHandles against
 * a fresh CMStandIn, with fields and operators taken from the web application's
 * searchRegistry.xml. Each test builds a query fragment by fragment, and ids turns each result
 * into a list of object ids so that whole results can be compared as strings.
 */
package com.belbelio.libs.oif.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.belbelio.libs.oif.cm.CMObjectHandle;
import com.belbelio.libs.oif.cm.CMObjectManager;
import com.belbelio.libs.oif.cm.CMRtcManager;
import com.belbelio.libs.oif.cm.CMUserManager;
import com.belbelio.libs.xmlapi.XMLAPIClient;
import com.belbelio.libs.xmlapi.XMLAPIConfig;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.springframework.core.io.FileSystemResource;

import cmstub.CMStandIn;

/**
 * Object searches of the registry file of the web application against the CM stand-in.
 */
public class ObjectSearchTest {

	private static final XMLAPIConfig CONFIG = new XMLAPIConfig("cm", "6", "6", "gui");

	private CMStandIn _standIn;
	private CMObjectManager _manager;
	private SearchRegistry _registry;

	@Before
	public void start() throws Exception {
		_standIn = CMStandIn.start(0);
		XMLAPIClient client = new XMLAPIClient();
		client.setHost("localhost");
		client.setPort(_standIn.getPort());
		client.setLogin("root");
		_manager = new CMObjectManager(CONFIG, client, new CMRtcManager(CONFIG, client),
				new CMUserManager(CONFIG, client, false));
		_registry = new SearchRegistry();
		// The path is relative to the working directory, so the tests must run from the module
		// root; initialized is called before any query is built from the registry.
		_registry.setLocation(new FileSystemResource("src/main/webapp/WEB-INF/searchRegistry.xml"));
		_registry.initialized();
	}

	@After
	public void stop() {
		_standIn.stop();
	}

	/**
	 * Keeps the order in which the manager returns the handles, so the string comparisons below
	 * also check order.
	 */
	private List ids(GenericQuery query) throws Exception {
		List ids = new ArrayList();
		for (Iterator i = _manager.fetchObjectHandles(query).iterator(); i.hasNext();) {
			ids.add(((CMObjectHandle) i.next()).getObjectId());
		}
		return ids;
	}

	/** Conditions by field and operator; all of them must hold; several values are alternatives. */
	@Test
	public void findsObjectsByFieldAndOperator() throws Exception {
		GenericQuery query = new GenericQuery(_registry, "obj");
		// Index -1 appends a fragment; the title matches regardless of case, since LAUNCH finds
		// two objects.
		query.addFragment(-1, "title", "contains").setValue("LAUNCH");
		assertEquals("[2003, 2010]", ids(query).toString());
		// A second fragment narrows the result, because all fragments must hold.
		query.addFragment(-1, "path", "contains").setValue("/news/");
		assertEquals("[2003]", ids(query).toString());
		// Index 1 is the path fragment added second; replacing it with a title that matches
		// nothing empties the result.
		query.replaceFragment(1, "title", "contains").setValue("nothing like this");
		assertEquals("[]", ids(query).toString());

		GenericQuery types = new GenericQuery(_registry, "obj");
		// isOneOf takes an array and matches an object whose type is any of its values.
		types.addFragment(0, "objType", "isOneOf").setValue(new String[] {"image", "generic"});
		assertEquals("[2007, 2013]", ids(types).toString());
		// The registry offers isOneOf among the operators for objType.
		assertTrue(types.getAvailableOperatorsFor(_registry.getField("objType"))
				.contains(_registry.getOperator("isOneOf")));
	}

	/** A relative date is taken in the user's calendar when the query runs. */
	@Test
	public void findsObjectsByRelativeDate() throws Exception {
		// The new object under /news, of launch's class, is expected to be the only one changed
		// today.
		CMObjectHandle created = _manager.createObject(_manager.fetchObjectHandleByPath("/news", false), "fresh",
				_manager.fetchObjectHandleByPath("/news/launch", false).fetchMiniObject().getObjClassHandle());
		GenericQuery query = new GenericQuery(_registry, "obj");
		// The container holds the current calendar, so "today" is resolved when ids runs the
		// query.
		query.setDynamicValues(new RelativeDateValueContainer(Calendar.getInstance()));
		query.addFragment(-1, "lastChanged", "since").setValue("today");
		assertEquals("[" + created.getObjectId() + "]", ids(query).toString());
	}

	/** The full-text search needs every word, in any case. */
	@Test
	public void findsObjectsByTheirText() throws Exception {
		SESObjectQuery query = new SESObjectQuery(_registry);
		// Every word must occur, in any case, so "revenue GREW" finds 2009.
		query.addFragment(-1, "fulltext", "containsWords").setValue("revenue GREW");
		assertEquals("[2009]", ids(query).toString());
		// The existing fragment gets a new value instead of a second fragment being added, and
		// "revenue launch" finds nothing.
		query.getFragment(0).setValue("revenue launch");
		assertEquals("[]", ids(query).toString());
	}
}
