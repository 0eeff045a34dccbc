/*
 * Creates and edits objects as root through the pages of the browse window, then checks the
 * results through _root._manager, the CM handles, rather than through the pages. One WebAppHarness
 * and one ObjectGui are built in start and shared by every test until stop, so each test creates
 * objects under names of its own. Some tests rely on content the harness already holds: the object
 * news, news/launch being edited by another user, object 2002 and the groups editors and partners.
 */
package com.belbelio.cm.htmlgui.browse.object;

import static com.belbelio.cm.htmlgui.browse.object.ObjectGui.errors;
import static com.belbelio.cm.htmlgui.browse.object.ObjectGui.find;
import static com.belbelio.cm.htmlgui.browse.object.ObjectGui.title;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.belbelio.cm.htmlgui.WebAppHarness;
import com.belbelio.libs.oif.cm.CMGroupHandle;

import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Creating objects and editing their contents, fields, properties, permissions and sort order,
 * through the pages as the browse window reaches them.
 */
public class CreateAndEditObjectsTest {

	/**
	 * Static, so the application runs once for the whole class instead of once per test.
	 */
	private static WebAppHarness _harness;
	private static ObjectGui _root;

	@BeforeClass
	public static void start() throws Exception {
		_harness = new WebAppHarness();
		_root = new ObjectGui(_harness, "root");
	}

	@AfterClass
	public static void stop() {
		_harness.stop();
	}

	/**
	 * Builds the form changes as name first, then the given fields; for example fields {"a", "b"}
	 * and name "x" give {"name", "x", "a", "b"}. The menu item is chosen at the path "", the root.
	 */
	private static String create(String menuItem, String name, String[] fields) throws Exception {
		String page = _root.menu("", menuItem);
		String[] changes = new String[fields.length + 2];
		changes[0] = "name";
		changes[1] = name;
		System.arraycopy(fields, 0, changes, 2, fields.length);
		return _root.submit(page, "okButton", changes);
	}

	/** Folder, document and image; an empty or taken name, and the class chosen among several. */
	@Test
	public void createObjects() throws Exception {
		String page = _root.menu("", "New document");
		assertEquals("New object: Document", title(page));
		// An empty name and the taken name "news" are refused in turn on the same form before
		// "created" is accepted and leads to the content editor.
		page = _root.submit(page, "okButton", new String[] {"name", ""});
		assertTrue(errors(page), errors(page).indexOf("Please enter a name.") >= 0);
		page = _root.submit(page, "okButton", new String[] {"name", "news"});
		assertEquals("/ holds news already\n", errors(page));
		assertEquals("Edit content", title(_root.submit(page, "okButton",
				new String[] {"name", "created"})));

		assertEquals("Edit content", title(create("New folder", "folder", new String[0])));
		assertEquals("Edit content", title(create("New image", "picture", new String[0])));
		// A plain new object needs its class chosen; without one the form answers with a field
		// error, and "generic" in objClass.h lets it pass.
		page = create("New object", "resource", new String[0]);
		assertEquals("Please fill in this field.\n", errors(page));
		assertEquals("Edit content", title(_root.submit(page, "okButton",
				new String[] {"objClass.h", "generic"})));
		// Each object type is read from the CM, so the check does not depend on how the pages
		// label types.
		assertEquals("publication document image generic", type("/folder") + " "
				+ type("/created") + " " + type("/picture") + " " + type("/resource"));
	}

	/**
	 * Fetches the handle by path and reads the name of the type of its mini object.
	 */
	private static String type(String path) throws Exception {
		return _root._manager.fetchObjectHandleByPath(path, false).fetchMiniObject(true)
				.getType().getName();
	}

	/** The whole content, group by group, with an invalid date first. */
	@Test
	public void editContent() throws Exception {
		// The content editor lives in a frame; its /NPS/p/EditContentFrame_ URL is taken from the
		// page that create returns.
		String frame = _root.get(find(create("New document", "content", new String[0]),
				"src=\"(/NPS/p/EditContentFrame_\\w+)\""));
		// The bad date sends the form back, and the frame has to be fetched again from the new
		// page to read the error.
		String page = _root.submit(frame, "okButton", new String[] {"attrField-title", "Hello",
				"attrField-validFrom", "31.02.2024 x"});
		frame = _root.get(find(page, "src=\"(/NPS/p/EditContentFrame_\\w+)\""));
		assertEquals("Please enter a valid date. (Valid from)\n", errors(frame));
		// A null button with groupButton set switches to the meta group while the valid-from date
		// is cleared, so it is no longer refused.
		page = _root.submit(frame, null, new String[] {"attrField-validFrom", "",
				"group", "meta", "groupButton", "meta"});
		frame = _root.get(find(page, "src=\"(/NPS/p/EditContentFrame_\\w+)\""));
		assertNull(title(_root.submit(frame, "okButton", new String[] {"attrField-author", "Ann",
				"attrField-category", "event"})));
		// The title given together with the bad date is still stored at the end, so values survive
		// the refused submit and the change of group.
		assertEquals("Hello", _root.value("/content", "title"));
		assertEquals("Ann", _root.value("/content", "author"));
		assertEquals("event", _root.value("/content", "category"));
	}

	/** One field of each kind, as an edit marker opens it; a bad date is refused. */
	@Test
	public void editAttributes() throws Exception {
		create("New document", "fields", new String[0]);
		// The object id is needed to open edit markers for single attributes.
		String id = _root._manager.fetchObjectHandleByPath("/fields", false).getObjectId();
		assertNull(title(editField(id, "summary", "Two\nlines")));
		String frame = _root.get(find(_root.editAttribute(id, "eventDate"),
				"src=\"(/NPS/p/EditAttributeFrame_\\w+)\""));
		// Month 13 and day 45 are refused; each refusal is read from a freshly fetched attribute
		// frame.
		frame = _root.get(find(_root.submit(frame, "okButton", new String[] {"attrField-eventDate",
				"2025-13-45"}), "src=\"(/NPS/p/EditAttributeFrame_\\w+)\""));
		assertEquals("Please enter a valid date. (Event date)\n", errors(frame));
		// a day the month doesn't have is refused too, not rolled over into the next month
		frame = _root.get(find(_root.submit(frame, "okButton", new String[] {"attrField-eventDate",
				"2025-02-30 08:00"}), "src=\"(/NPS/p/EditAttributeFrame_\\w+)\""));
		assertEquals("Please enter a valid date. (Event date)\n", errors(frame));
		assertNull(title(_root.submit(frame, "okButton", new String[] {"attrField-eventDate",
				"2025-06-01 08:00"})));
		assertNull(title(editField(id, "category", "product")));
		assertNull(title(editField(id, "audience", "press")));

		assertEquals("Two\nlines", _root.value("/fields", "summary"));
		// The event date is stored as a Date and the audience as a list with one entry, not as the
		// text that was typed in.
		assertTrue(_root.value("/fields", "eventDate") instanceof Date);
		assertEquals("product", _root.value("/fields", "category"));
		assertEquals(Arrays.asList(new String[] {"press"}), _root.value("/fields", "audience"));
	}

	/**
	 * Opens the frame of one attribute through its edit marker and submits the value under
	 * "attrField-" plus the attribute name.
	 */
	private static String editField(String id, String attribute, String value) throws Exception {
		String frame = _root.get(find(_root.editAttribute(id, attribute),
				"src=\"(/NPS/p/EditAttributeFrame_\\w+)\""));
		return _root.submit(frame, "okButton", new String[] {"attrField-" + attribute, value});
	}

	/** Taking over someone else's working content before editing its title. */
	@Test
	public void takeOver() throws Exception {
		// Another user holds the working content, so the menu item first asks whether to take it
		// over; OK leads on to the attribute frame.
		String question = _root.menu("news/launch", "Edit title");
		assertTrue(question.indexOf("The object is being edited by <b>Erika Editor</b>") >= 0);
		String frame = _root.get(find(_root.submit(question, "okButton", new String[0]),
				"src=\"(/NPS/p/EditAttributeFrame_\\w+)\""));
		_root.submit(frame, "okButton", new String[] {"attrField-title", "Taken"});
		assertEquals("Taken", _root.value("/news/launch", "title"));
	}

	/** Properties (a taken name is refused), permissions (an unknown group is refused). */
	@Test
	public void editPropertiesAndPermissions() throws Exception {
		create("New document", "props", new String[0]);
		String id = _root._manager.fetchObjectHandleByPath("/props", false).getObjectId();
		// The Values frame is reached through the Inspector frame of the selected object;
		// properties are edited by adding action=editButton and the object id to its URL.
		String values = find(_root.select("props"), "src=\"(/NPS/p/Inspector_\\w+)");
		values = find(_root.get(values), "src=\"(/NPS/p/Values_\\w+)");
		String page = _root.get(values + "?action=editButton&object=" + id);
		// Renaming to "news" is refused as in createObjects; a new name together with the export
		// flag is accepted and checked through the CM.
		page = _root.submit(page, "okButton", new String[] {"name", "news"});
		assertEquals("/ holds news already\n", errors(page));
		assertNull(title(_root.submit(page, "okButton", new String[] {"name", "renamed",
				"suppressexport", "true"})));
		assertTrue(_root._manager.getObjectHandle(id).fetchObject(true).isExportSuppressed());

		page = _root.get(values + "?action=editButton&attribute=permissions"
				+ "&permission=permissionRead&object=" + id);
		// An unknown group is refused; removepeople then drops partners, and admins is added,
		// leaving editors and admins in that order.
		page = _root.submit(page, "okButton", new String[] {"permissionRead", "nosuchgroup"});
		assertTrue(errors(page), errors(page).startsWith("There is no group"));
		page = _root.submit(page, "permissionRead.removepeople", new String[] {"permissionRead",
				"", "permissionRead.currentpeople", "partners"});
		_root.submit(page, "okButton", new String[] {"permissionRead", "admins"});
		List read = _root._manager.getObjectHandle(id).fetchPermissions().getPermissionRead();
		assertEquals("editors admins", ((CMGroupHandle) read.get(0)).getName() + " "
				+ ((CMGroupHandle) read.get(1)).getName());

		// Sort order is edited on object 2002, and the result is read from its edited content.
		page = _root.get(values + "?action=editButton&attribute=sortorder&object=2002");
		_root.submit(page, "okButton", new String[] {"keyPrimarySortKeys", "name",
				"keySortOrder", "descending"});
		assertEquals("descending", _root._manager.getObjectHandle("2002").fetchObject(true)
				.getEditedContentHandle().fetchSortOrder().getSortOrder());
	}
}
