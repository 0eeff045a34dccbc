/*
 * Exercises CMObjectManager against a CMStandIn started anew for each test. start builds one
 * system manager logged in as root, with its own RTC and user managers. manager then makes a
 * manager for a login from a new client and that system manager, so each test acts as guest or
 * editor. The tests walk the object tree, create and release a document, rewrite a link list and
 * push an image body up and back down, checking each change by fetching it again.
 */
package com.belbelio.libs.oif.cm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.belbelio.libs.oif.OifException;
import com.belbelio.libs.oif.WrappedXMLAPIException;
import com.belbelio.libs.xmlapi.StreamingTicket;
import com.belbelio.libs.xmlapi.XMLAPIClient;
import com.belbelio.libs.xmlapi.XMLAPIConfig;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import cmstub.CMStandIn;

/**
 * The object model against the CM stand-in (a fresh one per test), through per-user object
 * managers made from a system manager.
 */
public class CMObjectManagerTest {

	private static final XMLAPIConfig CONFIG = new XMLAPIConfig("cm", "6", "6", "gui");

	private CMStandIn _standIn;
	/**
	 * System manager logged in as root, from which the managers for other logins are made.
	 */
	private CMObjectManager _system;

	@Before
	public void start() throws Exception {
		_standIn = CMStandIn.start(0);
		XMLAPIClient client = client("root");
		_system = new CMObjectManager(CONFIG, client, new CMRtcManager(CONFIG, client),
				new CMUserManager(CONFIG, client, false));
	}

	@After
	public void stop() {
		_standIn.stop();
	}

	private XMLAPIClient client(String login) {
		XMLAPIClient client = new XMLAPIClient();
		client.setHost("localhost");
		client.setPort(_standIn.getPort());
		client.setLogin(login);
		return client;
	}

	/**
	 * Each call makes a new client, so managers for different logins never share a client object.
	 */
	private CMObjectManager manager(String login) {
		return new CMObjectManager(CONFIG, client(login), _system);
	}

	/**
	 * Iterates the parent's children and fetches each one as a micro object, which also works for
	 * children the login may not read, such as draft for guest.
	 */
	private static CMObjectHandle child(CMObjectHandle parent, String name) throws OifException {
		for (Iterator i = parent.fetchMiniObject().fetchChildren().iterator(); i.hasNext();) {
			CMObjectHandle handle = (CMObjectHandle) i.next();
			if (name.equals(handle.fetchMiniObject(true).getName())) {
				return handle;
			}
		}
		// An AssertionError makes a missing child fail the test right here.
		throw new AssertionError("no child " + name);
	}

	/** Tree, batch loading, contents, unreadable and missing objects. */
	@Test
	public void readsTheObjectTree() throws Exception {
		CMObjectManager guest = manager("guest");
		// The handle found through the tree is the same instance as the one looked up by path, so
		// the manager reuses handles.
		CMObjectHandle news = child(guest.fetchObjectHandleByPath("/", false), "news");
		assertSame(news, guest.fetchObjectHandleByPath("/news", false));
		List children = news.fetchMiniObject().fetchChildren();
		// Loads the mini objects of all children at once, before they are fetched one by one
		// below.
		guest.fetchMissingMiniObjects(children);

		CMMiniObject launch = child(news, "launch").fetchMiniObject();
		assertEquals("/news/launch", launch.getPath());
		assertTrue(launch.isEdited() && launch.isReleased());
		assertEquals("Product launch", launch.getReleasedContentHandle().fetchContent().getDisplayTitle());
		// The path to the root starts at launch, so one shift gives its parent, news.
		assertEquals(news.getObjectId(), launch.getObjectsToRoot().getShiftedPath().getStartId());

		CMObjectHandle draft = child(news, "draft");
		// With true, a micro object comes back even without read permission, and it is not a full
		// mini object.
		CMMicroObject micro = draft.fetchMiniObject(true);
		assertFalse(micro.userHasReadPermission());
		assertFalse(micro instanceof CMMiniObject);
		try {
			// Without the flag the same object raises NoReadPermissionException, which carries its
			// id.
			draft.fetchMiniObject();
			fail();
		} catch (NoReadPermissionException e) {
			assertEquals(draft.getObjectId(), e.getObjectId());
		}
		try {
			// An unknown id still gives a handle; the error only appears once the object is
			// fetched.
			guest.getObjectHandle("999999").fetchMiniObject();
			fail();
		} catch (ObjectDoesNotExistException e) {
			assertEquals("999999", e.getObjectId());
		}
	}

	/** Create, edit, release; a release without a working content is refused. */
	@Test
	public void createsEditsAndReleasesADocument() throws Exception {
		CMObjectManager editor = manager("editor");
		CMObjectHandle about = editor.fetchObjectHandleByPath("/about", false);
		// about has no working content, so the release is refused as a WrappedXMLAPIException and
		// the object stays neither edited nor committed.
		try {
			about.release("nothing to release");
			fail();
		} catch (WrappedXMLAPIException e) {
			assertFalse(about.fetchMiniObject().isEditedOrCommitted());
		}

		CMObjectHandle news = editor.fetchObjectHandleByPath("/news", false);
		// The class handle comes from the system manager's RTC manager, and the new child is
		// edited and unreleased at once.
		CMObjectHandle created = news.createChild("created",
				_system.getRtcManager().getObjClassHandle("document"));
		assertTrue(news.fetchMiniObject().fetchChildren().contains(created));
		CMObject object = created.fetchObject(false);
		assertTrue(object.isEdited() && !object.isReleased());
		assertTrue(object.isEditor(null));
		assertTrue(object.isWorkflowActionAllowed("release"));

		// Changes go through a modifiable content made from the edited content handle and take
		// effect on store, before release publishes them.
		CMModifiableContent content = object.getEditedContentHandle().createModifiableContent();
		content.setTitle("Created page");
		content.getAttributeValue("author").setValue("Erika");
		content.store();
		created.release("done");

		// The object is fetched again after the release, and no working content remains.
		CMMiniObject released = created.fetchMiniObject();
		assertTrue(released.isReleased() && !released.isEditedOrCommitted());
		CMContent releasedContent = released.getReleasedContentHandle().fetchDetailedContent();
		assertEquals("Created page", releasedContent.getDisplayTitle());
		assertEquals("Erika", releasedContent.getAttributeValue("author").getDisplayValue());
	}

	/** A link list: keep one entry, delete one, add one; ids of kept links stay. */
	@Test
	public void storesALinkList() throws Exception {
		CMObjectManager editor = manager("editor");
		CMObjectHandle about = editor.fetchObjectHandleByPath("/about", false);
		// edit opens a working content for about, from which the modifiable content below is made.
		about.edit(null, "links");
		CMModifiableContent content = about.fetchMiniObject().getEditedContentHandle().createModifiableContent();
		CMLinkListValue related = (CMLinkListValue) content.getAttributeValue("related");
		List links = new ArrayList();
		// Each existing link is copied into a CMModifableLinkData so it can be changed or deleted;
		// the copy keeps the link handle, whose id is checked after storing.
		for (Iterator i = ((List) related.getEditableValue()).iterator(); i.hasNext();) {
			links.add(CMModifableLinkData.copy((CMLinkData) i.next()));
		}
		assertEquals(2, links.size());
		String keptId = ((CMModifableLinkData) links.get(0)).getLinkHandle().getLinkId();
		((CMModifableLinkData) links.get(1)).delete();
		CMModifableLinkData added = new CMModifableLinkData(true, true, true);
		// The stored link keeps the fragment top and resolves to the /news handle.
		added.setDestination("/news", "top");
		added.setTitle("News");
		links.add(added);
		// At this point the list holds three entries (kept, deleted, added), and two remain after
		// store.
		related.setValue(links);
		content.store();

		List stored = ((CMLinkListValue) about.fetchMiniObject().getEditedContentHandle()
				.fetchDetailedContent().getAttributeValue("related")).getLinks();
		assertEquals(2, stored.size());
		// The kept link still has its id, so an unchanged link is kept as it was instead of being
		// recreated.
		assertEquals(keptId, ((CMLinkData) stored.get(0)).getLinkHandle().getLinkId());
		CMLinkData link = (CMLinkData) stored.get(1);
		assertEquals("News", link.getTitle());
		assertEquals("top", link.getUri().getFragment());
		assertEquals(editor.fetchObjectHandleByPath("/news", false),
				link.fetchLink().getDestinationObjectHandle());
	}

	/** A new image body goes up through a ticket and comes back through the content and a download. */
	@Test
	public void uploadsAndDownloadsABlob() throws Exception {
		CMObjectManager editor = manager("editor");
		CMObjectHandle logo = editor.fetchObjectHandleByPath("/images/logo", false);
		// The blob is changed in a working content opened by edit.
		logo.edit(null, "new logo");
		CMModifiableContent content = logo.fetchMiniObject().getEditedContentHandle().createModifiableContent();
		// The bytes include 0 and 255, so a round trip that altered zero or high bytes would fail
		// the array comparison.
		byte[] bytes = { 1, 2, 3, 4, 5, 0, (byte) 255 };
		((StreamableBinary) content.getAttributeValue("blob")).uploadValue(new ByteArrayInputStream(bytes));
		// After store, the edited content is read back to check both the blob length and the
		// bytes.
		content.store();

		CMContent stored = logo.fetchMiniObject().getEditedContentHandle().fetchContent();
		assertEquals(bytes.length, stored.getBlobLength());
		assertArrayEquals(bytes, IOUtils.toByteArray(
				((StreamableBinary) stored.getAttributeValue("blob")).downloadValue()));
		// fetchDownload returns a map whose contentType and blob entries are read here; the blob
		// is a StreamingTicket that the client turns into a stream.
		Map download = editor.fetchDownload(logo, false);
		assertEquals("png", download.get("contentType"));
		assertArrayEquals(bytes, IOUtils.toByteArray(
				editor.getClient().downloadStream((StreamingTicket) download.get("blob"))));
		// For /images the call returns null instead of a map.
		assertNull(editor.fetchDownload(editor.fetchObjectHandleByPath("/images", false), true));
	}
}
