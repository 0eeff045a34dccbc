package com.belbelio.cm.htmlgui.browse.browser;

import com.belbelio.cm.htmlgui.browse.AbstractBrowseComponent;
import com.belbelio.cm.htmlgui.browse.Navigator;
import com.belbelio.cm.htmlgui.browse.NodeSetView;
import com.belbelio.cm.htmlgui.browse.ViewManager;
import com.belbelio.cm.htmlgui.browse.node.Node;
import com.belbelio.cm.htmlgui.browse.node.NodeId;
import com.belbelio.cm.htmlgui.browse.node.NodeList;
import com.belbelio.cm.htmlgui.browse.node.NodeSet;
import com.belbelio.cm.htmlgui.browse.nodefilter.NodeFilter;
import com.belbelio.libs.page.LinkButton;
import com.belbelio.libs.page.LinkButtonEvent;
import com.belbelio.libs.page.LinkButtonListener;
import com.belbelio.libs.page.PageException;
import com.belbelio.libs.page.RequestContext;
import com.belbelio.libs.page.RequestParameters;

import java.io.IOException;

/**
 * Abstract superclass for browsers and inspector elements.
 *
 */
public abstract class AbstractNodeView extends AbstractBrowseComponent implements NodeSetView {

  private final Navigator.Mode _mode;
  /**
   * Cleared whenever a filter is set, so init runs again on the next prepareForRendering.
   */
  private boolean _isInitializedWithContext;
  private NodeFilter _nodeFilter;
  protected final LinkButton _browseButton;
  private NodeSet _nodes;

  /**
   * Builds a new instance with the given ID, for the given manager and to
   * work in the given mode. Uses the manager's node set if
   * getNodesFromManager is set, otherwise a new node list.
   */
  public AbstractNodeView(
      String id, ViewManager manager, Navigator.Mode mode, boolean getNodesFromManager) {
    super(id, manager);
    assert manager != null;
    _mode = mode;
    _browseButton = new LinkButton("browse");
    // The listener reads the node id from parameter "n" and the method from "f". These are the
    // keys ColumnBrowser.renderNode writes into its links.
    _browseButton.addLinkButtonListener(new LinkButtonListener() {
        public void buttonPressed(LinkButtonEvent e)
            throws IOException, PageException {
          RequestContext context = e.getContext();
          RequestParameters parameters = context.getParameters();
          String information = (String) parameters.get("n");
          String method = (String) parameters.get("f");
          handleButton(context, new NodeId(information), method);
          // A handler that redirects away is not followed by a page refresh.
          if (!context.isRedirectedAway()) {
            context.getPage().refresh(context);
          }
        }
      });
    add(_browseButton);

    _isInitializedWithContext = false;
    // With getNodesFromManager, this view shares the manager's node set and its selection.
    // Otherwise it keeps its own list.
    _nodes =
        getNodesFromManager
        ? manager.getNodeSet()
        : new NodeList();
    // The node set's selection manager becomes a child component of this view.
    addOrReplace(_nodes.getSelectionManager());
  }

  protected final Navigator.Mode getMode() {
    return _mode;
  }

  protected abstract void handleButton(
      RequestContext context, NodeId nodeId, String method)
                                                        throws IOException, PageException;

  /** Returns the node filter */
  public final NodeFilter getNodeFilter() {
    return _nodeFilter;
  }

  /** Sets the node filter */
  public void setNodeFilter(NodeFilter filter) {
    // isToBeShown dereferences the filter, so a filter must be set before nodes are tested.
    assert filter != null;
    _nodeFilter = filter;
    // reinitialise with the new filter:
    _isInitializedWithContext = false;
  }

  /**
   * A node is shown only if it is valid and the filter accepts it relative to the reference node
   * and the view config.
   */
  public boolean isToBeShown(Node node, Node reference) {
    return node.isValid() && _nodeFilter.isShowable(
        node, reference, getViewConfig());
  }

  /**
   * Called during
   * {@link #prepareForRendering(RequestContext, Node)} in case of two
   * different circumstances: when the view is rendered for the
   * first time, and every time a different NodeFilter is set.
   * Therefore the called method is free to do all necessary initialization
   * it requires the RequestContext for.
   */
  protected abstract void init(RequestContext context)
                                                     throws PageException, IOException;

  public void prepareForRendering(RequestContext context, Node selection)
                                                                    throws PageException, IOException {
    // The flag is set only after init returns. If init throws, it runs again on the next render.
    super.prepareForRendering(context, selection);
    if (!_isInitializedWithContext) {
      init(context);
      _isInitializedWithContext = true;
    }
  }

  /** Returns null or a CSS class for tables containing nodes */
  protected String getTableClass() {
    return "browser-table";
  }

  public boolean mayBecomeActive() {
    return true;
  }

  /**
   * Makes sure to be always in the selection which contains nodes of the type
   * to be shown
   *
   * @return The node to show
   */
  protected Node getShownSelection(Node selection) {
    // The check repeats for the parent, so an unshowable parent moves further up
    // through nested calls. This method returns the first showable ancestor.
    if (!isToBeShown(selection, selection)) {
      selection = getShownSelection(selection.getParent());
    }
    return selection;
  }

  public void selectionChanged(Node selection, boolean focusable) {
    // Subclasses only ever receive a selection that has passed getShownSelection.
    selection = getShownSelection(selection);
    selectionChangedInternal(selection, focusable);
  }

  public abstract void selectionChangedInternal(Node selection, boolean focusable);

  public void selectionChanged(Node selection) {
    // The single-argument form never requests focus.
    selectionChanged(selection, false);
  }

  public final NodeSet getNodeSet() {
    return _nodes;
  }

  public String getOnLoadScript() {
    return null;
  }

  protected final ViewConfig getViewConfig() {
    return getViewManager().getViewConfig();
  }
}
