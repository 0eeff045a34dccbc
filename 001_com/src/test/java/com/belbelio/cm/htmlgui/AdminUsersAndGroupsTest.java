/*
 * Drives the user, group and user attribute pages of the running web application over HTTP, as a
 * browser would, and checks the HTML they return. Each test starts with a fresh client logged in
 * as root, and all helpers share one client plus the URL and body of the page last shown. open and
 * submit build requests, and send runs them, records _page and _body, and follows each Location
 * header again through open. submit and link read the current _body, so a page with the wanted
 * form or link must have been shown just before.
 */
package com.belbelio.cm.htmlgui;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.httpclient.Header;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpMethodBase;
import org.apache.commons.httpclient.cookie.CookiePolicy;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.io.IOUtils;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;


import static org.junit.Assert.assertTrue;

/**
 * The administration of users, groups and user attributes and the people pickers, as an
 * administrator and as a user without the user edit permission work them: the pages (compiled
 * JSPs over the page servlets) in Jetty against the CM stand-in, reached through the links,
 * buttons and dialogs (microtrans) the pages build.
 */
public class AdminUsersAndGroupsTest {

	/**
	 * Base URL ending in /htmlgui, set once for the class; open resolves relative paths against
	 * it.
	 */
	private static String _base;

	/**
	 * Replaced on each login, so cookies and the HTTP session never carry over from a previous
	 * test or user.
	 */
	private HttpClient _client;

	/** The page shown last (without query) and its HTML. */
	private String _page;

	/**
	 * Body of the last response; after redirects it belongs to the final page, because send
	 * recurses through open.
	 */
	private String _body;

	@BeforeClass
	public static void start() throws Exception {
		// WebAppServer.start returns the existing URL on later calls, so every test class shares
		// one server in the JVM.
		_base = WebAppServer.start();
	}

	@Before
	public void loginAsRoot() throws Exception {
		login("root");
	}

	/** Logs in by the login form (password = login), in a new browser. */
	private void login(String login) throws Exception {
		_client = new HttpClient();
		// Browser-compatible cookie handling keeps the session cookie across the requests of one
		// login.
		_client.getParams().setCookiePolicy(CookiePolicy.BROWSER_COMPATIBILITY);
		// Opening the start page before logging in redirects to the login form, so the session
		// exists before the credentials are posted.
		open("Start");
		PostMethod post = new PostMethod(_base + "/j_acegi_security_check");
		post.addParameter("j_username", login);
		post.addParameter("j_password", login);
		send(post);
	}

	/** Shows a page (a URL, or a path below /NPS/), following redirects. */
	private String open(String path) throws Exception {
		return send(new GetMethod(path.startsWith("http") ? path
				: path.startsWith("/") ? _base.replaceFirst("/htmlgui$", "") + path : _base + "/NPS/" + path));
	}

	/** Sends the form of the page shown (with its dialog fields) with the name, value pairs. */
	private String submit(String[] fields) throws Exception {
		// Posts back to the page last shown; its query was stripped in send, so all values travel
		// in the body.
		PostMethod post = new PostMethod(_page);
		post.addParameter("pageAction", "submitAction");
		// Copies the microtranId and microtranStep hidden fields of the current dialog, matching
		// either attribute order, so group 1 or group 2 holds the value. A field missing from the
		// page is simply left out.
		for (int i = 0; i < 2; i++) {
			String name = i == 0 ? "microtranId" : "microtranStep";
			Matcher m = Pattern.compile("value='([^']*)' name='" + name + "'|name='" + name + "' type='HIDDEN' value='([^']*)'").matcher(_body);
			if (m.find()) {
				post.addParameter(name, m.group(1) != null ? m.group(1) : m.group(2));
			}
		}
		// Fields come as name, value pairs, so the array length must be even or fields[i + 1] goes
		// out of bounds.
		for (int i = 0; i < fields.length; i += 2) {
			post.addParameter(fields[i], fields[i + 1]);
		}
		return send(post);
	}

	private String send(HttpMethodBase method) throws Exception {
		// Redirects are followed by hand, so each hop is fetched through open and _page ends as
		// the URL of the final page.
		method.setFollowRedirects(false);
		_client.executeMethod(method);
		// Dropping the query lets submit post to the bare page URL.
		_page = method.getURI().toString().replaceFirst("\\?.*", "");
		_body = IOUtils.toString(method.getResponseBodyAsStream(), "UTF-8");
		Header location = method.getResponseHeader("Location");
		// The connection is released before the redirect is requested, so the next request can use
		// it.
		method.releaseConnection();
		// The fragment of the Location value is removed, because only path and query are
		// requested.
		return location == null ? _body : open(location.getValue().replaceFirst("#.*", ""));
	}

	/** The link of the page shown that contains the text, unquoted. */
	private String link(String text) {
		// Takes the first href in single quotes that contains the text. The assertion fails with
		// the text as its message if no such link exists, and &amp; is turned back into & so the
		// link can be requested.
		Matcher m = Pattern.compile("href='([^']*" + Pattern.quote(text) + "[^']*)'").matcher(_body);
		assertTrue(text, m.find());
		return m.group(1).replaceAll("&amp;", "&");
	}

	/**
	 * Returns a new array and leaves the original unchanged, so one base array of dialog fields
	 * can be sent with different buttons.
	 */
	private static String[] join(String[] fields, String name, String value) {
		List all = new ArrayList(Arrays.asList(fields));
		all.add(name);
		all.add(value);
		return (String[]) all.toArray(new String[all.size()]);
	}

	private String search(String list, String text) throws Exception {
		// Runs a list search as a GET submit action on the list page. The text is put into the URL
		// as given.
		return open(list + ".jsp?pageAction=submitAction&.searchFormView.search=Search"
				+ "&.searchFormView.searchText.searchText=" + text);
	}

	private String searchInPicker(String text) throws Exception {
		// Posts the search inside the picker page, so submit carries the picker's dialog fields
		// along.
		return submit(new String[] {".searchFormView.searchText.searchText", text, ".searchFormView.search", "Search"});
	}

	/**
	 * Plain substring checks on the last body, with each text as its own failure message.
	 */
	private void assertShows(String[] texts) {
		for (int i = 0; i < texts.length; i++) {
			assertTrue(texts[i], _body.indexOf(texts[i]) >= 0);
		}
	}

	@Test
	public void testUserListViewAndPreferenceButtons() throws Exception {
		search("UMUserListPage", "doe");
		// Searching "doe" finds exactly jdoe, and the list links to the group and user attribute
		// lists.
		assertShows(new String[] {"1 user,", "objectId=jdoe", "pageAction=deleteAction",
			"href=\"/htmlgui/NPS/UMGroupListPage.jsp", "href=\"/htmlgui/NPS/UMUserAttributeListPage.jsp"});
		assertTrue(search("UMUserListPage", "nobody").indexOf("Nothing was found.") > 0);
		search("UMUserListPage", "doe");
		open(link("UMUserViewPage.jsp?objectId=jdoe"));
		assertShows(new String[] {"<th>Owner</th><td>editor</td>", "<th>Locked</th><td>yes</td>",
			"<th>department</th><td></td>", "name='edit'", "name='delete'", "name='changePassword'"});
		// a preference button enters the page of the page framework through FionaAdaptor
		GetMethod button = new GetMethod(_base + "/NPS/UMUserViewPage.jsp?pageAction=submitAction&objectId=jdoe&changePassword=x");
		// This redirect is not followed, so its Location, the adaptor entry of the preference
		// page, can be checked.
		button.setFollowRedirects(false);
		_client.executeMethod(button);
		String adaptor = button.getResponseHeader("Location").getValue();
		button.releaseConnection();
		assertTrue(adaptor, adaptor.matches(".*/NPS/p/FionaAdaptor_[0-9a-f]+\\?.*pageName=ChangePassword.*"));
		open(adaptor);
		// The framework page is requested again with these parameters, after which _page must be a
		// ChangePassword instance with its password field.
		open(_page + "?jsEnabled=yesSir&npsRootFrameName=com_belbelio_libs_htmlgui_root_frame");
		assertTrue(_page, _page.matches(".*/NPS/p/ChangePassword_[0-9a-f]+"));
		assertShows(new String[] {"name=\"userInput.password_new\""});
	}

	@Test
	public void testUserCreateEditDelete() throws Exception {
		open("UMUserListPage.jsp?pageAction=submitAction&.searchFormView.new=New");
		// The array alternates names and values: user[1] is the login, user[3] the real name,
		// user[7] the owner and user[17] the entry date.
		String[] user = {".login.login", "editor", ".realName.realName", "Nina New",
			".email.email", "nina@localhost", ".owner.owner", "", ".defaultGroup.defaultGroup", "editors",
			".phone.phone", "555", ".department.department", "it", ".skills.skills", "java",
			".entryDate.dateTime", "2024-03-04"};
		submit(join(user, "ok", "OK"));
		// The existing login "editor" is refused, and the form is shown again with the typed
		// values kept.
		assertShows(new String[] {"user editor exists already", "value='Nina New'"});
		user[1] = "nina";
		// the groups are picked in the group picker
		submit(join(user, ".groups.button_browse", "Add"));
		assertTrue(_page.endsWith("/UMGroupSelectPage.jsp"));
		searchInPicker("edit");
		open(link("selectedObjectId=editors"));
		// Back on the edit page, the picked group is listed and the date "2024-03-04" is shown as
		// "2024-03-04 00:00".
		assertShows(new String[] {"<option value=\"editors\">Editors", "value='2024-03-04 00:00' name='.entryDate.dateTime'"});
		// the owner in the user picker, whose tabs offer the groups too
		submit(join(user, ".owner.button_browse", "Choose..."));
		assertTrue(_page.endsWith("/UMUserSelectPage.jsp") && _body.indexOf("/NPS/UMGroupSelectPage.jsp?") > 0);
		searchInPicker("doe");
		open(link("selectedObjectId=jdoe"));
		assertShows(new String[] {"value='jdoe' name='.owner.owner'"});
		// The owner picked as jdoe is set in the array, so the later submits send it too.
		user[7] = "jdoe";
		// Sends Export in the full value list together with the right arrow's image coordinate,
		// and the view later lists Export as a global permission.
		submit(join(join(user, ".globalPermissions.fullValueList", "permissionGlobalExport"),
				".globalPermissions.right.x", "1"));
		submit(join(user, "ok", "OK"));
		assertTrue(_page.endsWith("/UMUserViewPage.jsp"));
		assertShows(new String[] {"<th>Name</th><td>Nina New</td>", "<th>Owner</th><td>jdoe</td>",
			"<th>Groups</th><td>editors</td>", "<th>Global permissions</th><td>Export</td>",
			"<th>department</th><td>it</td>", "<th>entryDate</th><td>2024-03-04 00:00</td>",
			"<th>skills</th><td>java</td>"});
		// the edit page shows each value again (typed), and stores the change
		open("UMUserViewPage.jsp?pageAction=submitAction&objectId=nina&edit=Edit");
		// The edit page preselects the stored enum values and shows the stored date.
		assertShows(new String[] {"value='2024-03-04 00:00'", "selected value=\"java\"", "selected value=\"it\""});
		user[3] = "Nina Neu";
		user[17] = "2024-03-05";
		submit(join(user, "ok", "OK"));
		assertShows(new String[] {"<th>Name</th><td>Nina Neu</td>", "<th>entryDate</th><td>2024-03-05 00:00</td>"});
		// a wrong date is refused and the stored one stays
		open("UMUserViewPage.jsp?pageAction=submitAction&objectId=nina&edit=Edit");
		// An invalid date must be refused, and the date stored earlier must still be shown.
		user[17] = "31.02.1985x";
		submit(join(user, "ok", "OK"));
		assertShows(new String[] {"not a valid date: 31.02.1985x", "value='2024-03-05 00:00'"});
		// deleted from the list
		search("UMUserListPage", "nina");
		// Deleting from the list first shows a confirmation dialog, and OK confirms it.
		open(link("pageAction=deleteAction"));
		assertShows(new String[] {"really want to delete this user"});
		submit(new String[] {"ok", "OK"});
		assertTrue(search("UMUserListPage", "nina").indexOf("Nothing was found.") > 0);
	}

	@Test
	public void testGroupCreateEditDelete() throws Exception {
		open("UMGroupListPage.jsp?pageAction=submitAction&.searchFormView.new=New");
		String[] group = {".name.name", "admins", ".realName.realName", "Testers", ".owner.owner", "root"};
		assertTrue(submit(join(group, "ok", "OK")).indexOf("group admins exists already") > 0);
		// "admins" exists already, so the name is changed before members are picked.
		group[1] = "testers";
		// the members are picked in the user picker, which then has no groups tab
		submit(join(group, ".users.button_browse", "Add"));
		// When members are picked, the user picker shows no link to the group picker.
		assertTrue(_page.endsWith("/UMUserSelectPage.jsp") && _body.indexOf("/NPS/UMGroupSelectPage.jsp?") < 0);
		searchInPicker("guest");
		open(link("selectedObjectId=guest"));
		submit(join(join(group, ".globalPermissions.fullValueList", "permissionGlobalExport"),
				".globalPermissions.right.x", "1"));
		submit(join(group, "ok", "OK"));
		assertShows(new String[] {"<th>Owner</th><td>root</td>", "<th>Members</th><td>guest</td>",
			"<th>Global permissions</th><td>Export</td>"});
		search("UMGroupListPage", "test");
		open(link("UMGroupViewPage.jsp?objectId=testers"));
		open("UMGroupViewPage.jsp?pageAction=submitAction&objectId=testers&edit=Edit");
		// Selects guest in the member list and removes it, so the view then shows an empty member
		// cell.
		submit(join(join(group, ".users.select.users", "guest"), ".users.button_remove", "Remove"));
		assertTrue(submit(join(group, "ok", "OK")).indexOf("<th>Members</th><td></td>") > 0);
		open("UMGroupViewPage.jsp?pageAction=submitAction&objectId=testers&delete=Delete");
		submit(new String[] {"ok", "OK"});
		assertTrue(search("UMGroupListPage", "test").indexOf("Nothing was found.") > 0);
	}

	@Test
	public void testNamesWithAnAmpersandStayWholeInTheLinks() throws Exception {
		open("UMGroupListPage.jsp?pageAction=submitAction&.searchFormView.new=New");
		// A group named R&D is created, and its links must carry the name encoded as R%26D.
		submit(new String[] {".name.name", "R&D", ".realName.realName", "Research", ".owner.owner", "", "ok", "OK"});
		assertTrue(_page.endsWith("/UMGroupViewPage.jsp"));
		search("UMGroupListPage", "R");
		open(link("UMGroupViewPage.jsp?objectId=R%26D"));
		assertShows(new String[] {"Research"});
		open("UMGroupViewPage.jsp?pageAction=submitAction&objectId=R%26D&delete=Delete");
		submit(new String[] {"ok", "OK"});
		// a preference button of a user whose login has one
		open("UMUserListPage.jsp?pageAction=submitAction&.searchFormView.new=New");
		submit(new String[] {".login.login", "x&y", "ok", "OK"});
		// The preference button must also work for a login containing &.
		open("UMUserViewPage.jsp?pageAction=submitAction&objectId=x%26y&changePassword=x");
		open(_page + "?jsEnabled=yesSir&npsRootFrameName=com_belbelio_libs_htmlgui_root_frame");
		assertTrue(_page, _page.matches(".*/NPS/p/ChangePassword_[0-9a-f]+"));
		open("UMUserViewPage.jsp?pageAction=submitAction&objectId=x%26y&delete=Delete");
		submit(new String[] {"ok", "OK"});
	}

	@Test
	public void testUserAttributes() throws Exception {
		// One attribute of each of the five types is created. The check after the loop sees only
		// the last one, multienum.
		String[] types = {"string", "text", "date", "enum", "multienum"};
		for (int i = 0; i < types.length; i++) {
			open("UMUserAttributeListPage.jsp?pageAction=submitAction&.searchFormView.new=New");
			submit(new String[] {".name.name", "a_" + types[i], ".type.type", types[i], "ok", "OK"});
			assertTrue(_page.endsWith("/UMUserAttributeViewPage.jsp"));
		}
		assertShows(new String[] {"<th>Type</th><td>Multiple selection</td>", "name='edit'"});
		open("UMUserAttributeListPage.jsp?pageAction=submitAction&.searchFormView.new=New");
		submit(new String[] {".name.name", "phone", ".type.type", "text", "ok", "OK"});
		assertShows(new String[] {"userAttribute phone exists already", "selected value=\"text\""});
		search("UMUserAttributeListPage", "a_");
		assertShows(new String[] {"5 user attributes,", "<td>multienum</td>"});
		// only the values of enum types can be edited; they are the choices on the user edit page
		assertTrue(open("UMUserAttributeViewPage.jsp?objectId=a_date").indexOf("name='edit'") < 0);
		open("UMUserAttributeViewPage.jsp?pageAction=submitAction&objectId=a_enum&edit=Edit");
		// Enum values are entered one per line and then shown comma-separated.
		submit(new String[] {".values.values", "low\r\nhigh", "ok", "OK"});
		assertShows(new String[] {"<th>Values</th><td>low, high</td>"});
		open("UMUserViewPage.jsp?pageAction=submitAction&objectId=guest&edit=Edit");
		// The user edit page offers the new enum value as a choice and a date field for a_date.
		assertShows(new String[] {"<th>a_enum</th>", "<option value=\"high\">high", "name='.a_date.dateTime'"});
		submit(new String[] {"abort", "Cancel"});
		search("UMUserAttributeListPage", "a_enum");
		open(link("pageAction=deleteAction"));
		submit(new String[] {"ok", "OK"});
		// Deleting a_enum leaves four of the five attributes.
		assertTrue(search("UMUserAttributeListPage", "a_").indexOf("4 user attributes,") > 0);
	}

	@Test
	public void testWithoutUserEditPermissionNoEditButtons() throws Exception {
		// Logs in again as editor, replacing root's client and session.
		login("editor");
		search("UMUserListPage", "");
		assertTrue(_body.indexOf("objectId=jdoe") > 0);
		// The list still links to users, but offers neither delete nor new.
		assertTrue(_body.indexOf("deleteAction") < 0 && _body.indexOf("name='.searchFormView.new'") < 0);
		open("UMUserViewPage.jsp?objectId=jdoe");
		assertTrue(_body.indexOf("name='edit'") < 0 && _body.indexOf("name='new'") < 0
				&& _body.indexOf("name='changePassword'") < 0);
		assertTrue(open("UMGroupViewPage.jsp?objectId=editors").indexOf("name='edit'") < 0);
		search("UMUserAttributeListPage", "");
		assertTrue(_body.indexOf("deleteAction") < 0 && _body.indexOf("name='.searchFormView.new'") < 0);
	}

	@Test
	public void testPeoplePickersOfJobAndWorkflow() throws Exception {
		// the login a job runs as is picked in the user picker
		open("CMJobViewPage.jsp?pageAction=submitAction&objectId=cleanup&edit=Edit");
		// Choosing opens the user picker for the job's run-as login, and the picked login returns
		// into the field.
		submit(new String[] {".execLogin.execLogin", "root", ".execLogin.button_browse", "Choose..."});
		assertTrue(_page.endsWith("/CMUserProxySelectPage.jsp"));
		searchInPicker("editor");
		open(link("selectedObjectId=editor"));
		assertShows(new String[] {"value='editor' name='.execLogin.execLogin'"});
		submit(new String[] {"abort", "Cancel"});
		// the group of a workflow step in the group picker, which offers no secondary group
		open("CMWorkflowViewPage.jsp?pageAction=submitAction&objectId=review&edit=Edit");
		// The first edit group row of the workflow opens the group picker.
		submit(new String[] {".editGroups.editGroupsINDEX0.button_browse", "Choose..."});
		assertTrue(_page.endsWith("/CMGroupProxySelectPage.jsp"));
		searchInPicker("");
		// An empty search lists the groups, but partners must not be among them.
		assertTrue(_body.indexOf("selectedObjectId=partners") < 0);
		open(link("selectedObjectId=admins"));
		assertShows(new String[] {"value='admins' name='.editGroups.editGroupsINDEX0.editGroupsINDEX0'"});
		submit(new String[] {"abort", "Cancel"});
	}
}
