package com.belbelio.cm.htmlgui.browse.menu.registry;

import com.belbelio.cm.htmlgui.browse.ViewManager;
import com.belbelio.libs.bean.Bean;
import com.belbelio.libs.i18n.LocalizedString;

/**
 * An Items represents an single action a user can perform within the Popsis environment.
 * It provides a common base interface of instances of {@link MenuItem} and {@link ActionItem}.
 */
public interface Item extends Bean {

  /**
   * Returns the title for the current user.
   * @return the title for the current user. This is a human-readable text line in the user's language.
   */
  LocalizedString getTitle();

  /**
   * Returns the icon for the current user.
   * The icon is either the file name of the icon without its extension
   * or <code>null</code> indicating that there is no icon. The icon needs to be part
   * of the application's theme.
   *
   * @param manager gives access to the current state of the application
   * @return the icon for the current user. This is either the filename of an icon found in
   * the current theme or <code>null</code>.
   */
  String getIcon(ViewManager manager);

  /**
   * Returns <code>true</code> if this item is currently available for the given manager's view.
   * The default implementation returns <code>true</code> unless
   * the manager is not a browse manager and <code>isAvailableForBrowseManagersOnly()</code>
   * returns <code>true</code> or the active browser does not meet certain criteria.
   *
   * @param manager the current view manager
   * @return <code>true</code> iff this item is available
   */
  boolean isAvailable(ViewManager manager);

}
