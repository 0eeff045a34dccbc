package com.belbelio.cm.htmlgui.browse;

import com.belbelio.cm.htmlgui.browse.GuiFixture.Browser;
import com.belbelio.libs.htmlgui.SystemInfo;

import java.util.HashMap;
import java.util.Map;

import junit.framework.TestCase;

import org.w3c.dom.Element;

/**
 * The jobs of the browse window, through its pages as the application joins them, against the CM
 * stand-in: browsing with the browsers and the view settings, the menus that follow the selection,
 * the inspector, history, bookmarks and clipboard, help and the pages around them. The users are
 * those of the stand-in's seed (root and guest read English).
 */
public class BrowseWindowTest extends TestCase {

	private Browser _browser;
	private String _page;

	private void login(String user) throws Exception {
		_browser = GuiFixture.get().newBrowser().login(user, user);
		_page = open("/NPS/p/b");
	}

	private String open(String url) throws Exception {
		GuiFixture.Response response = _browser.get(url);
		assertEquals(url, 200, response.status);
		assertTrue(response.content, response.content.indexOf("occurrence id") < 0);
		return response.content;
	}

	/** Chooses a menu or toolbar entry of the browse page. */
	private void choose(String title) throws Exception {
		_page = open(GuiFixture.link(_page, title));
	}

	private String browserFrame() throws Exception {
		return open(GuiFixture.frame(_page, "nps_browser_frame"));
	}

	/** Selects a node in the tree, the way a click on its row does. */
	private void select(String nodeId) throws Exception {
		String frame = GuiFixture.frame(_page, "nps_browser_frame");
		open(frame);
		_page = open(frame + "?action=tb.browse&f=i&n=" + nodeId);
	}

	/** The values of the inspector (the overview, or the detail tab shown). */
	private String inspector() throws Exception {
		String inspector = open(GuiFixture.frame(_page, "nps_inspector_frame"));
		return open(GuiFixture.frame(inspector, "nps_value_frame"));
	}

	private static void assertEnabled(String html, String title, boolean enabled) {
		boolean linked = html.matches("(?s).*<a [^>]*>(<span class='ie6'></span>)?" + title
				+ "(&hellip;)?</a>.*");
		boolean disabled = html.matches("(?s).*<span class=\"dmnud\"><span class='ie6'></span>"
				+ title + "(&hellip;)?</span>.*");
		assertTrue(title, enabled ? linked : disabled);
	}

	public void testBrowseWithEachBrowserAndTheViewSettings() throws Exception {
		login("root");
		choose("Tree");
		assertTrue(browserFrame().indexOf("About us") > 0);
		select("2001.2002");
		assertTrue(_page.indexOf("<title>Home/News - ") > 0);
		assertTrue(_page.indexOf("n=2001.2002','_self'") > 0); // the path link to the folder
		String frame = GuiFixture.frame(_page, "nps_browser_frame");
		_page = open(frame + "?action=tb.browse&f=e&n=2001.2002");
		assertTrue(browserFrame().indexOf("n=2001.2002.2003") > 0);
		// the folder "intern" keeps its children in descending order; sorted, the browser reverses it
		_page = open(frame + "?action=tb.browse&f=e&n=2001.2008");
		String sorted = browserFrame();
		assertTrue(sorted.indexOf("n=2001.2008.2010") < sorted.indexOf("n=2001.2008.2009"));
		choose("Sort children");
		String unsorted = browserFrame();
		assertTrue(unsorted.indexOf("n=2001.2008.2009") < unsorted.indexOf("n=2001.2008.2010"));
		choose("Sort children");
		select("2001.2002");

		choose("Show as root");
		assertTrue(browserFrame().indexOf("n=2001.2005") < 0);
		choose("Columns");
		assertTrue(browserFrame().indexOf("n=2001.2002.2003") > 0);
		choose("List");
		assertTrue(browserFrame().indexOf("class=\"lst\"") > 0);
		choose("Icons");
		assertTrue(browserFrame().indexOf("thumb") > 0);

		// names instead of titles, inactive objects, the view mode, the edit markers, the template
		choose("Show titles");
		assertTrue(browserFrame().indexOf("launch") > 0);
		choose("Show inactive objects");
		assertTrue(_page.indexOf("class=\"dmnuopt\"><span class='ie6'></span>Show inactive objects") < 0);
		choose("Released contents and templates");
		assertTrue(_page.indexOf("class=\"dmnugrp\"><span class='ie6'></span>Released contents and templates") > 0);
		choose("Show edit markers");
		choose("main");
		assertTrue(_page.indexOf("class=\"dmnugrp\"><span class='ie6'></span>main") > 0);

		choose("Refresh");
		GuiFixture.Response clone = _browser.send("GET", GuiFixture.link(_page, "New window"), null);
		assertTrue(clone.content, clone.content.indexOf("/news - ") > 0); // names, not titles
	}

	public void testMenusOfferWhatTheSelectionAllows() throws Exception {
		login("guest");
		choose("Tree");
		assertEnabled(_page, "Show as root", false); // the root is shown as root already
		assertEnabled(_page, "Objects linking here", true);
		select("2001.2002");
		assertEnabled(_page, "Show as root", true);
		select("2001.2005");
		assertEnabled(_page, "Show as root", false); // no folder
		assertEnabled(_page, "Delete", false);        // guests may not write

		login("root");
		choose("Tree");
		select("2001.2005");
		assertEnabled(_page, "Delete", true);
		assertEnabled(_page, "Copy", true);
		// the toolbar: the active browser is checked and has no link
		assertTrue(_page.indexOf("<span class=\"a checked text\">Tree</span>") > 0);
	}

	public void testInspectorOfADocumentAFolderAndAnImage() throws Exception {
		login("root");
		choose("Tree");
		select("2001.2005");
		String overview = inspector();
		assertTrue(overview.indexOf("/about") > 0);
		assertTrue(overview.indexOf("action=editButton&amp;attribute=title&amp;content=3006") > 0);
		choose("Details");
		String[][] tabs = {
			{ "2001.2005", "Attributes", "Related pages" }, { "2001.2005", "Body", "Body" },
			{ "2001.2005", "Links", "Links in the body" }, { "2001.2005", "Permissions", "Write" },
			{ "2001.2002", "Sort order", "Direction" }, { "2001.2002", "Mirrors", "Mirror" },
			{ "2001.2006.2007", "Image", "Width (pixels)" } };
		for (int i = 0; i < tabs.length; i++) {
			select(tabs[i][0]);
			String details = browserFrame();
			_page = open(GuiFixture.link(details, tabs[i][1]));
			String values = open(GuiFixture.frame(browserFrame(), "nps_value_frame"));
			assertTrue(tabs[i][1] + ": " + values, values.indexOf(tabs[i][2]) > 0);
		}
		choose("Tree");
		select("2001.2006.2007");
		assertTrue(inspector().indexOf("CMObjectThumbnailPageServlet?objectId=3007") > 0);
	}

	public void testHistoryBookmarksAndClipboard() throws Exception {
		login("root");
		choose("Tree");
		select("2001.2002");
		select("2001.2005");
		// the history lists the objects visited, and leads back to them
		choose("News");
		assertTrue(_page.indexOf("<title>Home/News - ") > 0);

		choose("Add to bookmarks");
		select("2001.2005");
		_page = open(GuiFixture.find(_page, "href=\"javascript:ow\\('([^']*bm1[^']*)'"));
		assertTrue(_page.indexOf("<title>Home/News - ") > 0);
		// the bookmark editor lists the bookmarks and makes folders
		String editor = open(GuiFixture.link(_page, "Edit bookmarks"));
		String list = GuiFixture.frame(editor, "nps_browser_frame");
		assertTrue(open(list).indexOf("News") > 0);
		editor = open(GuiFixture.link(editor, "New folder"));
		assertTrue(open(list).indexOf("New folder") > 0);

		choose("Cut");
		choose("Copy");
		assertTrue(_page.indexOf("occurrence id") < 0);
	}

	public void testHelpAboutAndTheLinkPages() throws Exception {
		login("root");
		String help = GuiFixture.link(_page, "Help on this page");
		GuiFixture.Response redirect = _browser.send("GET", help, null);
		assertTrue(redirect.content, redirect.content.indexOf("The browse window") >= 0
				|| "/NPS/doc/browse.html".equals(redirect.redirect));
		String manuals = open("/NPS/doc");
		assertTrue(manuals.indexOf("No manuals are installed.") > 0);

		String about = open(GuiFixture.link(_page, "About"));
		assertTrue(about.indexOf(com.belbelio.libs.version.Version.getLongProductName()) > 0);
		String unreachable = open(GuiFixture.link(_page, "Unreachable link destinations"));
		assertTrue(unreachable.indexOf("Link check") > 0);
		String sources = open(GuiFixture.link(_page, "Objects linking here"));
		assertTrue(sources.indexOf("Objects linking to the destination") > 0);
	}

	/** Sends the quick search of the toolbar with the term, and returns the list of results. */
	private String quickSearch(String term) throws Exception {
		String action = GuiFixture.find(_page,
				"name=\"searchPanel\".*?name=\"action\" value=\"([^\"]*)\"");
		String results = open(GuiFixture.find(_page,
				"<form action=\"([^\"]*)\"[^>]*name=\"searchPanel\"") + "?action=" + action + "&"
				+ action + ".query=" + term + "&" + action + ".ok=go");
		return open(GuiFixture.find(results, "src=\"(/NPS/p/ListView[^\"]*)\""));
	}

	/** Each browse page has its own quick search: it searches in its own view, with its own box. */
	public void testEachBrowsePageHasItsOwnQuickSearch() throws Exception {
		login("root");
		choose("Released contents and templates");
		Browser root = _browser;
		String rootPage = GuiFixture.find(_page, "<form action=\"([^\"]*)\"[^>]*name=\"searchPanel\"");
		login("editor");
		assertTrue(quickSearch("launch").indexOf("Product launch (update)") > 0);
		_browser = root;
		_page = open(rootPage);
		assertTrue(_page.indexOf("value=\"launch\"") < 0);
		String released = quickSearch("launch");
		assertTrue(released, released.indexOf("Product launch") > 0 && released.indexOf("(update)") < 0);
	}

	/** Sends the template form of the toolbar, with the template given, or none. */
	private String chooseTemplate(String template) throws Exception {
		String action = GuiFixture.find(_page,
				"name=\"previewTemplatePanel\".*?name=\"action\" value=\"([^\"]*)\"");
		Map params = new HashMap();
		params.put("action", action);
		params.put(action + ".ok", "go nps");
		if (template != null) {
			params.put(action + ".template", template);
		}
		return _browser.send("POST", GuiFixture.find(_page,
				"<form action=\"([^\"]*)\"[^>]*name=\"previewTemplatePanel\""), params).content;
	}

	/** Each browse page has its own template form: its error and its choice stay its own. */
	public void testEachBrowsePageHasItsOwnTemplateForm() throws Exception {
		GuiFixture.get();
		Element templates = (Element) SystemInfo.getInstance().getSystemPreferences()
				.getConfig("previewMasterTemplates");
		Element print = (Element) templates.appendChild(templates.getElementsByTagName("template")
				.item(0).cloneNode(true));
		print.getElementsByTagName("name").item(0).setTextContent("print");
		try {
			login("root");
			String error = "npsErrors.push('Please fill in this field.')";
			assertTrue(chooseTemplate(null).indexOf(error) > 0);
			login("editor");
			assertTrue(_page.indexOf(error) < 0);
			assertTrue(chooseTemplate("print").indexOf("value=\"print\" selected") > 0);
		} finally {
			templates.removeChild(print);
		}
	}
}
