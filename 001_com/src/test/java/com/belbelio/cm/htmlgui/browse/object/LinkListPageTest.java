/*
 * Drives the link list page and the link page through ObjectGui sessions logged in as root or
 * editor, then reads the stored links back through the user's object manager to check titles,
 * destinations and target frames. One WebAppHarness is started before the class and stopped after
 * it, and every test uses it, so what one test stores is still there for the later ones; the fixed
 * name order keeps that sequence repeatable. One test builds MockLinkListPage directly instead, to
 * observe only whether applying clears the selection.
 */
package com.belbelio.cm.htmlgui.browse.object;

import static com.belbelio.cm.htmlgui.browse.object.ObjectGui.errors;
import static com.belbelio.cm.htmlgui.browse.object.ObjectGui.find;
import static com.belbelio.cm.htmlgui.browse.object.ObjectGui.title;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.belbelio.cm.htmlgui.WebAppHarness;
import com.belbelio.cm.htmlgui.browse.component.LinkField;
import com.belbelio.libs.oif.cm.CMLinkData;
import com.belbelio.libs.oif.cm.CMModifableLinkData;

import java.lang.reflect.Constructor;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The link list page (with its test subclass MockLinkListPage) and the link page; reordering is
 * tried in a browser in LinkListReorderPageTest. By name, since the tests share the stand-in's data.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LinkListPageTest {

	private static WebAppHarness _harness;

	@BeforeClass
	public static void start() throws Exception {
		_harness = new WebAppHarness();
	}

	@AfterClass
	public static void stop() {
		_harness.stop();
	}

	/** Applying a valid link clears the selection, so that the field adds the next link. */
	@Test
	public void applyNeedsAValidLink() throws Exception {
		// The constructor of MockLinkListPage is private, so it is reached by reflection with
		// access switched on.
		Constructor constructor = MockLinkListPage.class.getDeclaredConstructor(new Class[0]);
		constructor.setAccessible(true);
		MockLinkListPage page = (MockLinkListPage) constructor.newInstance(new Object[0]);
		// The mock field's processInput returns null and doApplyValue does nothing, so the only
		// effect left to observe is the overridden clearSelection setting the flag.
		page.doApply();
		assertTrue(page._testIsCleared);
	}

	/** Adding (not without a destination), changing and deleting links of a link list. */
	@Test
	public void editLinkList() throws Exception {
		ObjectGui root = new ObjectGui(_harness, "root");
		// Opens the related field of object 2005, the same object read back below by the path
		// /about.
		String page = root.editAttribute("2005", "related");
		assertEquals("Edit link list: Related pages", title(page));
		// Button "al" with a title and no destination must be refused with the required-field
		// error.
		page = root.submit(page, "al", new String[] {"link.t", "Nowhere"});
		assertEquals("Please fill in this field.\n", errors(page));
		page = root.submit(page, "al", new String[] {"link.t", "News", "link", "/news"});

		// The list is shown inside a frame box page; its ow(...) call with n=0 opens the first
		// link for editing.
		String list = root.get(find(page, "src=\"(/NPS/p/FrameBox_\\w+)\""));
		page = root.get(find(list, "ow\\('([^']*action=links.browse[^']*n=0)'"));
		assertEquals("/news/launch", find(page, "name=\"userInput.link\" value=\"([^\"]*)\""));
		// "ap" applies the new title to the opened link, and "rl" with the raw parameter n=1 (sent
		// without the userInput. prefix) removes the link at index 1.
		page = root.submit(page, "ap", new String[] {"link.t", "Launch"});
		page = root.submit(page, "rl", new String[] {"!n", "1"});
		// A null title means the page closed its window after OK.
		assertNull(title(root.submit(page, "okButton", new String[0])));

		// The handle is refreshed so the read below sees what the pages stored.
		root._manager.getObjectHandle("2005").refresh();
		List links = (List) root.value("/about", "related");
		// After one add and one removal two links remain: the retitled first link, then the added
		// one.
		assertEquals(2, links.size());
		assertEquals("Launch /news/launch", linkTitle(links.get(0)) + " " + destination(links.get(0)));
		assertEquals("News /news", linkTitle(links.get(1)) + " " + destination(links.get(1)));
	}

	/** A link of a released content keeps its id when editing starts, so it can be changed. */
	@Test
	public void editLinkOfReleasedContent() throws Exception {
		ObjectGui root = new ObjectGui(_harness, "root");
		// Opens link 4001 of object 2001 the way an edit marker does, by a link_request on the
		// browse page.
		String page = root.get(root._browsePage + "?request=link_request&object_id=2001&link_id=4001");
		assertNull(title(root.submit(page, "okButton", new String[] {"link", "/images/logo",
				"link.t", "Logo"})));
		CMModifableLinkData link = new CMModifableLinkData(root._manager.getLinkHandle("4001"));
		assertEquals("Logo /images/logo", link.getTitle() + " " + link.getUri().getValue());
	}

	private static String linkTitle(Object link) throws Exception {
		return ((CMLinkData) link).getTitle();
	}

	private static String destination(Object link) throws Exception {
		return ((CMLinkData) link).getUri().getValue();
	}

	/** A link of a text, as its edit marker opens it: an unknown destination is warned of. */
	@Test
	public void editLink() throws Exception {
		ObjectGui editor = new ObjectGui(_harness, "editor");
		String page = editor.get(editor._browsePage + "?request=link_request&object_id=2003&link_id=4005");
		// The anchor select of the link starts with "team" selected.
		assertEquals("team", find(page, "name=\"userInput.link.a\".*?<option value=\"(\\w+)\" selected"));
		page = editor.submit(page, "okButton", new String[] {"link", "/no/such"});
		assertTrue(page.indexOf("The link destination is invalid.") >= 0);
		// Clears the anchor and sets the target frame, so all three of title, destination and
		// frame are checked below.
		assertNull(title(editor.submit(page, "okButton", new String[] {"link", "/images/logo",
				"link.a", "", "link.t", "Logo", "link.choose_frame", "_top"})));
		CMModifableLinkData link = new CMModifableLinkData(editor._manager.getLinkHandle("4005"));
		assertEquals("Logo /images/logo _top", link.getTitle() + " " + link.getUri().getValue()
				+ " " + link.getTargetFrame());
	}

	/**
	 * Overrides the apply steps of LinkListPage so that a test can call doApply without a rendered
	 * page or a stored value.
	 */
	static final class MockLinkListPage extends LinkListPage {
		public boolean _testIsCleared = false;

		private class MockLinkField extends LinkField {
			/**
			 * Always returns null as the field's input.
			 */
			protected Object processInput() {
				return null;
			}
		}

		protected void clearSelection() {
			_testIsCleared = true;
		}

		/**
		 * Left empty so that applying stores nothing.
		 */
		protected void doApplyValue() {
		}

		private MockLinkListPage() {
			// The name "test" is passed to LinkListPage.
			super("test");
			setLinkField(new MockLinkField());
		}
	}
}
