/*
 * A leaf browser node that wraps a CMPeopleHandle for either a user or a group. It picks its icon,
 * info text and column values by checking whether the handle is a CMUserHandle. It adds two people
 * columns to the default property list, and its title comes from the long title of the fetched
 * people object.
 */
package com.belbelio.cm.htmlgui.browse.userman;

import com.belbelio.cm.htmlgui.browse.browser.ColumnSpecification;
import com.belbelio.cm.htmlgui.browse.browser.ViewConfig;
import com.belbelio.cm.htmlgui.browse.node.Node;
import com.belbelio.cm.htmlgui.browse.node.NpsEntityNode;
import com.belbelio.libs.i18n.LocalizedString;
import com.belbelio.libs.oif.OifException;
import com.belbelio.libs.oif.cm.CMGroupHandle;
import com.belbelio.libs.oif.cm.CMPeopleHandle;
import com.belbelio.libs.oif.cm.CMUserHandle;

import java.util.ArrayList;
import java.util.List;

public class PeopleNode extends NpsEntityNode {
  
  public static final String PROPERTY_KEY_LOGIN_OR_NAME = "people-login-or-name";
  public static final String PROPERTY_KEY_REALNAME = "people-realname";
  
  public static final ColumnSpecification LOGIN_OR_NAME = ColumnSpecification.createTextColumnSpec(PROPERTY_KEY_LOGIN_OR_NAME);
  public static final ColumnSpecification REALNAME = ColumnSpecification.createColumnSpec(PROPERTY_KEY_REALNAME);
  
  /**
   * Copies the default list so that adding the two people columns in the static block leaves
   * Node's own list unchanged.
   */
  private static final List DEFINED_PROPERTIES = new ArrayList(Node.DEFINED_PROPERTIES_DEFAULT);
  static {
    DEFINED_PROPERTIES.add(LOGIN_OR_NAME);
    DEFINED_PROPERTIES.add(REALNAME);
  }

  public PeopleNode(CMPeopleHandle handle) {
    // The node is built with a null first argument, so it never gets a parent from this
    // constructor.
    super(null, handle);
  }

  /**
   * People nodes are leaves, so any attempt to expand one ends in this exception.
   */
  protected List createChildren() {
    throw new UnsupportedOperationException("Leaf must not create children!");
  }

  public String getNpsIdentifier() {
    return getPeopleHandle().getShortTitle();
  }
  
  public CMPeopleHandle getPeopleHandle() {
    return (CMPeopleHandle) getHandle();
  }

  public String getIconName(boolean isExtendedIcon) {
    return getHandle() instanceof CMUserHandle ? "user.png" : "group.png";
  }

  /**
   * A user shows its login and a group shows its name; any handle that is not a CMUserHandle is
   * cast to CMGroupHandle.
   */
  public String getInfo(List locales) {
    if (getHandle() instanceof CMUserHandle) {
      return ((CMUserHandle) getHandle()).getLogin();
    }
    else {
      return ((CMGroupHandle) getHandle()).getName();
    }
  }

  /**
   * Columns are matched by identity against the static specs. REALNAME reuses the superclass's
   * clipped title value, and all other columns fall through to the superclass.
   */
  public Object getPropertyValue(ColumnSpecification colSpec, List locales, ViewConfig array) {
    if (colSpec == LOGIN_OR_NAME) {
      return getPeopleHandle().getShortTitle();
    }
    else if (colSpec == REALNAME) {
      return super.getPropertyValue(ColumnSpecification.TITLE_CLIPPED, locales, array);
    }
    return super.getPropertyValue(colSpec, locales, array);
  }
  
  /**
   * Fetches the people object, which may throw OifException, and returns its long title.
   */
  protected LocalizedString getTitle(ViewConfig config) throws OifException {
    return getPeopleHandle().fetchPeople().getLongTitle();
  }
  
}
