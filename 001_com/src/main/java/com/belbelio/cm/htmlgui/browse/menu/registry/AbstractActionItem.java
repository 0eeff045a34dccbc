package com.belbelio.cm.htmlgui.browse.menu.registry;

import com.belbelio.cm.htmlgui.browse.ViewManager;
import com.belbelio.cm.htmlgui.browse.node.Node;

/**
 * Common superclass for actions items.
 */
public abstract class AbstractActionItem
    extends AbstractItem
    implements ActionItem {

  private boolean _isSingletonWindow;
  private String _singletonWindowName;
  private boolean _isHiddenInSso;

  /**
   * Final, so subclasses add restrictions only through the two-argument overload, which is called
   * here with a null node.
   */
  public final boolean isAvailable(ViewManager manager) {
    return super.isAvailable(manager) && isAvailable(manager, null);
  }

  /**
   * Returns <code>true</code> if this action item is currently allowed.
   * This method is called by {@link #isAvailable(ViewManager)} to enable Items
   * to define further restrictions than in {@link Item}. The default implementation always
   * returns <code>true</code>. Override this method to further restrict the current availability
   * of this item.
   *
   * @param manager the current view manager
   * @param affectedNode the node on which this action will be executed
   * @return <code>true</code> iff this item is available
   */
  public boolean isAvailable(ViewManager manager, Node affectedNode) {
    // affectedNode is null when this is called from isAvailable(ViewManager), so overrides must
    // accept null.
    return true;
  }

  /**
   * Set this Item to be a "singleton" window: it is executed in a different popup window that
   * is only opened once. The window of all entries using this item will be the same.
   *
   * @param name the name of the desired window
   */
  protected void setSingletonWindowName(String name) {
    // Setting a name also switches singleton mode on. A later setIsSingletonWindow(false) turns it
    // off but keeps the name.
    _singletonWindowName = name;
    _isSingletonWindow = true;
  }

  /**
   * Set this Item to be a "singleton" window: it is executed in a different popup window that
   * may only be opened once. If <code>true</code> the window of all entries using this item
   * will be the same as defined by the Item's ID.
   *
   * @param isSingletonWindow whether this item is a singleton item
   */
  protected void setIsSingletonWindow(boolean isSingletonWindow) {
    // Without a name set, the window name falls back to getId().
    _isSingletonWindow = isSingletonWindow;
  }

  /**
   * Returns the desired window to execute this action in.
   * <ul>
   *   <li>
   *     <code>null</code>: this action is not executed in a separate window at all but via a
   *     JavaScript action.
   *   </li>
   *   <li>
   *     <code>"_blank"</code>: this action is executed in a popup window, but no specific
   *     window is requested.
   *   </li>
   *   <li>
   *     <code>anything else</code>: this windows is reused all action using an Item that
   *     specifies <code>anything else</code>. This is in contrast to an anonymous popup window
   *     in which this action may occur multiple times per user.
   *   </li>
   * </ul>
   * You may require a named window to ensure that an action occurs only once or to access that
   * window to control it with JavaScript code.
   *
   * Default implementation returns <code>null</code> if
   * {@link #getDesiredWindowType()}is <code>null</code>, otherwise it returns either
   * <code>"_blank"</code> or the singleton window name, which defaults to the item's ID.
   */
  public final String getDesiredWindow() {
    // The window type takes precedence: with a null type, the singleton settings are ignored.
    // Example: type "n" and not singleton gives "_blank"; singleton without a name gives the
    // item's ID.
    if (getDesiredWindowType() == null) {
      return null;
    }
    if (!_isSingletonWindow) {
      return "_blank";
    }
    return _singletonWindowName == null ? getId() : _singletonWindowName;
  }

  /**
   * Returns the type of desired window this action is to be executed in. You can return <code>null
   * </code> to execute this action without using a new window or you may use one of the window
   * types from ActionItem.
   */
  public String getDesiredWindowType() {
    // Null means no separate window, which also makes getDesiredWindow return null.
    return null;
  }

  public boolean isHiddenInSso() {
    return _isHiddenInSso;
  }

  public void setIsHiddenInSso(boolean isHiddenInSso) {
    _isHiddenInSso = isHiddenInSso;
  }

}
