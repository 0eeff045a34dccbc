/*
 * Drives the link list reorder page in a real HtmlUnit browser against a started web server. It
 * logs in as root, builds the attribute-editing URL for the related links of object 2005, opens
 * the reorder page, moves the second entry up with its arrow, then confirms twice and reloads to
 * check that the new order was stored. The helpers open the reorder page, find the OK button and
 * read the link titles in page order.
 */
package com.belbelio.cm.htmlgui.browse.object;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.belbelio.cm.htmlgui.WebAppServer;

import org.htmlunit.WebClient;
import org.htmlunit.html.HtmlElement;
import org.htmlunit.html.HtmlForm;
import org.htmlunit.html.HtmlPage;
import org.junit.Test;

/**
 * The link list reorder page in a browser (the application in Jetty against the CM stand-in): the
 * arrows that show on an entry move it, and the new order is stored.
 */
public class LinkListReorderPageTest {

	@Test
	public void reorderByArrow() throws Exception {
		WebClient browser = new WebClient();
		HtmlPage login = browser.getPage(WebAppServer.start() + "/login");
		HtmlForm form = login.getForms().get(0);
		form.getInputByName("j_username").type("root");
		form.getInputByName("j_password").type("root");
		HtmlPage browse = form.getOneHtmlElementByAttribute("input", "type", "submit").click();
		// Drops the query of the browse URL the login landed on and asks for the editing of the
		// related attribute of object 2005.
		String editList = browse.getUrl().toString().replaceFirst("\\?.*", "")
				+ "?request=attribute_request&object_id=2005&attribute=related";

		HtmlPage reorder = reorderPage(browser, editList);
		assertEquals("Launch news|Example", titles(reorder));
		HtmlElement second = reorder.getHtmlElementById("link_1");
		assertTrue(second.asNormalizedText().endsWith("Target frame: (new window)"));
		// The pointer is moved onto the entry first, since the class comment says the arrows show
		// on an entry.
		second.mouseOver();
		reorder = second.getOneHtmlElementByAttribute("a", "class", "linklist-up").click();
		assertEquals("Example|Launch news", titles(reorder));
		// The hidden order field lists the former positions in their new order: the former second
		// entry (1) now comes before the former first (0).
		assertEquals("1,0", reorder.getHtmlElementById("linkListOrder").getAttribute("value"));

		HtmlPage list = okButton(reorder).click();
		// OK on the reorder page leads back to the link list, and only its own OK stores the list;
		// the reload below checks that stored state.
		okButton(list).click();
		assertEquals("Example|Launch news", titles(reorderPage(browser, editList)));
		browser.close();
	}

	private static HtmlPage reorderPage(WebClient browser, String editList) throws Exception {
		HtmlPage list = browser.getPage(editList);
		return list.getElementByName("userInput.ol").click();
	}

	private static HtmlElement okButton(HtmlPage page) {
		return page.getFirstByXPath("//input[@name='userInput.okButton' and @class='submit']");
	}

	private static String titles(HtmlPage page) {
		StringBuilder titles = new StringBuilder();
		for (Object title : page.getByXPath("//li/a/span[@class='linklist-title']")) {
			// A separator goes before every title except the first, so two titles give "A|B".
			titles.append(titles.length() == 0 ? "" : "|").append(((HtmlElement) title).asNormalizedText());
		}
		return titles.toString();
	}
}
