/*
 * Adapts an ActionItem to a menu entry: execution, desired window, window type, checked state and
 * exclusivity all come from the wrapped item. On top of the inherited role and context rules, it
 * hides itself when the item is marked hidden in SSO and the session is remotely authenticated.
 */
package com.belbelio.cm.htmlgui.browse.menu;

import com.belbelio.cm.htmlgui.browse.ViewManager;
import com.belbelio.cm.htmlgui.browse.menu.registry.ActionItem;
import com.belbelio.cm.htmlgui.browse.preference.Role;
import com.belbelio.libs.htmlgui.SessionData;
import com.belbelio.libs.page.PageException;
import com.belbelio.libs.page.RequestContext;

import java.io.IOException;

public class ActionItemEntry extends ItemEntry implements ActionEntry {

  public ActionItemEntry(ActionItem item) {
    super(item);
  }

  public void execute(ViewManager manager, RequestContext context) throws IOException,
      PageException {
    ((ActionItem)getItem()).execute(manager, context, null, false);
  }

  public String getDesiredWindow() {
    return ((ActionItem)getItem()).getDesiredWindow();
  }

  public String getDesiredWindowType() {
    return ((ActionItem)getItem()).getDesiredWindowType();
  }

  public boolean isChecked(ViewManager manager) {
    return ((ActionItem)getItem()).isChecked(manager);
  }

  public boolean isExclusive() {
    return ((ActionItem)getItem()).isExclusive();
  }

  public boolean isVisible(Role currentRole, Context context) {
    // This check runs before the inherited rules, so such an item stays hidden whatever the role
    // or context.
    if (((ActionItem)getItem()).isHiddenInSso() && isSso()) {
      return false;
    }
    return super.isVisible(currentRole, context);
  }

  /**
   * True only when the session value is exactly Boolean.TRUE; a missing value or any other value
   * counts as not SSO.
   */
  static boolean isSso() {
    return Boolean.TRUE.equals(SessionData.getInstance().get("remote_authenticated"));
  }

}
