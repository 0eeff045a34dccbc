/*
 * Drives the channel, job, workflow, custom command and thumbnail pages over HTTP as a logged-in
 * administrator, checking the HTML and headers returned. submit rebuilds the shown form as a
 * browser would, sending its current field values and letting the given pairs replace fields of
 * the same name, so a test passes only what it changes plus the button. send records the last
 * response, URL and body and follows redirects itself by reducing the Location to a path. has and
 * find then inspect that last page. Each test gets a fresh client and login from setUp.
 */
package com.belbelio.cm.htmlgui;

import com.belbelio.cm.htmlgui.browse.BrowseUser;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import junit.framework.TestCase;

import org.apache.commons.httpclient.Header;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpMethodBase;
import org.apache.commons.httpclient.cookie.CookiePolicy;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.io.IOUtils;

/**
 * The administration of channels, jobs and workflows, the classic custom command page and the
 * object thumbnails, as an administrator works them: the pages (compiled JSPs over the page
 * servlets) in Jetty against the CM stand-in, reached through the links, buttons and dialogs
 * (microtrans) the pages build.
 */
public class AdminChannelsJobsWorkflowsTest extends TestCase {

	private String _base;

	private HttpClient _client;

	/** The page shown last (without query), its HTML and its response. */
	private String _page;

	private String _body;

	/**
	 * The method of the last response, kept after its connection is released so a test can read
	 * its headers.
	 */
	private HttpMethodBase _response;

	/**
	 * Runs before every test, so each test method has its own client, cookies and login.
	 */
	protected void setUp() throws Exception {
		_base = WebAppServer.start();
		_client = new HttpClient();
		_client.getParams().setCookiePolicy(CookiePolicy.BROWSER_COMPATIBILITY);
		// The start page is fetched before the credentials are posted, so the login post carries
		// any cookies that page set.
		open("Start");
		PostMethod login = new PostMethod(_base + "/j_acegi_security_check");
		login.addParameter("j_username", "root");
		login.addParameter("j_password", "root");
		send(login);
	}

	/** Shows a page (a path below /NPS/, or of the host), following redirects. */
	private String open(String path) throws Exception {
		// Example: "/NPS/themes/x.jpg", as send passes a redirect path, gets a trailing /htmlgui
		// stripped from the base first; "CMJobListPage.jsp" becomes base + /NPS/CMJobListPage.jsp.
		return send(new GetMethod(path.startsWith("/") ? _base.replaceFirst("/htmlgui$", "") + path
				: _base + "/NPS/" + path));
	}

	/**
	 * Sends the form of the page shown as a browser does: its fields with their values, the given
	 * name, value pairs in place of the fields of these names (the last pair names the button).
	 */
	private String submit(String... fields) throws Exception {
		// Posts to the page without its query; the names given in fields are collected first so
		// the form's own fields of those names can be left out.
		PostMethod post = new PostMethod(_page);
		List changed = new ArrayList();
		for (int i = 0; i < fields.length; i += 2) {
			changed.add(fields[i]);
		}
		// Looks only at the HTML after the form named actionForm, since the greedy prefix removes
		// everything up to its opening tag. Each input, select or textarea is matched, and for
		// select and textarea the content up to the closing tag of the same kind is taken.
		Matcher field = Pattern.compile("(?s)<(input|select|textarea)([^>]*)>(?:(.*?)</\\1>)?")
				.matcher(_body.replaceFirst("(?s).*<form[^>]*name=.actionForm.", ""));
		while (field.find()) {
			String name = attribute(field.group(2), "name");
			String tag = field.group(0).toLowerCase();
			// Skipped are unnamed fields, fields whose name a given pair replaces, every submit or
			// image button (so only the button given in the pairs is sent) and unchecked
			// checkboxes or radio buttons, as a browser leaves those out.
			if (name == null || changed.contains(name) || tag.matches("(?s)<input[^>]*type=.(submit|image).*")
					|| (tag.matches("(?s)<input[^>]*type=.(checkbox|radio).*") && tag.indexOf("checked") < 0)) {
				continue;
			}
			if (field.group(1).equals("select")) {
				// the selected options, else (a single selection) the first one
				Matcher option = Pattern.compile("<option([^>]*)>").matcher(field.group(3));
				// Example: a single select with options a and b and none marked selected sends a;
				// with b marked selected it sends only b; a multiple select with none selected
				// sends nothing.
				for (int i = 0; option.find(); i++) {
					if (option.group(1).indexOf("selected") >= 0 || (i == 0 && field.group(3)
							.indexOf("selected") < 0 && field.group(2).indexOf("multiple") < 0)) {
						post.addParameter(name, attribute(option.group(1), "value"));
					}
				}
			} else {
				// A textarea sends its unquoted content, any other input its value attribute.
				post.addParameter(name, field.group(1).equals("textarea") ? unquote(field.group(3))
						: attribute(field.group(2), "value"));
			}
		}
		// The given pairs go last; a repeated name, as with several schedule minutes, sends each
		// value.
		for (int i = 0; i < fields.length; i += 2) {
			post.addParameter(fields[i], fields[i + 1]);
		}
		return send(post);
	}

	private static String attribute(String tag, String name) {
		// Finds name= followed by a single- or double-quoted value, lazily up to the same quote;
		// value="a &amp; b" gives a & b, and a missing attribute gives null.
		Matcher m = Pattern.compile("\\b" + name + "=(['\"])(.*?)\\1").matcher(tag);
		return m.find() ? unquote(m.group(2)) : null;
	}

	private static String unquote(String html) {
		// &amp; is replaced last, so "&amp;lt;" becomes "&lt;" and not "<".
		return html.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&amp;", "&");
	}

	private String send(HttpMethodBase method) throws Exception {
		method.setFollowRedirects(false);
		_client.executeMethod(method);
		_response = method;
		_page = method.getURI().toString().replaceFirst("\\?.*", "");
		_body = IOUtils.toString(method.getResponseBodyAsStream(), "UTF-8");
		Header location = method.getResponseHeader("Location");
		method.releaseConnection();
		return location == null ? _body : open(location.getValue().replaceFirst("^https?://[^/]*", "")
				.replaceFirst("#.*", ""));
	}

	/** The first group of the first match in the page shown, unquoted. */
	private String find(String regex) {
		// Fails with the pattern and the whole page when nothing matches; only &amp; is unquoted
		// in the group found.
		Matcher m = Pattern.compile(regex).matcher(_body);
		assertTrue(regex + " in " + _body, m.find());
		return m.group(1).replaceAll("&amp;", "&");
	}

	/** Asserts that the page shown has the texts. */
	private void has(String... texts) {
		for (int i = 0; i < texts.length; i++) {
			assertTrue(texts[i] + " in " + _body, _body.indexOf(texts[i]) >= 0);
		}
	}

	private void search(String page, String params) throws Exception {
		open(page + "?pageAction=submitAction&.searchFormView.search=Search" + params);
	}

	public void testChannelListSearchesByInfixAndPrefix() throws Exception {
		// The infix search for news must find news and news.products, the prefix search for pr
		// only press.
		search("CMChannelListPage.jsp", "&.searchFormView.searchText.searchText=news"
				+ "&.searchFormView.how_to_match.how_to_match=infix");
		has("2 Channels", "objectId=news'", "objectId=news.products'");
		search("CMChannelListPage.jsp", "&.searchFormView.searchText.searchText=pr"
				+ "&.searchFormView.how_to_match.how_to_match=prefix");
		has("1 channel,", "objectId=press'");
		open(find("href='([^']*objectId=press)'"));
		has("<td>press</td>", "<td>Press releases</td>", "name='edit'");
	}

	public void testChannelCreateEditLanguageTitlesAndDelete() throws Exception {
		open("CMChannelListPage.jsp?pageAction=submitAction&.searchFormView.new=New");
		// news exists already, so the error page must keep the title entered; since submit resends
		// the shown fields, the retry needs only the new name.
		submit(".name.name", "news", ".title_en.title.en", "Sports", "ok", "OK");
		has("channel news exists already", "value='Sports'");
		submit(".name.name", "sports", "ok", "OK");
		has("<td>Sports</td>");
		submit("edit", "Edit");
		// The language dialog must show the English title HTML-escaped, as its value attribute
		// holds it.
		submit(".title_en.title.en", "Sport & games", "buttonOtherLangTitles", "x");
		has("German", "value='Sport &amp; games'");
		submit(".title_de.title.de", "Sport", "ok", "OK");
		submit("ok", "OK");
		has("<td>Sport &amp; games</td>");
		submit("edit", "Edit");
		// Reopened, the dialog shows the German title stored by the earlier OK; the two Cancels
		// then leave it and the edit form unsaved.
		submit("buttonOtherLangTitles", "x");
		has("value='Sport'");
		submit("abort", "Cancel");
		submit("abort", "Cancel");
		submit("delete", "Delete");
		has("really want to delete this channel");
		submit("ok", "OK");
		search("CMChannelListPage.jsp", "&.searchFormView.searchText.searchText=sports"
				+ "&.searchFormView.how_to_match.how_to_match=infix");
		has("Nothing was found.");
	}

	public void testJobListSearchesByStateAndCategory() throws Exception {
		String user = "&.searchFormView.whereCategory.whereCategory=user";
		// whereCategory picks user or system jobs, searchIn all jobs or only executable ones.
		search("CMJobListPage.jsp", user + "&.searchFormView.searchIn.searchIn=in_jobs");
		has("objectId=cleanup'", "objectId=exportFeed'", "not queued", "deleteAction");
		search("CMJobListPage.jsp", user + "&.searchFormView.searchIn.searchIn=in_executable_jobs");
		has("1 job,", "objectId=cleanup'");
		search("CMJobListPage.jsp", "&.searchFormView.whereCategory.whereCategory=system"
				+ "&.searchFormView.searchIn.searchIn=in_jobs");
		has("objectId=reindex'");
		// system jobs cannot be deleted
		assertTrue(_body.indexOf("deleteAction") < 0);
		open(find("href='([^']*objectId=reindex)'"));
		has("<td>Sun</td>", "name='buttonExecJob'");
		assertTrue(_body.indexOf("name='delete'") < 0);
	}

	public void testJobCreateWithScheduleEntriesAndDelete() throws Exception {
		open("CMJobListPage.jsp?pageAction=submitAction&.searchFormView.new=New");
		// The schedule button opens the entry dialog, where several pairs of one name select
		// several minutes or weekdays.
		submit(".name.name", "cleanup", ".title.title", "Nightly", ".script.script", "run",
				".schedule.buttonCreateSchedule", "x");
		submit(".scheduleEntry.minutes", "0", ".scheduleEntry.minutes", "30", ".scheduleEntry.hours",
				"4", ".scheduleEntry.weekdays", "1", ".scheduleEntry.weekdays", "2",
				".scheduleEntry.weekdays", "3", "ok", "OK");
		has("<td>0, 30</td><td>4</td><td>Mon - Wed</td>");
		// an entry added and cancelled is dropped again
		submit(".schedule.buttonAddScheduleEntry", "x");
		submit("abort", "Cancel");
		assertTrue(_body.indexOf("buttonEditScheduleEntry_1") < 0);
		submit(".schedule.buttonAddScheduleEntry", "x");
		submit(".scheduleEntry.hours", "12", "ok", "OK");
		// Entries are addressed by the index in the button name: _1 edits the entry added second,
		// and _0 then deletes the first, leaving only the edited one.
		submit(".schedule.buttonEditScheduleEntry_1", "x");
		submit(".scheduleEntry.minutes", "15", ".scheduleEntry.hours", "12", ".scheduleEntry.hours",
				"13", "ok", "OK");
		submit(".schedule.buttonDeleteScheduleEntry_0", "x");
		has("<td>15</td><td>12, 13</td><td>all</td>");
		assertTrue(_body.indexOf("Mon - Wed") < 0);
		// cleanup exists already, so the save is refused with schedule and title kept, and only
		// the name is changed for the retry.
		submit("ok", "OK");
		has("job cleanup exists already", "value='Nightly'");
		submit(".name.name", "nightly", "ok", "OK");
		has("<td>nightly</td>", "<td>15</td><td>12, 13</td>", "<pre>run</pre>");
		// a job with a schedule is saved again: the schedule read back equals the one kept
		submit("edit", "Edit");
		submit(".title.title", "Nightly run", "ok", "OK");
		assertTrue(_body.indexOf("changed by someone else") < 0);
		has("<td>Nightly run</td>");
		submit("delete", "Delete");
		has("really want to delete this job");
		submit("ok", "OK");
		search("CMJobListPage.jsp", "&.searchFormView.whereCategory.whereCategory=user"
				+ "&.searchFormView.searchIn.searchIn=in_jobs&.searchFormView.searchText.searchText=Nightly");
		has("Nothing was found.");
	}

	public void testJobExecuteCancelLogAndOutput() throws Exception {
		// The execute button is sent in the query, which gives the confirmation dialog.
		open("CMJobViewPage.jsp?pageAction=submitAction&objectId=cleanup&buttonExecJob=x");
		has("Do you want to execute this job now?");
		submit("ok", "OK");
		has("<td>running</td>");
		// the output of the run, reloaded once the run has ended, by the button and by the refresh
		submit("viewLastOutput", "x");
		has("<td>not finished yet</td>");
		// The page's refresh URL is saved to be loaded later; the pause gives the run time to end
		// before the reload.
		String refresh = find("URL=([^\"]*)\"");
		Thread.sleep(1500);
		submit("buttonReload", "x");
		has("<td>success</td>", "this is the script:\ncleanup --drafts");
		open(refresh);
		has("<td>success</td>");
		submit("ok", "OK");
		submit("viewLog", "x");
		// The name of the first output button in the log, index included, is read from the page
		// and pressed.
		submit(find("name='(\\.buttonViewOutput_\\d+)'"), "x");
		has("<td>success</td>", "cleanup --drafts");
		assertTrue(_body.indexOf("Refresh") < 0);
		submit("ok", "OK");
		assertTrue(_page.endsWith("CMJobLogPage.jsp"));
		// a second run waits in the queue and can be cancelled
		open("CMJobViewPage.jsp?pageAction=submitAction&objectId=cleanup&buttonExecJob=x");
		submit("ok", "OK");
		open("CMJobViewPage.jsp?pageAction=submitAction&objectId=exportFeed&buttonExecJob=x");
		submit("ok", "OK");
		has("<td>1</td>");
		submit("buttonCancelJob", "x");
		has("Do you want to take this job out of the queue?");
		submit("ok", "OK");
		has("<td>not queued</td>", "name='buttonExecJob'");
	}

	public void testWorkflowCreateWithStepsPickersAndLanguageTitles() throws Exception {
		open("CMWorkflowListPage.jsp?pageAction=submitAction&.searchFormView.new=New");
		// Each more-steps button adds a step; the group of step 0 is set to nobody, which the OK
		// below refuses.
		submit(".name.name", "publish", ".title_en.title.en", "Publish", ".editGroups.buttonMoreSteps", "x");
		submit(".editGroups.editGroupsINDEX0.editGroupsINDEX0", "nobody", ".signatureDefs.buttonMoreSteps",
				"x");
		// Each browse button opens a picker, and following a pick link brings the chosen name back
		// into the form.
		submit(".signatureDefs.signatureDefsSignAttrINDEX0.button_browse", "x");
		searchInPicker("");
		open(find("href='([^']*selectedObjectId=signatureApproval[^']*)'"));
		submit(".signatureDefs.signatureDefsINDEX0.button_browse", "x");
		searchInPicker("adm");
		open(find("href='([^']*selectedObjectId=admins[^']*)'"));
		has("value='signatureApproval'", "value='admins'");
		// a step without a group is refused, the input stays
		submit("ok", "OK");
		has("nobody", "value='Publish'");
		submit(".editGroups.editGroupsINDEX0.editGroupsINDEX0", "editors", ".editGroups.selectedStepMore",
				"0", ".editGroups.buttonMoreSteps", "x");
		submit(".editGroups.editGroupsINDEX0.editGroupsINDEX0", "admins", "ok", "OK");
		has("<li>Administrators</li>\n<li>Editors</li>", "<li>Approval, signed by Administrators</li>");
		// a refused change stores nothing, so the corrected one is taken
		submit("edit", "Edit");
		// Removing the signature step and blanking the group gives an error, and the stored
		// workflow must show neither change until the corrected save.
		submit(".signatureDefs.selectedStepFewer", "0", ".signatureDefs.buttonFewerSteps", "x");
		submit(".editGroups.editGroupsINDEX0.editGroupsINDEX0", "", "ok", "OK");
		has("group null not found");
		submit(".editGroups.editGroupsINDEX0.editGroupsINDEX0", "admins", "ok", "OK");
		has("<li>Administrators</li>\n<li>Editors</li>");
		assertTrue(_body.indexOf("Approval, signed by") < 0);
		submit("edit", "Edit");
		submit(".editGroups.selectedStepFewer", "0", ".editGroups.buttonFewerSteps", "x");
		submit("buttonOtherLangTitles", "x");
		// A title with angle brackets must come back HTML-escaped on the view, in the list and in
		// the picker.
		submit(".languagesView.title_en.title.en", "Publish <now>", "ok", "OK");
		submit("ok", "OK");
		has("<h2>Workflow Publish &lt;now&gt;</h2>", "<td>Publish &lt;now&gt;</td>", "<ol>\n<li>Editors</li>\n</ol>");
		// the workflow in the list and in the picker of an object class
		search("CMWorkflowListPage.jsp", "&.searchFormView.searchText.searchText=pub");
		has("<td>Publish &lt;now&gt;</td>");
		open("CMObjClassViewPage.jsp?pageAction=submitAction&objectId=generic&edit=Edit");
		// Setting the workflow preset on an object class and opening its picker lists the new
		// workflow among the others.
		submit(".attribute_workflowName_.attributePresetOption.attribute_workflowName_attributePresetOption",
				"obj_class_option_attribute_preset", ".attribute_workflowName_.attributePreset.button_browse", "x");
		searchInPicker("");
		has("selectedObjectId=review", "Publish &lt;now&gt;");
		open(find("href='([^']*selectedObjectId=publish[^']*)'"));
		has("value='publish'");
		submit("abort", "Cancel");
		open("CMWorkflowViewPage.jsp?pageAction=submitAction&objectId=publish&delete=Delete");
		has("really want to delete this workflow");
		submit("ok", "OK");
		search("CMWorkflowListPage.jsp", "&.searchFormView.searchText.searchText=pub");
		has("Nothing was found.");
	}

	public void testCustomCommandShowsItsOutputOnce() throws Exception {
		// A second client, as root, selects /news and takes the iframe URL from the page the menu
		// entry returns; that URL is then fetched twice.
		BrowseUser root = new BrowseUser("root", "root");
		root.select("/news");
		String frame = BrowseUser.find(root.menu("Describe objects"), "<iframe src=\"([^\"]*)\"");
		assertEquals("<pre>2002: publication /news\n</pre>", root.get(frame).trim());
		// the command object is used up: the page cannot run it again
		assertTrue(BrowseUser.text(root.get(frame)).indexOf("has already run") > 0);
	}

	public void testThumbnailOrTheDefaultImage() throws Exception {
		// The body is read as UTF-8, so the image's first byte, 0x89, is no valid UTF-8 start and
		// arrives as the replacement character before PNG.
		open("CMObjectThumbnailPageServlet?objectId=3007");
		assertEquals("image/jpeg", _response.getResponseHeader("Content-Type").getValue());
		assertTrue(_body.startsWith("\ufffdPNG"));
		// no thumbnail (a page) or none to be had: the default image
		open("CMObjectThumbnailPageServlet?objectId=3001");
		// _page ends on the default image because send followed the redirect to it.
		assertTrue(_page, _page.endsWith("/NPS/themes/default/defaultThumbnail.jpg"));
		open("CMObjectThumbnailPageServlet?objectId=9999");
		assertTrue(_page, _page.endsWith("/NPS/themes/default/defaultThumbnail.jpg"));
	}

	/**
	 * Runs a search with the given text on the picker page shown.
	 */
	private void searchInPicker(String text) throws Exception {
		submit(".searchFormView.searchText.searchText", text, ".searchFormView.search", "Search");
	}
}
