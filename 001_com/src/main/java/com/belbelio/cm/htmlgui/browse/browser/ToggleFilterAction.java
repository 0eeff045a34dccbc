/*
 * Menu action that shows or hides browser objects of one configured type by flipping that type's
 * user preference and then resetting the view manager. Spring sets the type by name through
 * setType, and afterPropertiesSet checks that it was set. The action is offered only when the
 * manager's node filter is an AbstractTypedFilter whose showability for the type depends on the
 * preference, and only while that preference is not fixed. Its checked state mirrors the current
 * preference value.
 */
package com.belbelio.cm.htmlgui.browse.browser;

import com.belbelio.cm.htmlgui.browse.BrowseManager;
import com.belbelio.cm.htmlgui.browse.ViewManager;
import com.belbelio.cm.htmlgui.browse.menu.registry.AbstractActionItem;
import com.belbelio.cm.htmlgui.browse.node.Node;
import com.belbelio.cm.htmlgui.browse.nodefilter.AbstractTypedFilter;
import com.belbelio.cm.htmlgui.browse.nodefilter.NodeFilter;
import com.belbelio.cm.htmlgui.browse.preference.ObjectFilterPreferences;
import com.belbelio.cm.htmlgui.browse.preference.UserPreferences;
import com.belbelio.libs.htmlgui.SessionData;
import com.belbelio.libs.oif.cm.CMObjectType;
import com.belbelio.libs.page.PageException;
import com.belbelio.libs.page.RequestContext;

import java.io.IOException;

import org.springframework.beans.factory.InitializingBean;

public class ToggleFilterAction extends AbstractActionItem implements InitializingBean {
  private CMObjectType _type;

  public void setType(String typeName) {
    _type = CMObjectType.getType(typeName);
  }

  public boolean isAvailable(ViewManager manager, Node affectedNode) {
    NodeFilter filter = ((BrowseManager) manager).getNodeFilter();
    if (!(filter instanceof AbstractTypedFilter)) return false;
    // Both conditions must hold: if the filter ignores the preference, toggling would change
    // nothing, and a fixed preference may not be changed by the user.
    return ((AbstractTypedFilter) filter).showabilityDependsOnPreference(_type)
        && !SessionData.getInstance().getPreferences().isFixed(
            ObjectFilterPreferences.getPreferenceName(_type));
  }

  public void execute(ViewManager manager, RequestContext context, Node affectedNode,
      boolean tryToKeepSelection) throws PageException, IOException {
    ObjectFilterPreferences.toggleToBeShown(SessionData.getInstance().getPreferences(), _type);
    // The reset makes the view rebuild, so the new filter preference applies.
    manager.reset();
  }

  public boolean isChecked(ViewManager manager) {
    UserPreferences prefs = SessionData.getInstance().getPreferences();
    return ObjectFilterPreferences.isToBeShown(prefs, _type);
  }

  public void afterPropertiesSet() throws Exception {
    // Rejects a missing type at bean setup; otherwise each later call would pass a null type into
    // the preference lookups.
    if (_type == null) throw new IllegalArgumentException("The property type is not set.");
  }
}
