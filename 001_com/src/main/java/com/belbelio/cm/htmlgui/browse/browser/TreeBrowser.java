/*
 * Renders the browse node set as an HTML tree table with expand and collapse buttons, keeping a
 * set of expanded node ids and a display root. init restores both from the saved TreeBrowserState,
 * and fixBrowserState writes them back, keeping only expanded nodes that can be reached from the
 * display root. Before each render, prepareForRendering flattens the visible nodes depth-first
 * into _tree and records their greatest depth in _maxDepth. renderBody then works over that list
 * to choose indentation lines, the scroll anchor and column spans. Expand and collapse requests
 * change the expanded set, the focus and possibly the primary selection, then refresh the page.
 */
package com.belbelio.cm.htmlgui.browse.browser;

import com.belbelio.cm.htmlgui.browse.BrowseManager;
import com.belbelio.cm.htmlgui.browse.Html;
import com.belbelio.cm.htmlgui.browse.Navigator;
import com.belbelio.cm.htmlgui.browse.node.Node;
import com.belbelio.cm.htmlgui.browse.node.NodeId;
import com.belbelio.cm.htmlgui.browse.node.NodeTree;
import com.belbelio.cm.htmlgui.browse.preference.BrowserState;
import com.belbelio.cm.htmlgui.browse.preference.BrowserStates;
import com.belbelio.cm.htmlgui.browse.preference.TreeBrowserState;
import com.belbelio.cm.htmlgui.browse.preference.UserPreferences;
import com.belbelio.libs.htmlgui.SessionData;
import com.belbelio.libs.i18n.LocalizedMessage;
import com.belbelio.libs.i18n.LocalizedString;
import com.belbelio.libs.i18n.LocalizedText;
import com.belbelio.libs.page.HtmlWriter;
import com.belbelio.libs.page.PageException;
import com.belbelio.libs.page.RequestContext;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;

public class TreeBrowser extends AbstractBrowser {

  public static final LocalizedString LABEL =
      new LocalizedMessage("browser_treebrowser", "com.belbelio.cm.htmlgui.browse.localizer");
  /**
   * Values of the "f" request argument on the expander links written by renderNode and read back
   * by handleButton.
   */
  static final String ACTION_EXPAND = "e";
  static final String ACTION_COLLAPSE = "c";

  private static final String ICON_LEAF = "snapVoid.png";
  private static final String ICON_EXPANDABLE = "snapToOpen.png";
  private static final String ICON_COLLAPSABLE = "snapToClose.png";

  private static final LocalizedString ALT_LEAF = new LocalizedText("\u00A0");
  private static final LocalizedString ALT_EXPAND = new LocalizedText("+");
  private static final LocalizedString ALT_COLLAPSE = new LocalizedText("-");
  private static final LocalizedString TITLE_EXPAND = new LocalizedText("");
  private static final LocalizedString TITLE_COLLAPSE = TITLE_EXPAND;

  /**
   * A leaf gets no expander, a collapsed node gets the expand link and an expanded node gets the
   * collapse link.
   */
  private static final int NODE_STATE_LEAF = 0;
  private static final int NODE_STATE_COLLAPSED = 1;
  private static final int NODE_STATE_EXPANDED = 2;

  /**
   * Id of the node drawn at the top of the tree; it is null until init runs, and fixBrowserState
   * saves nothing while it is null.
   */
  private NodeId _currentRootId = null;
  /**
   * A node's children are listed only when its id is in this set, and expand also adds every
   * ancestor id.
   */
  private Set _expandedNodes = null;
  /**
   * Pre-order list of the visible nodes, rebuilt by prepareForRendering and read by renderBody.
   */
  private List _tree;
  /**
   * Greatest depth in _tree, or -1 when even the root is filtered out; it sizes the per-depth
   * arrays and the column spans.
   */
  private int _maxDepth;

  public TreeBrowser(BrowseManager myManager, Navigator.Mode mode) {
    super("tb", myManager, mode, true);
    _expandedNodes = new HashSet<NodeId>();
  }

  public boolean hasInspector() {
    return true;
  }

  protected void handleButton(RequestContext context, NodeId nodeId, String action)
      throws IOException, PageException {
    super.handleButton(context, nodeId, action);
    // The lookup only decides whether to act; an id that is no longer in the node set still leads
    // to a page refresh.
    Node node = getNodeSet().searchNode(nodeId);
    if (ACTION_COLLAPSE.equals(action)) {
      if (node != null) {
        ((BrowseManager) _manager).getBrowsePage().markAsTargetPage(context);
        // collapse returns the first node on the selection's path that is no longer marked
        // expanded, so a selection hidden inside the collapsed folder can move to a node that
        // stays visible.
        NodeId selectionId = collapse(nodeId);
        // Collapsing the display root itself moves the root to that node without expanding it
        // again.
        if (nodeId.equals(_currentRootId)) setDisplayRoot(selectionId, false);
        Node selection = ((BrowseManager) _manager).getPrimarySelection();
        // Listeners and the manager are updated only when the selection actually moves; false
        // keeps the focus from following it.
        if (!selection.getIdentifier().equals(selectionId)) {
          selection = _manager.getNodeSet().searchNode(selectionId);
          selectionChanged(selection, false);
          ((BrowseManager) _manager).setPrimarySelection(this, selection, false);
        }
        setFocus(nodeId);
      }
      ((BrowseManager) _manager).refreshPage(context);
    } else if (ACTION_EXPAND.equals(action)) {
      if (node != null) {
        // expand marks the whole ancestor chain, so the node is reachable from the root.
        expand(nodeId);
        setFocus(nodeId);
      }
      ((BrowseManager) _manager).refreshPage(context);
    }
  }

  protected void init(RequestContext context) throws PageException, IOException {
    UserPreferences guiPrefs = SessionData.getInstance().getPreferences();
    // The casts expect a BrowserStates entry holding a TreeBrowserState under this browser's name.
    BrowserStates browserStates = (BrowserStates) guiPrefs.get("browserStates");
    TreeBrowserState state = (TreeBrowserState) browserStates.getBrowserState(getName());
    for (Iterator i = state.getExpandedNodes().iterator(); i.hasNext();) {
      _expandedNodes.add(new NodeId((String) i.next()));
    }
    String rootId = state.getRoot();
    _currentRootId = rootId == null ? null : new NodeId(rootId);
    // A saved root that is missing or no longer found in the node set falls back to the tree root.
    if (_currentRootId == null || getNodeSet().searchNode(_currentRootId) == null) {
      _currentRootId = getTree().getIdentifier();
    }
    setFocus(_currentRootId);
    try {
      setDisplayRoot(_currentRootId, true);
    } catch (Exception e) {
      // If applying the saved root throws, the tree root is used instead.
      setDisplayRoot(getTree().getIdentifier(), true);
    }
    selectionChanged(((BrowseManager) _manager).getPrimarySelection());
  }

  private void collectVisibleExpandedNodeIds(
      Node node, List<String> expandedNodeIds) {
    // The walk descends only through expanded nodes, so marks under a collapsed ancestor are not
    // saved.
    if (isMarkedAsExpanded(node.getIdentifier())) {
      List<Node> children = getChildren(node);
      // An expanded node is saved when its child list is null or non-empty; an empty list means
      // there is nothing to reopen.
      if (children == null || !children.isEmpty()) {
        expandedNodeIds.add(node.getIdentifier().toString());
      }
      if (children != null) {
        for (Iterator<Node> i = children.iterator(); i.hasNext();) {
          collectVisibleExpandedNodeIds(i.next(), expandedNodeIds);
        }
      }
    }
  }

  public void fixBrowserState(BrowserState state) {
    if (_currentRootId != null) {
      List<String> visibleExpandedNodeIds = new ArrayList<String>();
      // getDisplayRoot does not read its argument, so null is passed.
      Node root = getDisplayRoot(null);
      collectVisibleExpandedNodeIds(root, visibleExpandedNodeIds);
      ((TreeBrowserState) state).setExpandedNodes(visibleExpandedNodeIds);
      ((TreeBrowserState) state).setRoot(_currentRootId.toString());
    }
  }

  /**
   * Appends node and, when it is expanded, its descendants in pre-order; a node that isToBeShown
   * rejects is dropped together with its subtree. It returns the greatest depth added, or -1 when
   * nothing was added. Example: an expanded root at depth 1 whose child at depth 2 is expanded
   * with a child at depth 3 yields root, child, grandchild and returns 3.
   */
  private int collectTree(Node node, List tree, Node selection) {
    int max = -1;
    if (isToBeShown(node, selection)) {
      tree.add(node);
      max = node.getIdentifier().getDepth();
      if (isMarkedAsExpanded(node.getIdentifier())) {
        List children = getChildren(node);
        if (children != null) {
          for (Iterator i = children.iterator(); i.hasNext();) {
            int depth = collectTree((Node) i.next(), tree, selection);
            if (depth > max) max = depth;
          }
        }
      }
    }
    return max;
  }

  private void expand(NodeId id) {
    // Walks parent ids up to null, marking the node and all its ancestors; ids already in the set
    // are unaffected.
    for (; id != null; id = id.getParentId()) {
      _expandedNodes.add(id);
    }
  }

  private NodeId collapse(NodeId id) {
    // Only this id is unmarked; descendants keep their marks, so expanding again restores their
    // earlier open state.
    _expandedNodes.remove(id);
    Node selection = ((BrowseManager) _manager).getPrimarySelection();
    List path = selection.getPathOfNodes();
    for (Iterator i = path.iterator(); i.hasNext();) {
      Node n = (Node) i.next();
      // The Node overload treats childless nodes as not expanded, so a leaf selection on the path
      // can be returned.
      if (!isMarkedAsExpanded(n)) {
        selection = n;
        break;
      }
    }
    return selection.getIdentifier();
  }

  public void selectionChanged(Node selection) {
    selectionChanged(selection, true);
  }

  /**
   * Opens the selection's parent chain. When the selection lies outside the display root's
   * subtree, the root widens to the common root id of both, which brings the selection into view.
   */
  public void selectionChangedInternal(Node selection, boolean followNode) {
    if (selection != null && followNode) setFocus(selection.getIdentifier());
    Node parent = selection == null ? null : selection.getParent();
    if (parent != null) expand(parent.getIdentifier());
    Node root = getDisplayRoot(selection);
    if (selection != null && !selection.equals(root) && !selection.hasAncestor(root)) {
      setDisplayRoot(
          NodeId.computeCommonRootId(selection.getIdentifier(), root.getIdentifier()), true);
    }
  }

  public void makeChildrenVisible(Node node) {
    expand(node.getIdentifier());
  }

  void setDisplayRoot(NodeId rootId, boolean expand) {
    _currentRootId = rootId;
    Node selection = ((BrowseManager) _manager).getPrimarySelection();
    // If the primary selection is not under the new root, the root node itself becomes the
    // selection.
    if (!rootId.isParentIdOf(selection.getIdentifier())) {
      selection = _manager.getNodeSet().searchNode(rootId);
      ((BrowseManager) _manager).setPrimarySelection(this, selection, false);
      selectionChanged(selection);
    }
    Node focus = ((NodeTree) getNodeSet()).getFocus();
    // Focus outside the new root's subtree moves to the root.
    if (focus == null || !rootId.isParentIdOf(focus.getIdentifier())) setFocus(_currentRootId);
    if (expand) expand(rootId);
  }

  private boolean isMarkedAsExpanded(NodeId id) {
    return _expandedNodes.contains(id);
  }

  private boolean isMarkedAsExpanded(Node node) {
    // Null nodes and nodes without children count as not expanded even when their id is in the
    // set.
    if (node == null || !node.hasChildren()) return false;
    return isMarkedAsExpanded(node.getIdentifier());
  }

  private void renderNode(Node node, List locales, Node selection, int rootDepth,
      boolean[] hasSuccessorForDepth, RequestContext context, HtmlWriter out, boolean addAnchor,
      boolean isFirstInFolder) throws IOException {
    boolean useLongLabel = _manager.useLongLabels();
    boolean isSelectable = getNodeFilter().isSelectable(node, getViewConfig());
    final int depth = node.getIdentifier().getDepth();
    String nodeClass = getNodeClass(node, selection);
    final String target = "_npsNa";
    String windowType = null;
    LocalizedString title = null;
    // Arguments of the row's browse button: "f" set to "i" plus the node id.
    Map args = new HashMap(2);
    args.put("f", "i");
    args.put("n", node.getIdentifier().toString());
    boolean hasJs = SessionData.getInstance().isJavaScriptEnabled();

    out.write("<tr");
    Html.renderParam(out, "class", nodeClass);
    // With JavaScript the whole row is the click target and gets hover styling; the selected row
    // and unselectable nodes get neither.
    if (isSelectable && hasJs && !node.equals(selection)) {
      Html.renderParam(out, "onmouseover", "className='hover'");
      Html.renderParam(out, "onmouseout", "className='" + nodeClass + "'");
      Html.renderOnClick(context, out, _browseButton, args, target, windowType);
    }
    out.write(">");
    final String CELL_CLASS = "i";
    // Writes one indentation cell per level between the display root and this node.
    // hasSuccessorForDepth[d] still holds the value of this node's ancestor at depth d, and "end"
    // marks a level whose ancestor has no later sibling.
    for (int d = rootDepth; d < depth; d++) {
      out.write("<td class=\"");
      out.write(CELL_CLASS);
      if (!hasSuccessorForDepth[d]) out.write(" end");
      out.write("\"><span>\u00A0\u00A0</span></td>");
    }
    int nodeState = NODE_STATE_LEAF;
    // Unselectable nodes are drawn as leaves even when they have children, so they get no
    // expander.
    if (isSelectable && node.hasChildren()) {
      if (isMarkedAsExpanded(node))
        nodeState = NODE_STATE_EXPANDED;
      else
        nodeState = NODE_STATE_COLLAPSED;
    }
    out.write("<td class=\"");
    out.write(CELL_CLASS);

    // The connector style depends on whether a later sibling follows this node in its folder.
    boolean isLastInFolder = !hasSuccessorForDepth[node.getIdentifier().getDepth()];
    if (isLastInFolder)
      out.write(" last-leaf");
    else
      out.write(" leaf");
    out.write("\">");
    if (nodeState == NODE_STATE_LEAF) {
      Html.renderImage(out, ICON_LEAF, ALT_LEAF, locales);
    } else {
      String action = null;
      if (nodeState == NODE_STATE_COLLAPSED) {
        action = ACTION_EXPAND;
      } else {
        action = ACTION_COLLAPSE;
      }
      if (action != null) {
        Map a = new HashMap();
        a.put("n", node.getIdentifier().toString());
        a.put("f", action);
        // The onclick handler trSn empties the row's onclick before the link is followed.
        Html.renderAnchor(context, out, _browseButton, a, "_npsNa", null, null,
            Collections.singletonMap("onclick", "trSn(this)"));
      }
      Html.renderImage(out, nodeState == NODE_STATE_EXPANDED ? ICON_COLLAPSABLE : ICON_EXPANDABLE,
          nodeState == NODE_STATE_EXPANDED ? ALT_COLLAPSE : ALT_EXPAND,
          nodeState == NODE_STATE_EXPANDED ? TITLE_COLLAPSE : TITLE_EXPAND, locales);
      if (action != null) out.write("</a>");
    }
    out.write("</td>");

    out.write("<td");
    Html.renderParam(out, "class", "icon");
    // The label cell spans the columns that deeper nodes use for indentation, so all rows line up.
    // Example: with _maxDepth 4, a node at depth 2 gets colspan 3.
    int span = 1 + _maxDepth - depth;
    if (span != 1) Html.renderParam(out, "colspan", span);
    out.write(">");

    // With JavaScript the row already handles the click, so the label anchor is written only
    // without it.
    isSelectable = isSelectable && !hasJs;
    // Puts the page's scroll anchor on the row that renderBody chose.
    if (addAnchor) context.getPage().renderAnchor(out);
    if (isSelectable) {
      Html.renderAnchor(context, out, _browseButton, args, target, windowType, title, null);
    }
    Html.renderIcon(out, node, nodeState == NODE_STATE_EXPANDED, true, getViewConfig());
    out.write(" ");
    Html.renderLabel(out, locales, node, useLongLabel, getViewConfig());
    if (isSelectable) out.write("</a>\n");
    out.write("</td>");
    out.write("</tr>\n");
  }

  private static String getNodeClass(Node node, Node selection) {
    return node.equals(selection) ? "selected" : "d0";
  }

  protected String getTableClass() {
    return "tree";
  }

  public void prepareForRendering(RequestContext context, Node selection)
      throws PageException, IOException {
    super.prepareForRendering(context, selection);
    _tree = new ArrayList();
    // Must run before render, because renderBody sizes and indexes its arrays by _maxDepth.
    _maxDepth = collectTree(getDisplayRoot(selection), _tree, selection);
  }

  public void render(RequestContext context, HtmlWriter out) throws IOException {
    Html.renderScript(out, false, null);
    writeScript(context, out);
    // This closing tag ends the script element that renderScript began.
    out.write("</script>");
    out.write("<div class='" + getTableClass() + "'>\n");
    renderBody(context, out, context.getPreferredLocales());
    out.write("</div>\n");
  }

  protected void renderBody(RequestContext context, HtmlWriter out, List locales)
      throws IOException {
    Node selection = ((NodeTree) getNodeSet()).getPrimarySelection();
    Node focus = ((NodeTree) getNodeSet()).getFocus();
    Node root = getDisplayRoot(selection);
    int rootDepth = root.getIdentifier().getDepth();
    int nodeWithAnchor = 0;
    // Counts the rows before the focus node; if the focus is not in _tree, the count ends at the
    // list size.
    for (Iterator i = _tree.iterator(); i.hasNext() && !((Node) i.next()).equals(focus);) {
      nodeWithAnchor++;
    }
    final int OFFSET = -5;
    // correct anchor to not scroll beyond tree limits and to keep selection in the middle
    if (nodeWithAnchor < (_tree.size() + OFFSET)) nodeWithAnchor += OFFSET;
    // Example: a focus at index 2 gives -3, which is clamped to row 0.
    if (nodeWithAnchor < 0) nodeWithAnchor = 0;

    // determine for each node whether a later node follows at the same depth within its folder
    boolean[] hasSuccessor = new boolean[_tree.size()];
    // Indexed by absolute depth; with an empty tree _maxDepth is -1, so the arrays have length
    // zero and no table is written.
    Node[] lastNodeForDepth = new Node[_maxDepth + 1];
    int nextDepth = Integer.MAX_VALUE;
    // Scans from the last row to the first, so lastNodeForDepth[d] can hold a later node at depth
    // d in the same folder. A row has a successor exactly when its depth slot is already filled.
    // Example: rows A(1), A1(2), B(1), B1(2) give a successor only to A.
    for (int index = _tree.size(); index-- > 0;) {
      Node node = (Node) _tree.get(index);
      int depth = node.getIdentifier().getDepth();
      while (nextDepth < depth) lastNodeForDepth[++nextDepth] = null;
      if (lastNodeForDepth[depth] == null) {
        hasSuccessor[index] = false;
        lastNodeForDepth[depth] = node;
        // A deeper slot filled before this step holds this row's own children. Clearing it keeps
        // them from counting as siblings of rows in an earlier folder, as B1 would for A1 in the
        // example.
        if (depth < lastNodeForDepth.length - 1) lastNodeForDepth[depth + 1] = null;
      } else {
        hasSuccessor[index] = true;
        nextDepth = depth;
      }
    }
    ListIterator treeIterator = _tree.listIterator();
    boolean[] hasSuccessorForDepth = new boolean[_maxDepth + 1];
    // Starting at MIN_VALUE makes the first row count as deeper than the previous one.
    int lastDepth = Integer.MIN_VALUE;
    int counter = 0;
    if (_tree.size() > 0) {
      out.write("<table width='100%'>");
      out.write("<colgroup");
      // Column count: depth minus rootDepth indentation cells, one expander cell and a label span
      // of 1 + _maxDepth - depth add up to 2 + _maxDepth - rootDepth for every row.
      Html.renderParam(out, "span", 2 + _maxDepth - rootDepth);
      out.write("></colgroup>");
      out.write("<tbody>");
      for (; treeIterator.hasNext();) {
        Node node = (Node) treeIterator.next();
        // The slot for this node's depth is set before rendering, so renderNode reads its
        // ancestors' values at shallower depths and this node's own value at its depth.
        hasSuccessorForDepth[node.getIdentifier().getDepth()] = hasSuccessor[counter];
        renderNode(node, locales, selection, rootDepth, hasSuccessorForDepth, context, out,
            counter == nodeWithAnchor, lastDepth < node.getIdentifier().getDepth());
        lastDepth = node.getIdentifier().getDepth();
        counter++;
      }
      out.write("</tbody>");
      out.write("</table>");
    }
  }

  public boolean isVisible() {
    // Only the active browser of the manager counts as visible.
    return ((BrowseManager) _manager).getActiveBrowser() == this;
  }

  public boolean mayBecomeActive() {
    return true;
  }

  public Node getDisplayRoot(Node selection) {
    // Falls back to the whole tree's root when no root id is set or the id no longer resolves; the
    // selection argument is not used.
    Node root = null;
    if (_currentRootId != null) root = getNodeSet().searchNode(_currentRootId);
    if (root == null) root = getTree();
    return root;
  }

  public LocalizedString getLabel() {
    return LABEL;
  }

  public boolean hasElementWithFocus() {
    return true;
  }

  private void setFocus(NodeId nodeId) {
    ((NodeTree) getNodeSet()).setFocus(getNodeSet().searchNode(nodeId));
  }

  private Node getTree() {
    return ((NodeTree) getNodeSet()).getRoot();
  }

  /**
   * trSn clears the onclick of the expander link's grandparent, the table row, so following the
   * expand or collapse link does not also fire the row's browse click.
   */
  private void writeScript(RequestContext context, HtmlWriter out) throws IOException {
    out.writeln("function trSn(element)");
    out.writeln("{");
    out.writeln("  element.parentNode.parentNode.setAttribute('onclick', '');");
    out.writeln("}");
  }
}
