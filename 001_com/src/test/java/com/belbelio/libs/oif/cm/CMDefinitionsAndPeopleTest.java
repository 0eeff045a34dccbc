package com.belbelio.libs.oif.cm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.belbelio.libs.xmlapi.XMLAPIClient;
import com.belbelio.libs.xmlapi.XMLAPIConfig;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import cmstub.CMStandIn;

/**
 * Object classes, attributes, users, groups and tasks against the CM stand-in and its seed.
 */
public class CMDefinitionsAndPeopleTest {

	/**
	 * Shared configuration handed, together with the client, to every manager the tests create.
	 */
	private static final XMLAPIConfig CONFIG = new XMLAPIConfig("cm", "6", "6", "gui");

	private CMStandIn _standIn;
	private XMLAPIClient _client;

	@Before
	public void start() throws Exception {
		_standIn = CMStandIn.start(0);
		_client = new XMLAPIClient();
		_client.setHost("localhost");
		_client.setPort(_standIn.getPort());
		// The tests read as root, and the task check at the end expects it for root's group
		// admins.
		_client.setLogin("root");
	}

	@After
	public void stop() {
		_standIn.stop();
	}

	/** A class with localized titles, its attributes, groups, body editors and a missing class. */
	@Test
	public void fetchesAnObjectClassWithItsAttributes() throws Exception {
		CMRtcManager rtc = new CMRtcManager(CONFIG, _client);
		// The display titles below are read for these two installed locales.
		rtc.setInstalledLocales(Arrays.asList(new Locale[] {Locale.GERMAN, Locale.ENGLISH}));
		// The class is reached through its handle, as attributes are through getAttributeHandle;
		// the contains and equals checks rely on handles from the manager comparing equal to those
		// inside fetched objects.
		CMObjClass document = rtc.getObjClassHandle("document").fetchObjClass();
		assertEquals("Seite", document.getDisplayTitle().get(Locale.GERMAN));
		assertEquals("Page", document.getDisplayTitle().get(Locale.ENGLISH));
		assertEquals(CMObjectType.DOCUMENT, document.getType());
		assertTrue(document.getAttributes().contains(rtc.getAttributeHandle("author")));
		List groups = document.getAttributeGroups();
		// Two groups are expected, and the meta group is the one at index 1.
		assertEquals(2, groups.size());
		CMAttributeGroup meta = document.getAttributeGroup("meta");
		assertEquals(groups.get(1), meta);
		assertFalse(meta.isDefaultGroup());
		assertEquals("Metadaten", meta.getTitle().get(Locale.GERMAN));
		assertEquals(rtc.getAttributeHandle("author"), meta.getAttributeHandles().get(0));

		// Fetching the attribute for a class gives its texts and one text field spec, here with
		// width 40 and maximum length 80.
		CMAttribute author = rtc.getAttributeHandle("author").fetchAttribute(document);
		assertEquals("Autor", author.getDisplayTitle().get(Locale.GERMAN));
		assertEquals("Who wrote the text", author.getHelpText().get(Locale.ENGLISH));
		CMTextFieldSpec field = (CMTextFieldSpec) author.getEditFieldSpecs().get(0);
		assertEquals(40, field.getWidth());
		assertEquals(80, field.getMaximumLength());
		// Enum and link list attributes are fetched without a class and cast to their specific
		// types to read their values.
		assertEquals(Arrays.asList(new String[] {"company", "product", "event"}),
				((AbstractCMEnumAttribute) rtc.fetchAttribute("category")).getPossibleValues());
		assertTrue(rtc.fetchAttribute("related") instanceof CMLinkListAttribute);
		assertFalse(rtc.fetchAttribute("signatureApproval").isEditable());

		// the body as the class sees it: its editors, without the one the GUI lacks (tinymce)
		List editors = rtc.fetchAttribute("blob", document).getEditFieldSpecs();
		// Order matters: index 0 is the HTML editor and index 1 the external one.
		assertEquals(2, editors.size());
		assertTrue(editors.get(0) instanceof CMHtmlEditorSpec);
		assertTrue(editors.get(1) instanceof CMExternalEditorSpec);
		// For the image class the same blob attribute reports type image, so the body's type
		// depends on the class it is fetched for.
		assertEquals("image", rtc.fetchAttribute("blob", rtc.fetchObjClass("image")).getType());
		// An unknown class name raises ObjClassDoesNotExistException, and fail() catches a call
		// that returns normally.
		try {
			rtc.fetchObjClass("nothing");
			fail();
		} catch (ObjClassDoesNotExistException expected) {
			// no such class
		}
	}

	/** Groups, global permissions (own and the groups'), owners, members, searches, tasks. */
	@Test
	public void fetchesUsersWithGroupsAndGlobalPermissions() throws Exception {
		CMUserManager users = new CMUserManager(CONFIG, _client, false);
		CMUser editor = users.fetchUser("editor");
		// Group handles are compared as a set, so their order does not matter.
		assertEquals(new HashSet(Arrays.asList(new Object[] {users.getGroupHandle("editors")})),
				editor.getGroupHandles());
		// names turns the permission objects into their names, so the set can be compared with
		// plain strings.
		assertEquals(new HashSet(Arrays.asList(new String[] {"permissionGlobalExport", "permissionGlobalRTCEdit"})),
				names(editor.getGlobalPermissions()));
		assertFalse(editor.isSuperUser());
		assertTrue(users.fetchUser("root").isSuperUser());
		assertEquals("Erika Editor", editor.getDisplayTitle());
		// The editor has no owner, while jdoe is owned by the editor, so getOwner gives either a
		// user handle or null.
		assertNull(editor.getOwner());
		assertEquals(users.getUserHandle("editor"), users.fetchUser("jdoe").getOwner());
		assertTrue(users.getGroupHandle("editors").fetchGroup().getMembers().contains(editor.getHandle()));
		// A text query for doe finds exactly jdoe, returned as a list of handles.
		assertEquals(Arrays.asList(new Object[] {users.getUserHandle("jdoe")}),
				users.fetchPeopleHandles(users.createUserQuery("text", "doe")));
		// getPeopleHandle resolves a name to a group handle when the name belongs to a group.
		assertEquals(users.getGroupHandle("admins"), users.getPeopleHandle("admins"));
		try {
			users.fetchUser("nobody");
			fail();
		} catch (UserDoesNotExistException expected) {
			// no such user
		}

		// the task of root's group admins
		CMObjectManager objects = new CMObjectManager(CONFIG, _client, new CMRtcManager(CONFIG, _client), users);
		// The object manager is built from a new RTC manager and the user manager above, and root
		// is expected to have exactly one finish task.
		List tasks = objects.fetchFinishTasks();
		assertEquals(1, tasks.size());
		CMTask task = ((CMTaskHandle) tasks.get(0)).fetchTask();
		// The task is on object 2009 and assigned to the admins group rather than to a single
		// user, and it is not an edit task.
		assertEquals("2009", task.getObjectHandle().getObjectId());
		assertEquals(users.getGroupHandle("admins"), task.getGroupHandle());
		assertNull(task.getUserHandle());
		assertFalse(task.isEditTask());
	}

	/**
	 * Collects the name of each GlobalPermission in the set; an element of any other type fails
	 * the cast with a ClassCastException.
	 */
	private static Set names(Set permissions) {
		Set names = new HashSet();
		for (Iterator i = permissions.iterator(); i.hasNext();) {
			names.add(((GlobalPermission) i.next()).getName());
		}
		return names;
	}
}
