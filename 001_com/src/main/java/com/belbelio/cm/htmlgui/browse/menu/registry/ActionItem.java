package com.belbelio.cm.htmlgui.browse.menu.registry;

import com.belbelio.cm.htmlgui.browse.ViewManager;
import com.belbelio.cm.htmlgui.browse.node.Node;
import com.belbelio.libs.page.PageException;
import com.belbelio.libs.page.RequestContext;

import java.io.IOException;

/**
 * An ActionItem represents an single action a user can perform within the Popsis environment.
 */
public interface ActionItem
    extends MenuItem, ToolbarItem {

  /**
   * Desired window type constants.
   *
   * @see #getDesiredWindowType()
   */
  static final String WINDOW_TYPE_NORMAL = "n";
  /**
   * Window type codes, passed by Toolbar to Html.renderAnchor together with the window name. A
   * null type makes AbstractActionItem.getDesiredWindow return null whatever the singleton
   * settings are.
   */
  static final String WINDOW_TYPE_LARGE = "s";
  static final String WINDOW_TYPE_SMALL = "xs";
  static final String WINDOW_TYPE_TINY = "xxs";

  /**
   * Returns the desired name of the window to open.
   * Actions which open their content in separate windows are rendered as clickable anchors
   * (<code>&lt;a target="..."></code><code>&lt;/a></code>).
   * An empty name is equivalent to the name of the popup window, an arbitrary string is used as
   * the name of a single instance popup window and may be used to execute several actions in this
   * very same popup. <code>null</code> indicates a JavaScript action and is rendered as anchor
   * with a <code>href</code> attribute whose value is the JavaScript code to be executed.
   */
  String getDesiredWindow();

  /**
   * Returns the desired window type, one of
   * {@link #WINDOW_TYPE_NORMAL}, {@link #WINDOW_TYPE_LARGE}, {@link #WINDOW_TYPE_SMALL} or
   * {@link #WINDOW_TYPE_TINY}.
   * Actions which open their content in separate windows are rendered as clickable anchors
   * (<code>&lt;a target="..."></code><code>&lt;/a></code>).
   * If this method returns <code>null</code>, the action is executed in the main window.
   *
   * @see #getDesiredWindow()
   */
  String getDesiredWindowType();

  /**
   * Executes this action.
   *
   * @param manager gives access to the current state of the application
   * @param requestContext provides the request context for this request
   * @param selectedNode the node selected at the time of the action's execution.
   *        This node has <b>not</b> been transformed. Thus, it may be a custom node.
   * @param useTransformation selects wether selectedNode shall be transformed.
   *        If true selectedNode is transformed by the system configuration. This
   *        should be done to get the node that a user sees in the interface.
   *        If false, selected node is a technical node which may be a custom node. This
   *        value can be used to load technical nodes instead of the transformed corresponding user
   *        node.
   * @exception PageException if the action fails on the server side
   * @exception IOException if an I/O error occurs
   */
  void execute(
      ViewManager manager, RequestContext requestContext, Node selectedNode, boolean useTransformation)
          throws IOException, PageException;

  /**
   * Returns <code>true</code> if this action is currently active.
   * This is only meaningful for exclusive actions.
   *
   * @see #isExclusive()
   *
   * @param manager gives access to the current state of the application
   * @return <code>true</code> iff this action item is checked
   */
  boolean isChecked(ViewManager manager);

  /**
   * Returns whether this item is contained in an exclusive group.
   * An exclusive item must be checked to be passed on to the selectors.
   * For exclusive entries an icon should be set to actually receive this visual feedback.
   *
   * @return <code>true</code> iff the item is contained in an exclusive group.
   */
  boolean isExclusive();

  /**
   * Returns <code>true</code> if this action is currently allowed.
   * @param manager the current view manager
   * @param affectedNode the node on which this action will be executed
   * @return <code>true</code> iff this item is available
   */
  boolean isAvailable(ViewManager manager, Node affectedNode);

  /**
   * AbstractItem always returns false here. AbstractActionItem returns the value set through
   * setIsHiddenInSso, which is false until it is set.
   */
  boolean isHiddenInSso();

}
