/*
 * Renders single entries of the column browser into a string through ColumnBrowser.renderNode and
 * checks the anchor markup for each mix of selection, place on the path and filter. setUp starts
 * the shared application and installs session data whose theme is a MockTheme, so icon URLs come
 * out under /themes/mock; tearDown removes it again. The link button always answers "Uri", so the
 * presence or absence of that word in the output tells whether an entry was linked.
 */
package com.belbelio.cm.htmlgui.browse.browser;

import com.belbelio.cm.htmlgui.browse.GuiFixtureAccess;
import com.belbelio.cm.htmlgui.browse.bookmark.BookmarkFolderNode;
import com.belbelio.cm.htmlgui.browse.node.Node;
import com.belbelio.cm.htmlgui.browse.node.SimpleListNode;
import com.belbelio.cm.htmlgui.browse.nodefilter.AllowEverythingFilter;
import com.belbelio.cm.htmlgui.browse.nodefilter.NodeFilter;
import com.belbelio.libs.htmlgui.SessionData;
import com.belbelio.libs.i18n.LocalizedString;
import com.belbelio.libs.i18n.LocalizedText;
import com.belbelio.libs.page.HtmlWriter;
import com.belbelio.libs.page.LinkButton;
import com.belbelio.libs.page.Page;
import com.belbelio.libs.page.RequestContext;
import com.belbelio.libs.page.Theme;
import com.belbelio.libs.page.test.MockTheme;

import java.io.StringWriter;
import java.util.Map;

import junit.framework.TestCase;

import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

/**
 * The entries of the column browser: the selected node is marked and not linked, the nodes on the
 * path to it are marked, and a node that may not be selected is linked only if it is a folder.
 */
public class ColumnBrowserTest extends TestCase {

	/**
	 * Shared by both tests; the leaf is a child of the folder, so the folder is the node rendered
	 * as lying on the path.
	 */
	private final ViewConfig _viewConfig = new ViewConfig(false, false, null);
	private final BookmarkFolderNode _folder = new BookmarkFolderNode(null, new LocalizedText("Folder"));
	private final Node _leaf = new Leaf(_folder);
	/**
	 * Differs from AllowEverythingFilter only in isSelectable, so any change in the output comes
	 * from selectability alone.
	 */
	private final NodeFilter _nothingSelectable = new NothingSelectable();

	/**
	 * The long label "The leaf" and the short label "leaf" differ, so the assertions can tell
	 * which of the two the renderer asked for.
	 */
	private static class Leaf extends SimpleListNode {
		Leaf(Node parent) {
			super(parent, "leaf");
		}

		public String getIconName(boolean extended) {
			return "document.png";
		}

		public LocalizedString getLabel(boolean needsLongLabel, ViewConfig viewConfig) {
			return new LocalizedText(needsLongLabel ? "The leaf" : "leaf");
		}
	}

	private static class NothingSelectable extends AllowEverythingFilter {
		public boolean isSelectable(Node node, ViewConfig viewConfig) {
			return false;
		}
	}

	/**
	 * Passed to renderNode as the entries' link button; its fixed href makes "Uri" a marker of a
	 * linked entry.
	 */
	private static class FixedUriLinkButton extends LinkButton {
		private final ColumnBrowserTest owner;
		FixedUriLinkButton(ColumnBrowserTest owner, String name) {
			super(name);
			this.owner = owner;
		}
		/**
		 * Returns a fixed URI, so rendered anchors do not depend on the page or parameters.
		 */
		public String getHrefUri(Page page, Map parameters) {
			return "Uri";
		}
	}

	private static class MockThemeSessionData extends SessionData {
		private final ColumnBrowserTest owner;
		MockThemeSessionData(ColumnBrowserTest owner) {
			super();
			this.owner = owner;
		}
		/**
		 * Every call returns a new MockTheme instead of a session theme.
		 */
		public synchronized Theme getTheme() {
			return new MockTheme();
		}
	}

	protected void setUp() throws Exception {
		GuiFixtureAccess.startApplication(); // the context path of the image URLs
		// Installed before each test and reset to null in tearDown, so no other test sees the mock
		// theme.
		SessionData.setInstance(new MockThemeSessionData(this));
	}

	protected void tearDown() {
		SessionData.setInstance(null);
	}

	/**
	 * inPath and selected go straight to renderNode, while the argument before them is true in
	 * every call; out is flushed before s is read so the string holds all that renderNode wrote.
	 */
	private String render(Node node, NodeFilter filter, boolean inPath, boolean selected)
			throws Exception {
		StringWriter s = new StringWriter();
		HtmlWriter out = new HtmlWriter(s);
		RequestContext context = new RequestContext(new MockHttpServletRequest(),
				new MockHttpServletResponse(), null);
		ColumnBrowser.renderNode(context, out, node, filter, new FixedUriLinkButton(this, "b"),
				true, inPath, selected, _viewConfig);
		out.flush();
		return s.toString();
	}

	public void testSelectedAndPathNodes() throws Exception {
		String selected = render(_leaf, new AllowEverythingFilter(), true, true);
		// Even with a filter that allows everything, the selected entry is a dead 'javascript:;'
		// anchor with both classes, and uses the long label.
		assertTrue(selected, selected.startsWith("<a href='javascript:;' class=\"splt splta\">"));
		assertTrue(selected, selected.indexOf("/themes/mock/document.png") > 0);
		assertTrue(selected, selected.indexOf("The leaf</a>") > 0);

		// A node on the path but not selected gets class "spltp" and the real href.
		String inPath = render(_folder, new AllowEverythingFilter(), true, false);
		assertTrue(inPath, inPath.indexOf("class=\"spltp\"") > 0 && inPath.indexOf("Uri") > 0);
		// A node neither selected nor on the path gets plain "splt" and is linked too.
		String other = render(_leaf, new AllowEverythingFilter(), false, false);
		assertTrue(other, other.indexOf("class=\"splt\"") > 0 && other.indexOf("Uri") > 0);
	}

	public void testNodesThatMayNotBeSelected() throws Exception {
		// A leaf that may not be selected becomes a dead anchor with no href from the button.
		String leaf = render(_leaf, _nothingSelectable, false, false);
		assertTrue(leaf, leaf.startsWith("<a href='javascript:;'") && leaf.indexOf("Uri") < 0);
		String folder = render(_folder, _nothingSelectable, false, false);
		assertTrue(folder, folder.indexOf("Uri") > 0); // folders still lead to their children
	}
}
