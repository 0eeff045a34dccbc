/*
 * Shows the tree's primary selection as side-by-side columns, each listing the children of one
 * node on the path from a display root down to the selection. The column count comes from the
 * user's stored ColumnBrowserState. Before each render, prepareForRendering drops columns that
 * don't fit the width the manager reports, picks the slice of the path, and snapshots each node's
 * children under that node's lock. renderBody then lays these lists out as absolutely positioned
 * percentage-width divs with one-percent separators.
 */
package com.belbelio.cm.htmlgui.browse.browser;

import com.belbelio.cm.htmlgui.browse.BrowseManager;
import com.belbelio.cm.htmlgui.browse.Html;
import com.belbelio.cm.htmlgui.browse.Navigator;
import com.belbelio.cm.htmlgui.browse.node.Node;
import com.belbelio.cm.htmlgui.browse.node.NodeId;
import com.belbelio.cm.htmlgui.browse.node.NodeTree;
import com.belbelio.cm.htmlgui.browse.nodefilter.NodeFilter;
import com.belbelio.cm.htmlgui.browse.preference.BrowserState;
import com.belbelio.cm.htmlgui.browse.preference.BrowserStates;
import com.belbelio.cm.htmlgui.browse.preference.ColumnBrowserState;
import com.belbelio.cm.htmlgui.browse.preference.UserPreferences;
import com.belbelio.libs.htmlgui.SessionData;
import com.belbelio.libs.i18n.LocalizedMessage;
import com.belbelio.libs.i18n.LocalizedString;
import com.belbelio.libs.page.HtmlWriter;
import com.belbelio.libs.page.LinkButton;
import com.belbelio.libs.page.PageException;
import com.belbelio.libs.page.RequestContext;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Implements the column browser plugin.
 *
 */
public class ColumnBrowser extends AbstractBrowser {

	public static final LocalizedString LABEL = new LocalizedMessage(
			"browser_columnbrowser", "com.belbelio.cm.htmlgui.browse.localizer");

	/**
	 * Configured columns dropped because the reported width is below 100; recomputed from zero by
	 * calculateColumns on every render.
	 */
	private int hiddenColumns = 0;
	/**
	 * Refreshed from the preferences in init and again before each render, so a changed preference
	 * takes effect on the next render.
	 */
	private int columnCount;

	/** element is a List with nodes */
	private List _childrenListsToRender;

	public ColumnBrowser(BrowseManager manager, Navigator.Mode mode) {
		super("cb", manager, mode, true);
	}

	protected void init(RequestContext context) {
		updateColumnCount();
	}

	public boolean hasInspector() {
		return true;
	}

	public void fixBrowserState(BrowserState browserState) {
	}

	/**
	 * Returns the path to be displayed
	 * @see NodeTree
	 */
	private List getDisplayPath() {
		Node selection = ((NodeTree) getNodeSet()).getPrimarySelection();
		// Copied so the subList below is taken from a private list rather than from what the node
		// returns.
		List selectedPath = new ArrayList(selection.getPathOfNodes());
		Node root = getDisplayRoot(selection);
		int from = selectedPath.indexOf(root);
		// Keeps at most getRenderedTableColumns nodes, starting at the display root and clipped at
		// the end of the path.
		int until = from + getRenderedTableColumns();
		if (until > selectedPath.size())
			until = selectedPath.size();
		return selectedPath.subList(from, until);
	}

	/**
	 * Determines the node at top level, depending on the number of columns
	 */
	private Node getDisplayRoot(Node selection) {
		Node root = selection;
		// A non-folder selection starts the count at its parent. Example: path r,a,b,c with
		// non-folder c and 2 columns gives root a and the slice a,b; with folder c it gives root b
		// and the slice b,c.
		if (!root.isFolder()) {
			root = getParent(root);
		}
		int columnsToBeRendered = getRenderedTableColumns();
		// Climbs one level for each column beyond the first, so 3 columns climb twice.
		while (--columnsToBeRendered > 0) {
			root = getParent(root);
		}
		return root;
	}

	/**
	 * Returns the node itself if there was no parent
	 */
	private Node getParent(Node node) {
		// At the top of the tree it returns the node itself, so extra climbing stops there instead
		// of yielding null.
		Node parent = node == null ? null : node.getParent();
		return parent == null ? node : parent;
	}

	/**
	 * Determines the number of visible columns depending on their total width
	 */
	private void calculateColumns() {
		// Each hidden column adds 100/columnCount to the width until it reaches 100. Example: 4
		// columns and width 60 add 25 twice (60, 85, 110), so 2 are hidden and 2 rendered.
		int width = ((BrowseManager) _manager).getWidth(this);
		hiddenColumns = 0;
		if (width < 100) {
			int widthPerColumn = 100 / columnCount;
			while (width < 100) {
				hiddenColumns++;
				width += widthPerColumn;
			}
		}
		// Keeps at least one column rendered however narrow the width is.
		if (hiddenColumns >= columnCount) {
			hiddenColumns = columnCount - 1;
		}
	}

	protected void handleButton(
			RequestContext context, NodeId id, String method)
					throws IOException, PageException {
		Node node = getNodeSet().searchNode(id);
		// Unknown ids and selectable nodes go through the inherited button handling; a known node
		// the filter won't select is only passed to selectionChanged.
		if (node == null || getNodeFilter().isSelectable(node, getViewConfig())) {
			super.handleButton(context, id, method);
		} else {
			selectionChanged(node);
		}
	}

	static void renderNode(
			RequestContext context, HtmlWriter out, Node node,
			NodeFilter filter,
			LinkButton browseButton,
			boolean useLongLabel, boolean isInSelectedPath, boolean isSelected,
			ViewConfig viewConfig)
					throws IOException {
		// The selected node gets "splt splta", other nodes on the selected path "spltp", and all
		// others "splt".
		String styleClass =
				isSelected ? "splt splta" :
					isInSelectedPath ? "spltp" : "splt";
				// The selected node never gets a link; any other node gets one when the filter
				// lets it be selected or when it is a folder.
				boolean hasHref = isSelected ?
						false :
							filter.isSelectable(node, viewConfig) ? true : node.isFolder();

				Map arguments = new HashMap();
				String target = "_npsNa";
				String window = null;
				// These become the n and f request parameters that the browse button's listener
				// reads back as node id and method for handleButton.
				arguments.put("n", node.getIdentifier().toString());
				arguments.put("f", "i");
				if (hasHref) {
					Html.renderAnchor(
							context, out, browseButton, arguments, target, window,
							null, Collections.singletonMap("class", styleClass));
				} else {
					// Entries without a link still render as an anchor with a do-nothing href, so
					// they carry the same class and markup.
					out.write("<a href='javascript:;'");
					Html.renderParam(out, "class", styleClass);
					out.write(">");
				}

				out.write("<span class='i'>");
				Html.renderIcon(
						out, node, isInSelectedPath || isSelected, true, viewConfig);
				out.write("</span>");
				Html.renderLabel(
						out, context.getPreferredLocales(), node, useLongLabel, viewConfig);
				out.write("</a>\n");
	}

	public void makeChildrenVisible(Node node) {
	}

	/**
	 * @see NodeTree
	 */
	private boolean isInSelectedPath(Node node, Node selectedNode) {
		// A node counts as on the selected path when its identifier is a parent id of the
		// selection's identifier.
		return node.getIdentifier().isParentIdOf(selectedNode.getIdentifier());
	}

	private boolean isSelected(Node node) {
		return node != null && node.equals(((NodeTree) getNodeSet()).getPrimarySelection());
	}

	private void renderColumnContent(
			RequestContext context, HtmlWriter out, Collection nodes)
					throws IOException {
		out.write("<table><col><tr><td>\n");
		if (nodes != null) {
			Node selection = ((NodeTree) getNodeSet()).getPrimarySelection();
			for (Iterator nodeIter = nodes.iterator(); nodeIter.hasNext(); ) {
				Node node = (Node) nodeIter.next();
				// Each node is locked while it is checked and rendered, matching the lock taken
				// while its children are snapshotted.
				synchronized (node) {
					if (isToBeShown(node, selection)) {
						boolean isInSelectedPath = isInSelectedPath(node, selection);
						if (isInSelectedPath) {
							// Writes the page's anchor just before each entry on the selected
							// path.
							context.getPage().renderAnchor(out);
						}
						boolean isNodeSelected = isSelected(node);
						renderNode(
								context, out, node,
								getNodeFilter(), _browseButton,
								_manager.useLongLabels(),
								isInSelectedPath, isNodeSelected, getViewConfig());
					}
				}
			}
		}
		out.write("</td></tr></table>\n");
	}

	private int getRenderedTableColumns() {
		return columnCount - hiddenColumns;
	}

	public void prepareForRendering(RequestContext context, Node selection)
	throws PageException, IOException {
		// The order matters: super may run init first, then columnCount is refreshed, then
		// calculateColumns uses it, and only then does getDisplayPath use hiddenColumns.
		super.prepareForRendering(context, selection);
		updateColumnCount();
		calculateColumns();
		List path = getDisplayPath();
		_childrenListsToRender = new ArrayList(path.size());
		for (Iterator i = path.iterator(); i.hasNext(); ) {
			Node node = (Node) i.next();
			synchronized (node) {
				List children = getChildren(node);
				// A null children list becomes an empty list, so that column still renders an
				// empty table; copies are made under the lock so rendering works on a snapshot.
				if (children == null) {
					children = Collections.EMPTY_LIST;
				} else {
					children = new ArrayList(children);
				}
				_childrenListsToRender.add(children);
			}
		}
	}

	private void updateColumnCount() {
		UserPreferences guiPrefs = SessionData.getInstance().getPreferences();
		// The casts require the preferences to hold a BrowserStates under "browserStates" with a
		// ColumnBrowserState stored under this browser's name.
		BrowserStates browserStates =
				(BrowserStates) guiPrefs.get("browserStates");
		ColumnBrowserState state =
				(ColumnBrowserState) browserStates.getBrowserState(getName());
		columnCount = state.getNumCols();
	}

	protected void renderBody(
			RequestContext context, HtmlWriter out,
			List locales/* ignored */)
					throws IOException {
		// Always writes getRenderedTableColumns divs; if the path produced fewer children lists,
		// the remaining divs stay empty.
		final int columnsToRender = getRenderedTableColumns();
		Iterator childrenListIterator = _childrenListsToRender.iterator();

		// Each gap between columns takes one percent, and the rest is shared by integer division.
		// Example with 3 columns: the width is 98, the columns span 0–32, 33–66 and 67–100, and
		// the separators sit at 32 and 66.
		final int SEPARATOR_WIDTH = 1;
		// one percent for each column separator
		final int COLUMN_WIDTH = (100 - SEPARATOR_WIDTH * (columnsToRender - 1));

		for (int col = 0; col < columnsToRender; col++) {
			int colStart = col * COLUMN_WIDTH / columnsToRender
					+ col * SEPARATOR_WIDTH;
			int colEnd = (col + 1) * COLUMN_WIDTH / columnsToRender
					+ col * SEPARATOR_WIDTH;
			if (col > 0) {
				// Placed in the one-percent gap to the left of every column but the first.
				out.write("<div class='spaltebrd'"
						+ " style='left:" + (colStart - SEPARATOR_WIDTH) + "%'"
						+ "> "
						+ "</div>\n");
			}

			List children = null;
			if (childrenListIterator.hasNext()) {
				children = (List) childrenListIterator.next();
			}
			out.write("<div style='");
			out.write("left:" + colStart + "%;");
			out.write("width:" + (colEnd - colStart) + "%'");
			Html.renderParam(out, "class", "spalte");
			Html.renderParam(out, "align", "center");
			out.write(">\n");
			if (children != null) {
				renderColumnContent(context, out, children);
			}
			out.write("</div>\n");
		}
	}

	public boolean mayBecomeActive() {
		return true;
	}

	public LocalizedString getLabel() {
		return LABEL;
	}

	public Node getTree() {
		return ((NodeTree) getNodeSet()).getRoot();
	}

	public void selectionChangedInternal(
			Node selection, boolean forceShowing) {
		// intentionally empty
	}

	public boolean hasElementWithFocus() {
		return true;
	}

	/**
	 * Overrides the "browser-table" default with no CSS class.
	 */
	protected String getTableClass() {
		return null;
	}
}
