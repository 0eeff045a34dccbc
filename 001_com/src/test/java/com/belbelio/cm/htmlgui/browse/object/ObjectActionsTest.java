/*
 * Exercises the object menu actions through the browse window. The class shares one harness and
 * one logged-in root user, so objects changed by one test stay changed for the others. Most tests
 * open a menu item, submit its dialog with the submit helper, and then read the result straight
 * from the object manager instead of from the HTML. Lists that a page shows inside an iframe are
 * fetched with list, and the inspector value frame is located with values.
 */
package com.belbelio.cm.htmlgui.browse.object;

import static com.belbelio.cm.htmlgui.browse.object.ObjectGui.errors;
import static com.belbelio.cm.htmlgui.browse.object.ObjectGui.find;
import static com.belbelio.cm.htmlgui.browse.object.ObjectGui.title;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.belbelio.cm.htmlgui.WebAppHarness;
import com.belbelio.libs.htmlgui.SystemInfo;
import com.belbelio.libs.jif.cm.CMObjClassAccessor;
import com.belbelio.libs.oif.cm.CMContentSortOrder;
import com.belbelio.libs.oif.cm.CMObject;
import com.belbelio.libs.oif.cm.CMObjectManager;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The object actions of the menus: versions, protocol, comments, reminders, paste, delete,
 * download and export, and the class picker of the class fields.
 */
public class ObjectActionsTest {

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
	 * The list of many dialogs renders in an iframe whose source is a ListView or FrameBox page,
	 * so the frame is fetched to get the rows.
	 */
	private static String list(String page) throws Exception {
		return _root.get(find(page, "<iframe src=\"(/NPS/p/(?:ListView|FrameBox)_[^\"]*)\""));
	}

	/** Restoring an archived version; the protocol lists the actions; a comment is logged. */
	@Test
	public void versionsProtocolAndComment() throws Exception {
		// Discarding the changes first puts "changes discarded" into the protocol checked below.
		_root._manager.getObjectHandle("2009").revert("");
		String versions = list(_root.menu("intern/report", "Content versions"));
		// Selecting version 3009 in the list opens a question naming that version before it is
		// restored.
		String question = _root.get(find(versions, "ow\\('([^']*action=select.browse[^']*n=3009)'"));
		assertTrue(question.indexOf("<b>Report 2023 (first draft)</b>") >= 0);
		assertNull(title(_root.submit(question, "okButton", new String[0])));
		assertEquals("Report 2023 (first draft)", _root.value("/intern/report", "title"));

		assertNull(title(_root.submit(_root.menu("intern/report", "Comment"), "okButton",
				new String[] {"c", "Checked"})));
		String protocol = list(_root.menu("intern/report", "Protocol"));
		assertTrue(protocol, protocol.indexOf("changes discarded") > 0);
		// The comment text shows up after the word "commented" in the protocol.
		assertTrue(protocol.indexOf("Checked") > protocol.indexOf("commented"));
	}

	/** A reminder is set (not with a bad date), found in the overview and deleted. */
	@Test
	public void reminders() throws Exception {
		// Day 32 of month 13 is refused. The second submit reuses the returned page, so recipients
		// and from are kept and only the date and comment change.
		String page = _root.submit(_root.menu("about", "Set reminder"), "okButton",
				new String[] {"recipients", "editors", "from", "(user_input)",
				"from.dateInput", "32.13.2024"});
		assertEquals("Please enter a valid date.\n", errors(page));
		assertNull(title(_root.submit(page, "okButton", new String[] {"from.dateInput",
				"2030-01-02 10:00", "comment", "Review"})));
		CMObject about = _root._manager.getObjectHandle("2005").fetchObject(true);
		Calendar from = Calendar.getInstance();
		from.setTime(about.getReminder().getFrom());
		assertEquals(2030, from.get(Calendar.YEAR));

		// The empty recipient and until fields keep the reminder filter from narrowing the
		// overview.
		page = _root.submit(_root.menu("about", "Show reminders"), "searchButton",
				new String[] {"filter", "filter_reminders", "recipient", "", "until", ""});
		assertTrue(list(page).indexOf("Review") > 0);
		assertNull(title(_root.submit(_root.menu("about", "Delete reminders"), "okButton",
				new String[0])));
		assertNull(_root._manager.getObjectHandle("2005").fetchObject(true).getReminder());
	}

	/** Copy, move and mirror through the clipboard; a move into itself is reported. */
	@Test
	public void pasteAndDelete() throws Exception {
		// Copies feed into images, mirrors it into intern, then cuts the images copy and pastes it
		// into templates, so /templates/feed exists only as a moved object.
		_root.menu("news/feed", "Copy");
		_root.menu("images", "Paste");
		_root.menu("news/feed", "Copy");
		_root.menu("intern", "Paste as mirror");
		_root.menu("images/feed", "Cut");
		_root.menu("templates", "Paste");
		CMObjectManager cm = _root._manager;
		assertTrue(cm.fetchObjectHandleByPath("/intern/feed", false).fetchMiniObject(true).isMirror());
		assertEquals("feed", cm.fetchObjectHandleByPath("/templates/feed", false)
				.fetchMiniObject(true).getName());

		// Pasting a cut folder into itself gives the alert instead of a move.
		_root.menu("images", "Cut");
		String alert = _root.menu("images", "Paste");
		assertTrue(alert.indexOf("Not every object could be moved:") > 0);

		String page = _root.menu("templates/feed", "Delete");
		assertNull(title(_root.submit(page, "okButton", new String[0])));
		// After the delete, templates is expected to hold exactly one child.
		assertEquals(1, cm.fetchObjectHandleByPath("/templates", false).fetchMiniObject()
				.fetchChildren().size());
	}

	/** Download of a binary and a text, the export for editors, and the debug export. */
	@Test
	public void downloadAndExport() throws Exception {
		_root.get(find(_root.select("images/logo"), "ow\\('([^']*)'[^>]*class=\"dmnu\">"
				+ "<span class='ie6'></span>Download</a>"));
		// _response is the last answer that was not a redirect, so these headers belong to the
		// download itself.
		assertEquals("attachment; filename=logo.png", _root._response.getHeader(
				"Content-Disposition"));
		assertEquals("image/png", _root._response.getContentType());
		assertTrue(_root.get("/NPS/download/id/2003/0/0").startsWith("<p>Our product is out"));
		_root.get("/NPS/download/id/2004/0/0");
		// An answer of 404 is expected for id 2004, and the status is read from _status because
		// get returns only the content.
		assertEquals(404, _root._status);

		assertTrue(_root.get("/NPS/export/mastertemplate/3/news/launch.html").indexOf(
				"<title>Product launch") > 0);
		_root.get("/NPS/export/mastertemplate/3/no/such.html");
		assertEquals(404, _root._status);

		String page = _root.menu("news/launch", "Debug export");
		assertTrue(list(page).indexOf("debug-export-info") > 0);
		// The detailed view is shown once it offers the way back to the summary.
		page = _root.submit(page, "detailedButton2", new String[0]);
		assertTrue(page.indexOf("value=\"Show summary\"") > 0);
	}

	/** The object picker of a link field, walking the tree to an image. */
	@Test
	public void objectPicker() throws Exception {
		// No button is named; the "!" prefix sends the ".x" coordinate of the URL combo image
		// button raw, which opens the object picker.
		String page = _root.submit(_root.get("/NPS/p/LinkDialog?init=1"), null,
				new String[] {"!userInput.url.combo:2e2e2e:.x", "1"});
		assertTrue(page.indexOf("<title>Choose an object - Choose the link destination") >= 0);
		String tree = _root.get(find(page, "<iframe src=\"(/NPS/p/Browser_[^\"#]*)"));
		// Each tree click returns a page with a fresh Browser frame, so the frame is fetched again
		// before the next, deeper entry is clicked.
		page = _root.get(find(tree, "ow\\('([^']*f=e&amp;n=2001.2006)#x'"));
		tree = _root.get(find(page, "<iframe src=\"(/NPS/p/Browser_[^\"#]*)"));
		page = _root.get(find(tree, "ow\\('([^']*f=i&amp;n=2001.2006.2007)#x'"));
		page = _root.submit(page, "okButton", new String[0]);
		assertEquals("/images/logo", find(page, "name=\"userInput.url\" value=\"([^\"]*)\""));
	}

	/** A class field whose input fits several classes offers them in the class picker. */
	@Test
	public void classPicker() throws Exception {
		Map article = new HashMap();
		article.put("name", "article");
		article.put("objType", "document");
		article.put("isEnabled", Boolean.TRUE);
		// Creates an enabled document class named article, so that the class field has a second
		// class to offer.
		new CMObjClassAccessor(SystemInfo.getInstance().getXmlapiConfig(),
				_root._session.getUserInfo().getClient()).create(article);
		// Submitted without a button, so only the name and the class field input are posted; OK
		// then reports the unknown class.
		String page = _root.submit(_root.menu("", "New object"), null, new String[] {"name", "story",
				"objClass.innerObjClassField", "zzz"});
		page = _root.submit(page, "okButton", new String[0]);
		assertEquals("There is no object class \\\"zzz\\\".\n", errors(page));
		// A partial class name together with the combo image button opens the class picker instead
		// of creating the object.
		page = _root.submit(page, null, new String[] {"objClass.innerObjClassField", "e",
				"!userInput.objClass.innerObjClassField.combo:e29c93:.x", "1"});
		assertEquals("Choose an object class", title(page));
		page = _root.get(find(list(page), "ow\\('([^']*action=view.browse[^']*n=article)'"));
		// After picking article, OK creates the object and the content editor opens.
		assertEquals("Edit content", title(_root.submit(page, "okButton", new String[0])));
		assertEquals("article", _root._manager.fetchObjectHandleByPath("/story", false)
				.fetchObject(true).getObjClassHandle().getName());
	}

	/** The value frame of the inspector, with the object at a path selected. */
	private static String values(String path) throws Exception {
		// The values frame is nested in the inspector frame of the select page, so both iframes
		// are followed; only the values URL is returned, and callers add their own query.
		String inspector = _root.get(find(_root.select(path), "src=\"(/NPS/p/Inspector_\\w+)"));
		return find(inspector, "src=\"(/NPS/p/Values_\\w+)");
	}

	/** OK in the properties of an object without a workflow keeps it without one. */
	@Test
	public void propertiesKeepNoWorkflow() throws Exception {
		// OK without changes in the properties dialog of object 2005 must leave its workflow
		// handle null.
		_root.submit(_root.get(values("about") + "?action=editButton&object=2005"), "okButton",
				new String[0]);
		assertNull(_root._manager.getObjectHandle("2005").fetchObject(true).getWorkflowHandle());
	}

	/** A sort order with the primary key alone stores that key alone. */
	@Test
	public void sortOrderWithOneKey() throws Exception {
		// Only the primary key and its direction are set, so the second and third sort keys stay
		// null.
		_root.submit(_root.get(values("news") + "?action=editButton&attribute=sortorder&object=2002"),
				"okButton", new String[] {"keyPrimarySortKeys", "title", "keySortOrder", "descending"});
		CMContentSortOrder order = _root._manager.getObjectHandle("2002").fetchObject(true)
				.getEditedContentHandle().fetchSortOrder();
		assertEquals("title", order.getSortKey1());
		assertNull(order.getSortKey2());
		assertNull(order.getSortKey3());
	}
}
