/*
 * Runs the CM definition and job accessors as root against the in-process server: attributes,
 * classes and attribute groups, jobs and their queue, the path-based content service, custom
 * commands, tasks, reminders and the link checker. Refusals go through assertRefused, which runs a
 * Call, expects the RuntimeException that Call wraps around the checked exception of the accessor,
 * and compares the error code of its cause. map turns alternating keys and values into the
 * property maps that create and set take. Objects such as 2003 and 2005 and the job exportFeed are
 * used without being created here.
 */
package com.belbelio.libs.jif.cm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.belbelio.libs.jif.StandInAccessorTestBase;
import com.belbelio.libs.xmlapi.XMLAPICalendar;
import com.belbelio.libs.xmlapi.XMLAPIClient;
import com.belbelio.libs.xmlapi.XMLAPIServerAnswerException;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.junit.BeforeClass;
import org.junit.Test;


/**
 * The definition and job accessors against the CM stand-in, started in-process.
 */
public class CMAccessorsTest extends StandInAccessorTestBase {

	private static XMLAPIClient _root;

	@BeforeClass
	public static void rootClient() {
		_root = client("root", null);
	}

	/**
	 * Takes key, value, key, value; an odd length throws ArrayIndexOutOfBoundsException at the
	 * last key, and a repeated key keeps its later value.
	 */
	private static Map map(Object[] pairs) {
		Map map = new HashMap();
		for (int i = 0; i < pairs.length; i += 2) {
			map.put(pairs[i], pairs[i + 1]);
		}
		return map;
	}

	/**
	 * fail throws an AssertionError, which is not a RuntimeException and so ends the test; only a
	 * RuntimeException reaches the code comparison, which reads the error code from its cause.
	 */
	private static void assertRefused(int code, Runnable action) {
		try {
			action.run();
			fail("no error " + code);
		} catch (RuntimeException e) {
			assertEquals(code, ((XMLAPIServerAnswerException) e.getCause()).getErrorCode());
		}
	}

	/** An accessor call that rethrows its checked exception, for {@link #assertRefused}. */
	private abstract static class Call implements Runnable {
		/**
		 * Wraps because Runnable.run cannot throw checked exceptions; the original stays reachable
		 * as the cause.
		 */
		public void run() {
			try {
				call();
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}

		abstract void call() throws Exception;
	}

	/** An attribute's life, its type's rules and edit field, and the groups of a class. */
	@Test
	public void attributeDefinitions() throws Exception {
		final CMAttributeAccessor attributes = new CMAttributeAccessor(CONFIG, _root);
		// create returns the new object's properties, so its name is read from them; the title
		// given as title.en is what displayTitle answers.
		assertEquals("isbn", attributes.create(map(new Object[] {"name", "isbn", "type", "string",
			"title.en", "ISBN", "isSearchableInCM", Boolean.TRUE})).get("name"));
		Map isbn = attributes.mget("isbn", Arrays.asList(new String[] {"displayTitle", "isSearchableInCM", "getKeys"}));
		assertEquals("ISBN", isbn.get("displayTitle"));
		assertEquals(Boolean.TRUE, isbn.get("isSearchableInCM"));
		assertTrue(((List) isbn.get("getKeys")).contains("editField"));
		attributes.set("isbn", map(new Object[] {"isSearchableInCM", Boolean.FALSE}));
		assertEquals(Boolean.FALSE, attributes.get("isbn", "isSearchableInCM"));
		// Setting a values list on this string attribute is expected to be refused with 30002.
		assertRefused(30002, new Call() {
			void call() throws Exception {
				attributes.set("isbn", map(new Object[] {"values", Collections.singletonList("a")}));
			}
		});
		attributes.editFieldSet("isbn", "length", "13");
		assertEquals("13", ((Map) attributes.get("isbn", "editFieldSpec")).get("length"));
		// The edit field's length can be set, but changing its type is refused with 100010.
		assertRefused(100010, new Call() {
			void call() throws Exception {
				attributes.editFieldSet("isbn", "type", "popup");
			}
		});

		CMObjClassAccessor classes = new CMObjClassAccessor(CONFIG, _root);
		classes.create(map(new Object[] {"name", "book", "objType", "document",
			"attributes", Collections.singletonList("isbn")}));
		CMAttributeGroupAccessor groups = new CMAttributeGroupAccessor(CONFIG, _root);
		// A class created with isbn holds it in its base group until addAttributes moves it into
		// meta, after which neither the base group nor goodAttributeGroupAttributes lists it.
		assertTrue(((List) groups.get("book.baseGroup", "attributes")).contains("isbn"));
		// The group is addressed by the identifier that create returns, which is kept for
		// addAttributes.
		String meta = (String) groups.create(map(new Object[] {"name", "meta", "objClass", "book"})).get("identifier");
		groups.addAttributes(meta, Collections.singletonList("isbn"));
		assertFalse(((List) groups.get("book.baseGroup", "attributes")).contains("isbn"));
		assertFalse(((List) classes.get("book", "goodAttributeGroupAttributes")).contains("isbn"));
		// While the class still uses isbn the attribute cannot be deleted; deleting the class
		// first lets it go.
		assertRefused(100010, new Call() {
			void call() throws Exception {
				attributes.delete("isbn");
			}
		});
		classes.delete("book");
		attributes.delete("isbn");
		assertRefused(60001, new Call() {
			void call() throws Exception {
				attributes.get("isbn", "displayTitle");
			}
		});
	}

	/** A job with a schedule; runs wait in the queue, leave log entries and output. */
	@Test
	public void jobRuns() throws Exception {
		final CMJobAccessor jobs = new CMJobAccessor(CONFIG, _root);
		JobSchedule schedule = new JobSchedule();
		// The first array is read back as the minutes; fields left null come back null, as getDays
		// shows.
		schedule.addEntry(new JobScheduleEntry(new int[] {15}, new int[] {4}, null, null, null, null));
		jobs.create(map(new Object[] {"name", "nightly", "title", "Nightly", "isActive", Boolean.TRUE,
			"execPerm", "permissionGlobalRoot", "schedule", schedule, "script", "publish all"}));
		JobScheduleEntry entry = ((JobSchedule) jobs.get("nightly", "schedule")).getEntry(0);
		assertEquals(15, entry.getMinutes()[0]);
		assertEquals(null, entry.getDays());
		assertFalse(((XMLAPICalendar) jobs.get("nightly", "nextExecStart")).isEmpty());

		jobs.execute("nightly");
		jobs.execute("exportFeed");
		// Executed jobs queue in call order with positions counting from 0; a cancelled job drops
		// to -1, and a second cancel is refused with 50001.
		assertEquals(new Integer(0), jobs.get("nightly", "queuePos"));
		assertEquals(new Integer(1), jobs.get("exportFeed", "queuePos"));
		JobLogEntry running = (JobLogEntry) jobs.get("nightly", "lastLogEntry");
		assertFalse(running.getExecStart().isEmpty());
		assertTrue(running.getExecEnd().isEmpty());
		jobs.cancel("exportFeed");
		assertEquals(new Integer(-1), jobs.get("exportFeed", "queuePos"));
		assertRefused(50001, new Call() {
			void call() throws Exception {
				jobs.cancel("exportFeed");
			}
		});

		// Waits for the run to end before reading the log, which then holds one entry with result
		// success and the script in its output.
		Thread.sleep(1200);
		Iterator log = ((JobLog) jobs.get("nightly", "logEntries")).iterator();
		String id = ((JobLogEntry) log.next()).getId();
		assertFalse(log.hasNext());
		assertEquals("success", jobs.fetchLogEntry("nightly", new Integer(id)).getExecResult());
		assertTrue(jobs.fetchJobOutput("nightly", id).contains("publish all"));
	}

	/** The path-based index and files, a put into an existing object, and the refusals the controller maps. */
	@Test
	public void contentService() throws Exception {
		final CMContentServiceAccessor service = new CMContentServiceAccessor(CONFIG, _root);
		// The index is a text with one path per line, so the trailing newline matches the exact
		// path; /news/draft is edited but not released, and fetching its released content fails
		// with 60009.
		assertTrue(IOUtils.toString(service.fetchEditedIndex()).contains("/news/draft\n"));
		assertFalse(IOUtils.toString(service.fetchReleasedIndex()).contains("/news/draft\n"));
		assertRefused(60009, new Call() {
			void call() throws Exception {
				service.fetchReleased("/news/draft");
			}
		});
		service.putEdited("/news/launch.html", stream("<p>New text</p>"), "text/html");
		// putEdited takes the path with a file extension, fetchEdited the bare object path.
		assertEquals("<p>New text</p>", IOUtils.toString(service.fetchEdited("/news/launch")));
		// A png into the HTML object and a path with no object are refused with different codes,
		// 160000 and 160002.
		assertRefused(160000, new Call() {
			void call() throws Exception {
				service.putEdited("/news/launch.png", stream("x"), "image/png");
			}
		});
		assertRefused(160002, new Call() {
			void call() throws Exception {
				service.putEdited("/news/missing.html", stream("x"), "text/html");
			}
		});
		service.deactivate("/news/launch");
		// Deactivating by path clears isActive on the object there, read back through its id 2003.
		assertEquals(Boolean.FALSE, new CMObjectAccessor(CONFIG, _root).get("2003", "isActive"));
		assertRefused(60009, new Call() {
			void call() throws Exception {
				service.deactivate("/news/missing");
			}
		});
	}

	private static InputStream stream(String text) throws IOException {
		return new ByteArrayInputStream(text.getBytes("UTF-8"));
	}

	/** Classic commands answer text for their arguments, a wizard its next page; an unknown command is refused. */
	@Test
	public void customCommands() throws Exception {
		// Classic commands answer a Reader; echo writes each argument on its own line.
		Reader echo = new CMClassicCustomCommand("echo", null, null, false).execute(CONFIG, _root,
			Arrays.asList(new String[] {"a", "b"}));
		assertEquals("a\nb\n", IOUtils.toString(echo));
		assertEquals("2003: document /news/launch\n", IOUtils.toString(
			new CMClassicCustomCommand("describeObjects", null, null, false).execute(CONFIG, _root, "2003")));
		// The map carries the current page and button plus form fields; the answer is the next
		// page as XML text holding the field value and the object id.
		String page = new CMWizardCustomCommand("echo::invoke", null).executeSynchronously(CONFIG, _root,
			map(new Object[] {"wizard.page", "ask", "wizard.button", "ok", "text", "hi"}),
			Collections.singletonList("2003"));
		assertTrue(page, page.contains("<npsPage name=\"done\"") && page.contains("<p>hi</p>")
			&& page.contains("2003"));
		assertRefused(60001, new Call() {
			void call() throws Exception {
				new CMClassicCustomCommand("missing", null, null, false).execute(CONFIG, _root);
			}
		});
	}

	/** Group tasks, a reminder's life, and a link check that starts and stops. */
	@Test
	public void tasksRemindersLinks() throws Exception {
		CMTaskAccessor tasks = new CMTaskAccessor(CONFIG, _root);
		// With false the overview is empty here; with true it lists the group tasks, each a map
		// with path and type.
		assertTrue(tasks.fetchOverview(false).isEmpty());
		Map task = (Map) tasks.fetchOverview(true).get(0);
		assertEquals("/intern/report", task.get("path"));
		assertEquals("sign", task.get("type"));

		final CMReminderAccessor reminders = new CMReminderAccessor(CONFIG, _root);
		reminders.defineReminders(Collections.singletonList("2005"), new Date(), Collections.EMPTY_LIST,
			Collections.singletonList("editors"), "Check the links");
		// The reminder shows for editor but not for jdoe, and after deleteReminders not even for a
		// null login.
		Map reminder = (Map) reminders.list("editor", null, null, null, "2005", false, false).get(0);
		assertEquals("/about", reminder.get("path"));
		assertFalse(((XMLAPICalendar) reminder.get("from")).isEmpty());
		assertEquals(Collections.singletonList("editors"), reminder.get("groups"));
		assertTrue(reminders.list("jdoe", null, null, null, "2005", false, false).isEmpty());
		reminders.deleteReminders(Collections.singletonList("2005"));
		assertTrue(reminders.list(null, null, null, null, "2005", false, false).isEmpty());
		// An unknown object id is refused with 60009, the same code as the missing paths of the
		// content service.
		assertRefused(60009, new Call() {
			void call() throws Exception {
				reminders.defineReminders(Collections.singletonList("9999"), new Date(),
					Collections.singletonList("editor"), null, null);
			}
		});

		CMLinkCheckerAccessor links = new CMLinkCheckerAccessor(CONFIG, _root);
		assertEquals(2, links.fetchUnreachableUrls().size());
		// Before any start getStartedAt is empty; after start it is set and two external URLs are
		// counted.
		assertEquals("", links.getStatus().getStartedAt());
		links.start();
		LinkCheckerStatus status = links.getStatus();
		assertTrue(status.isRunning());
		assertEquals(2, status.getCountOfExternalUrls());
		assertFalse("".equals(status.getStartedAt()));
		links.stop();
		assertFalse(links.getStatus().isRunning());
	}
}
