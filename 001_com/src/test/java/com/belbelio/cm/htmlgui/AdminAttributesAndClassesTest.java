/*
 * Drives the attribute, object class and attribute group pages over HTTP as one logged-in user and
 * checks the returned HTML for expected texts. Every request goes through send, which records the
 * page URL and body and follows any redirect itself, so has, link and before always inspect the
 * last page reached. submit posts back to that page with only the dialog's microtran fields plus
 * the pairs passed in. That is why tests carry the main form fields in arrays and join a button
 * name onto them for each sub-dialog. The client and base URL are static and set up once, so all
 * tests of the class share one login session.
 */
package com.belbelio.cm.htmlgui;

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
 * The administration of attributes, object classes and attribute groups, as a user with the RTC
 * permission works it: the pages (compiled JSPs over the page servlets) in Jetty against the CM
 * stand-in, reached through the links, buttons and dialogs (microtrans) the pages build.
 */
public class AdminAttributesAndClassesTest extends TestCase {

	/**
	 * The workflow preset option field of the object class pages, built by preset as
	 * .attribute_workflowName_.attributePresetOption.attribute_workflowName_attributePresetOption.
	 */
	private static final String WORKFLOW = preset("workflowName", "attributePresetOption");

	/**
	 * Base URL of the web application, as returned by the server start; open and the login build
	 * every request URL from it.
	 */
	private static String _base;

	/**
	 * Static, so it and its cookies, the login session among them, outlive each test instance;
	 * JUnit builds a new instance for every test method.
	 */
	private static HttpClient _client;

	/** The page shown last (without query) and its HTML. */
	private String _page;

	/**
	 * Both are set by every send before any redirect is followed, so after a redirect they hold
	 * the page it led to.
	 */
	private String _body;

	/**
	 * Runs before each test but returns at once when a client exists, so the server start and
	 * login happen only for the first test of the class.
	 */
	protected void setUp() throws Exception {
		if (_client != null) {
			return;
		}
		_base = WebAppServer.start();
		_client = new HttpClient();
		// Browser-compatible cookie handling lets the client keep the session cookie and send it
		// back as a browser would.
		_client.getParams().setCookiePolicy(CookiePolicy.BROWSER_COMPATIBILITY);
		// The start page is fetched before the credentials are posted, so the login post goes out
		// with any cookies that page set.
		open("Start");
		PostMethod login = new PostMethod(_base + "/j_acegi_security_check");
		login.addParameter("j_username", "root");
		login.addParameter("j_password", "root");
		// send follows the redirect after login, leaving _page and _body on the page it leads to.
		send(login);
	}

	/** Shows a page (a URL, a path, or a path below /NPS/), following redirects. */
	private String open(String path) throws Exception {
		// Example: "/NPS/x.jsp" strips a trailing /htmlgui from the base before appending, while
		// "x.jsp" becomes base + /NPS/x.jsp; an absolute http URL, as a Location header may carry,
		// is used as is.
		return send(new GetMethod(path.startsWith("http") ? path
				: path.startsWith("/") ? _base.replaceFirst("/htmlgui$", "") + path
				: _base + "/NPS/" + path));
	}

	/**
	 * Sends the form of the page shown (its dialog fields) with the given field name, value
	 * pairs, as the page's submit buttons do.
	 */
	private String submit(String... fields) throws Exception {
		// Posts to the shown page without its query, so the page state travels only in the posted
		// fields.
		PostMethod post = new PostMethod(_page);
		post.addParameter("pageAction", "submitAction");
		// Two passes copy the hidden microtranId and microtranStep values from the shown HTML when
		// present, looking for single-quoted name and value attributes. No other field of the form
		// is sent, so callers must pass every field the page should keep.
		for (int i = 0; i < 2; i++) {
			String name = i == 0 ? "microtranId" : "microtranStep";
			Matcher m = Pattern.compile("<input[^>]*name='" + name + "'[^>]*>").matcher(_body);
			if (m.find()) {
				Matcher value = Pattern.compile("value='([^']*)'").matcher(m.group());
				value.find();
				post.addParameter(name, value.group(1));
			}
		}
		// fields is read as name, value pairs; an odd count ends in an array index error on the
		// last name. A repeated name adds one more value each time.
		for (int i = 0; i < fields.length; i += 2) {
			post.addParameter(fields[i], fields[i + 1]);
		}
		return send(post);
	}

	/**
	 * Redirects are not left to the client: the response's URL and body are read first, the
	 * connection released, and a Location is then followed through open, which ends in send again.
	 */
	private String send(HttpMethodBase method) throws Exception {
		method.setFollowRedirects(false);
		_client.executeMethod(method);
		// The query is dropped so submit posts to the bare page, which the tests check with
		// endsWith, for example CMAttributeViewPage.jsp.
		_page = method.getURI().toString().replaceFirst("\\?.*", "");
		// The body must be read before releaseConnection ends the response stream.
		_body = IOUtils.toString(method.getResponseBodyAsStream(), "UTF-8");
		Header location = method.getResponseHeader("Location");
		method.releaseConnection();
		return location == null ? _body : open(location.getValue());
	}

	/** The link of the page shown that contains the text, unquoted. */
	private String link(String text) {
		// Matches single-quoted href values only, and the first match wins. The text is matched
		// literally against the raw HTML, so a text with & must be given as &amp;; the returned
		// URL has &amp; turned back into &.
		Matcher m = Pattern.compile("href='([^']*" + Pattern.quote(text) + "[^']*)'")
				.matcher(_body);
		// The searched text is the assertion message, naming the missing link on failure.
		assertTrue(text, m.find());
		return m.group(1).replaceAll("&amp;", "&");
	}

	/** Asserts that the page shown has the texts. */
	private void has(String... texts) {
		for (int i = 0; i < texts.length; i++) {
			assertTrue(texts[i], _body.indexOf(texts[i]) >= 0);
		}
	}

	/** Tells whether the page shown has the first text, before the second. */
	private boolean before(String first, String second) {
		// i > 0 also rejects a first text at position 0; a missing second text gives -1 and so
		// false.
		int i = _body.indexOf(first);
		return i > 0 && i < _body.indexOf(second);
	}

	/** The name of a field of an attribute on the object class pages. */
	private static String preset(String attribute, String part) {
		// Example: preset("title", "attributeMandatory") gives
		// .attribute_title_.attributeMandatory.attribute_title_attributeMandatory.
		return ".attribute_" + attribute + "_." + part + ".attribute_" + attribute + "_" + part;
	}

	/**
	 * Returns a new array of fields followed by more, leaving fields unchanged, so one main array
	 * can be joined with a different button for each step.
	 */
	private static String[] join(String[] fields, String... more) {
		String[] result = new String[fields.length + more.length];
		System.arraycopy(fields, 0, result, 0, fields.length);
		System.arraycopy(more, 0, result, fields.length, more.length);
		return result;
	}

	private void searchAttributes(String name, String type) throws Exception {
		// The name and type go into the query unencoded, so they must be plain URL-safe text; the
		// tests send the type "null" where they pick none.
		open("CMAttributeListPage.jsp?pageAction=submitAction&.searchFormView.search=Search"
				+ "&.searchFormView.searchText.searchText=" + name
				+ "&.searchFormView.type.type=" + type);
	}

	/** Searches in a list or picker page shown, for all entries. */
	private void searchAll() throws Exception {
		// Submits an empty search text with the search button, on whatever list or picker page is
		// shown.
		submit(".searchFormView.searchText.searchText", "", ".searchFormView.search", "Search");
	}

	public void testAttributeListSearchesByNameAndType() throws Exception {
		searchAttributes("", "text");
		has("objectId=summary", "1 attribute,");
		searchAttributes("au", "null");
		has("objectId=author", "objectId=audience");
		// The text-type search above matched summary; the name search for au must not.
		assertTrue(_body.indexOf("objectId=summary") < 0);
		// the tabs lead to the other lists
		has("href=\"/htmlgui/NPS/CMObjClassListPage.jsp");
	}

	/**
	 * One field array is reused and only fields[1], the name value, changes: empty gives the
	 * missing-name error, author an existing name, and deadline creates the attribute and lands on
	 * its view page. The other inputs must come back filled each time.
	 */
	public void testAttributeCreateShowsErrorsAndKeepsInput() throws Exception {
		open("CMAttributeListPage.jsp?pageAction=submitAction&.searchFormView.new=New");
		String[] fields = {".name.name", "", ".type.type", "date", ".title_en.title.en", "Deadline",
			"ok", "OK"};
		submit(fields);
		has("name missing", "value='Deadline'", "selected value=\"date\"");
		fields[1] = "author";
		submit(fields);
		has("attribute author exists already");
		fields[1] = "deadline";
		submit(fields);
		assertTrue(_page.endsWith("CMAttributeViewPage.jsp"));
		has("<td>Deadline</td>");
	}

	public void testAttributeEditWithItsSubPages() throws Exception {
		open("CMAttributeViewPage.jsp?pageAction=submitAction&objectId=category&edit=Edit");
		String[] main = {".title_en.title.en", "Kind", ".isSearchableInCM.isSearchableInCM", "true",
			".helpText_en.helpText.en", "Pick one", ".values.values", "company\nproduct\nperson",
			".editFieldType.actionPopupView.editFieldType", "radio"};
		// Each sub-page button is submitted together with the main fields, so the main form's
		// input is kept while the sub-dialog opens; "x" is only a value for the button name.
		submit(join(main, "buttonCallbacks", "x"));
		submit(".callback.callback", "check(value)", ".displayValueCallback.displayValueCallback", "",
				"ok", "OK");
		submit(join(main, "buttonEditFieldDetails", "x"));
		submit(".nilAllowed.nilAllowed", "true", ".rows.rows", "3", "ok", "OK");
		submit(join(main, "buttonOtherLangTitles", "x"));
		submit(".title_de.title.de", "Art", ".title_en.title.en", "Kind", "ok", "OK");
		submit(join(main, "buttonOtherLangHelpTexts", "x"));
		submit(".helpText_de.helpText.de", "", ".helpText_en.helpText.en", "Pick one", "ok", "OK");
		// OK on the main page stores the main fields together with what each sub-dialog accepted.
		submit(join(main, "ok", "OK"));
		has("<td>Kind</td>", "<td>Pick one</td>", "company, product, person",
				"<pre>check(value)</pre>", "Radio buttons");
		// Reopened for edit, the detail and language sub-pages must show the stored rows and
		// German title; Cancel on the details dialog returns to the main form.
		open("CMAttributeViewPage.jsp?pageAction=submitAction&objectId=category&edit=Edit");
		submit(join(main, "buttonEditFieldDetails", "x"));
		has("value='3'");
		submit("abort", "Cancel");
		submit(join(main, "buttonOtherLangTitles", "x"));
		has("value='Art'");
	}

	public void testAttributeEditStoresTheHelpText() throws Exception {
		open("CMAttributeViewPage.jsp?pageAction=submitAction&objectId=author&edit=Edit");
		submit(".title_en.title.en", "Author", ".helpText.helpText", "Name of the writer", "ok", "OK");
		has("<td>Name of the writer</td>");
	}

	public void testAttributeDelete() throws Exception {
		open("CMAttributeViewPage.jsp?pageAction=submitAction&objectId=eventDate&delete=Delete");
		submit("ok", "OK");
		// eventDate is used by the object class document, so its delete is refused with that
		// message.
		has("is used by object class document");
		open("CMAttributeListPage.jsp?pageAction=submitAction&.searchFormView.new=New");
		submit(".name.name", "obsolete", ".type.type", "string", "ok", "OK");
		searchAttributes("obsolete", "null");
		// The delete link of the list row leads to a confirmation, and OK then deletes.
		open(link("deleteAction"));
		has("really want to delete this attribute");
		submit("ok", "OK");
		searchAttributes("obsolete", "null");
		has("Nothing was found.");
	}

	public void testAttributePickerOffersTheAttributesAClassCanTake() throws Exception {
		open("CMObjClassViewPage.jsp?pageAction=submitAction&objectId=publication&edit=Edit");
		// Add on .attributes.button_browse opens the attribute picker, with the main fields sent
		// along so the edit form survives.
		submit(".title_en.title.en", "Folder", ".isEnabled.isEnabled", "true", WORKFLOW,
				"obj_class_option_attribute_not_preset", ".attributes.button_browse", "Add");
		searchAll();
		has("selectedObjectId=author");
		// already chosen, or a signature attribute: not offered
		assertTrue(_body.indexOf("selectedObjectId=related") < 0);
		assertTrue(_body.indexOf("selectedObjectId=signatureApproval") < 0);
		// Following a pick link returns to the edit form with author among the class's options;
		// Cancel then leaves without saving.
		open(link("selectedObjectId=author"));
		has("<option value=\"author\">Author", "<option value=\"related\">");
		submit("abort", "Cancel");
	}

	public void testAttributePickerShowsItsNextPage() throws Exception {
		// Four more attributes are created so the picker list runs past its first page.
		for (int i = 0; i < 4; i++) {
			open("CMAttributeListPage.jsp?pageAction=submitAction&.searchFormView.new=New");
			submit(".name.name", "page" + i, ".type.type", "string", "ok", "OK");
		}
		open("CMObjClassViewPage.jsp?pageAction=submitAction&objectId=publication&edit=Edit");
		submit(".title_en.title.en", "Folder", ".isEnabled.isEnabled", "true", WORKFLOW,
				"obj_class_option_attribute_not_preset", ".attributes.button_browse", "Add");
		searchAll();
		// The link with searchOffset=10 leads to the next page of picker results.
		open(link("searchOffset=10"));
		has("selectedObjectId=teaser");
		// Previous from the short last page leads back by a page
		assertTrue(_body.matches("(?s).*searchOffset=0[^>]*>Previous<.*"));
		submit("abort", "Cancel");
	}

	public void testObjClassListAndView() throws Exception {
		// The objType image restricts the list, which must hold just one class.
		open("CMObjClassListPage.jsp?pageAction=submitAction&.searchFormView.search=Search"
				+ "&.searchFormView.searchText.searchText=&.searchFormView.objType.objType=image");
		has("1 object class,");
		open(link("objectId=image"));
		has("<td>png, gif, jpg</td>");
		// A view URL without pageAction shows the class directly.
		open("CMObjClassViewPage.jsp?objectId=document");
		has(": company<br>");
	}

	public void testObjClassCreateShowsErrorsAndKeepsInput() throws Exception {
		open("CMObjClassListPage.jsp?pageAction=submitAction&.searchFormView.new=New");
		// As in the attribute create test, only fields[1], the name value, changes between
		// submits; the objType radio and the workflow option must stay checked.
		String[] fields = {".name.name", "", ".title_en.title.en", "News item", ".objType.objType",
			"document", ".isEnabled.isEnabled", "true", WORKFLOW,
			"obj_class_option_attribute_not_preset", "ok", "OK"};
		submit(fields);
		has("name missing", "value='News item'", "checked value='document'");
		fields[1] = "document";
		submit(fields);
		has("objClass document exists already");
		fields[1] = "newsItem";
		submit(fields);
		has("<td>News item</td>");
		// The delete action asks for confirmation before OK removes the new class, which the later
		// search no longer finds.
		open("CMObjClassViewPage.jsp?pageAction=submitAction&objectId=newsItem&delete=Delete");
		has("really want to delete this object class");
		submit("ok", "OK");
		open("CMObjClassListPage.jsp?pageAction=submitAction&.searchFormView.search=Search"
				+ "&.searchFormView.searchText.searchText=news&.searchFormView.objType.objType=null");
		has("Nothing was found.");
	}

	public void testObjClassEditWithItsSubPages() throws Exception {
		open("CMObjClassViewPage.jsp?pageAction=submitAction&objectId=publication&edit=Edit");
		// Main fields with the workflow preset option set; each sub-dialog button below is joined
		// onto them.
		String[] main = {".title_en.title.en", "Directory", ".isEnabled.isEnabled", "true", WORKFLOW,
			"obj_class_option_attribute_preset"};
		// Opens the workflow picker; the entry picked comes back as the preset field's value.
		submit(join(main, ".attribute_workflowName_.attributePreset.button_browse", "x"));
		searchAll();
		open(link("selectedObjectId=review"));
		has("value='review'");
		submit(join(main, "buttonOtherLangTitles", "x"));
		submit(".languagesView.title_de.title.de", "Verzeichnis", ".languagesView.title_en.title.en",
				"Directory", "ok", "OK");
		submit(join(main, "buttonPresetAttributeSettings", "x"));
		// The preset settings dialog names its fields by preset(attribute, part): here title is
		// made mandatory and channels gets a preset value.
		submit(preset("title", "attributeMandatory"), "true",
				preset("channels", "attributePresetOption"), "obj_class_option_attribute_preset",
				preset("channels", "attributePreset"), "news", "ok", "OK");
		submit(join(main, "buttonContentSettingEdit", "x"));
		submit(".validContentTypes.validContentTypes", "html",
				".availableBlobEditors.availableBlobEditors", "tinymce", "ok", "OK");
		submit(join(main, "buttonSubObjectLimitsEdit", "x"));
		// Add opens the class picker from inside the sub-object dialog; after the pick, the dialog
		// comes back and is sent again with its check before OK.
		submit(".validSubObjClassCheck.validSubObjClassCheck", "limit()",
				".validSubObjClasses.button_browse", "Add");
		searchAll();
		open(link("selectedObjectId=document"));
		has("<option value=\"document\">Page");
		submit(".validSubObjClassCheck.validSubObjClassCheck", "limit()", "ok", "OK");
		submit(join(main, "buttonCallbackEdit", "x"));
		submit(".recordSetCallback.recordSetCallback", "rs()", "ok", "OK");
		// The workflow preset value review is sent with the final OK together with the main
		// fields.
		submit(join(main, preset("workflowName", "attributePreset"), "review", "ok", "OK"));
		has("<td>Directory</td>", "Workflow: review", "Channels: news",
				"<th>Mandatory attributes</th><td>Title</td>",
				"<th>Classes allowed below</th><td>Page</td>",
				"<pre>limit()</pre>", "<pre>rs()</pre>");
		// After reopening, the content settings dialog must show the stored editor as selected.
		open("CMObjClassViewPage.jsp?pageAction=submitAction&objectId=publication&edit=Edit");
		submit(join(main, "buttonContentSettingEdit", "x"));
		has("selected value=\"tinymce\"");
	}

	/**
	 * The preset dialog takes the date through a dateTime field,
	 * .attribute_eventDate_.attributePreset.dateTime, next to a category preset; the later saves
	 * must keep both.
	 */
	public void testObjClassWithADatePresetCanBeEditedAgain() throws Exception {
		String[] main = {".title_en.title.en", "Page", ".isEnabled.isEnabled", "true", WORKFLOW,
			"obj_class_option_attribute_not_preset"};
		String edit = "CMObjClassViewPage.jsp?pageAction=submitAction&objectId=document&edit=Edit";
		open(edit);
		submit(join(main, "buttonPresetAttributeSettings", "x"));
		submit(preset("eventDate", "attributePresetOption"), "obj_class_option_attribute_preset",
				".attribute_eventDate_.attributePreset.dateTime", "2027-03-15 10:30",
				preset("category", "attributePresetOption"), "obj_class_option_attribute_preset",
				preset("category", "attributePreset"), "company", "ok", "OK");
		submit(join(main, "ok", "OK"));
		// OK without changes, then OK after the preset page was shown and cancelled
		open(edit);
		submit(join(main, "ok", "OK"));
		open(edit);
		submit(join(main, "buttonPresetAttributeSettings", "x"));
		// The preset page shows the date in the format entered, while the view below shows it in
		// its stored form.
		has("value='2027-03-15 10:30'");
		submit("abort", "Cancel");
		submit(join(main, "ok", "OK"));
		has("Event date: 20270315093000");
		open(edit);
		// The edit page must still open with its preset settings button after these saves.
		has("buttonPresetAttributeSettings");
	}

	public void testAttributeGroups() throws Exception {
		// The group list is reached through the button on the class view; the new and delete
		// requests below are built on the page reached, kept in _page.
		open("CMObjClassViewPage.jsp?pageAction=submitAction&objectId=document&objClass=document"
				+ "&buttonObjClassAttributeGroupList=x");
		has("2 attribute groups");
		open(_page + "?pageAction=submitAction&objClass=document&new=New");
		String[] fields = {".name.name", "", ".title_en.title.en", "Layout", "ok", "OK"};
		submit(fields);
		has("name missing", "value='Layout'");
		fields[1] = "meta";
		submit(fields);
		has("document.meta exists already");
		// Moves teaser and summary into the group's list with the right arrow image button, sent
		// as its .x coordinate, without saving yet.
		submit(".attributes.fullValueList", "teaser", ".attributes.fullValueList", "summary",
				".attributes.right.x", "1");
		fields[1] = "layout";
		submit(fields);
		has("<td>teaser</td><td>Teaser</td>");
		// the attributes and the groups move
		open(link("name=summary&amp;index=0"));
		assertTrue(before("<td>summary</td>", "<td>teaser</td>"));
		open("CMObjClassAttributeGroupListPage.jsp?pageAction=actionMove&objClass=document&name=layout"
				+ "&index=0");
		assertTrue(before("document.layout", "document.baseGroup"));
		open("CMObjClassAttributeGroupViewPage.jsp?pageAction=submitAction&objectId=document.layout"
				+ "&edit=Edit");
		submit(".title_en.title.en", "Layout", "buttonOtherLangTitles", "x");
		submit(".languagesView.title_de.title.de", "Aufbau", ".languagesView.title_en.title.en",
				"Page layout", "ok", "OK");
		submit(".title_en.title.en", "Page layout", "ok", "OK");
		has("<td>Page layout</td>");
		open("CMObjClassAttributeGroupListPage.jsp?objClass=document");
		open(link("deleteAction&amp;objClass=document&amp;objectId=document.layout"));
		submit("ok", "OK");
		has("2 attribute groups");
		assertTrue(_body.indexOf("document.layout") < 0);
		// the default group has no delete link and cannot be deleted
		open(_page + "?pageAction=deleteAction&objClass=document&objectId=document.baseGroup");
		submit("ok", "OK");
		has("the default group cannot be deleted");
	}
}
