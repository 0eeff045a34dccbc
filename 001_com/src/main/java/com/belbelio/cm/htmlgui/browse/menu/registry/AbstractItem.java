package com.belbelio.cm.htmlgui.browse.menu.registry;

import com.belbelio.cm.htmlgui.browse.BrowseManager;
import com.belbelio.cm.htmlgui.browse.ViewManager;
import com.belbelio.libs.bean.AbstractBean;
import com.belbelio.libs.i18n.LocalizedString;
import com.belbelio.libs.i18n.LocalizedText;

import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Implements basic properties shared by all menu items.
 */
public abstract class AbstractItem extends AbstractBean implements Item {

  /**
   * The logger is named after the runtime subclass, not AbstractItem.
   */
  protected final Log _log = LogFactory.getLog(getClass());

  private String _icon;

  private LocalizedString _title;

  /**
   * This is the icon's base name without an extension. Toolbar appends the state suffix and
   * ".png".
   */
  public String getIcon(ViewManager manager) {
    return _icon;
  }

  public final void setIcon(String icon) {
    _icon = icon;
  }

  public final LocalizedString getTitle() {
    return _title;
  }

  public final void setTitle(LocalizedString title) {
    _title = title;
  }

  /**
   * @param titles map from locale to text for title of this entry
   */
  public final void setTitles(Map titles) {
    // This replaces any earlier title. Each key is passed whole to Locale(String), so it becomes
    // the language only; "de_DE" is not split into language and country. An empty map yields a
    // text with an empty default, and a null map throws NullPointerException.
    LocalizedText title = new LocalizedText("");
    for (Iterator i = titles.entrySet().iterator(); i.hasNext();) {
      Map.Entry e = (Map.Entry) i.next();
      title.set(new Locale((String) e.getKey()), (String) e.getValue());
    }
    _title = title;
  }

  public String toString() {
    return new StringBuffer(this.getClass().getName())
        .append("(id=")
        .append(getId())
        .append(", icon=")
        .append(_icon)
        .append(", title=")
        .append(_title)
        .append(")")
        .toString();
  }

  /**
   * Returns whether or not this item is checked.<br>
   * By default this method returns <code>false</code>.
   */
  public boolean isChecked(ViewManager manager) {
    return false;
  }

  /**
   * Returns whether this item is contained in an exclusive group.
   * An exclusive item must be checked to be passed on to the selectors.
   * For exclusive entries an icon should be set to actually receive this visual feedback.
   *
   * @return <code>true</code> iff the item is contained in an exclusive group.
   */
  public boolean isExclusive() {
    return false;
  }

  /**
   * Returns <code>true</code> unless this entry is restricted to browse manager views and the
   * given manager is not a browser manager, or the entry depends on the active browser and
   * the active browser does not fulfill certain criteria.
   */
  public boolean isAvailable(ViewManager manager) {
    // The browse-manager restriction is checked first, so the cast below applies only to a
    // BrowseManager, whose active browser must not be null.
    if (isAvailableForBrowseManagersOnly() && !(manager instanceof BrowseManager)) {
      return false;
    }
    if (
        !isAvailableInMultiSelectionBrowsers()
            && manager instanceof BrowseManager
            && ((BrowseManager) manager).getActiveBrowser().hasMultiSelection()) {
      return false;
    }
    return true;
  }

  /**
   * Returns <code>true</code> if this item is only available if the active view is a browse
   * manager. The default implementation returns always <code>true</code>. Override this
   * method to allow the item to be shows in nodes not dependent on a browser manager.
   */
  protected boolean isAvailableForBrowseManagersOnly() {
    // With this default, managers that are not browse managers never see the item unless it is
    // overridden.
    return true;
  }

  /**
   * Returns <code>true</code> if this item is available in a browse manager which has multi
   * selection enabled. The default implementation returns always <code>true</code>.
   * Overriding this method allows to have items which cannot be executed in a multi selection
   * context.
   */
  protected boolean isAvailableInMultiSelectionBrowsers() {
    return true;
  }

  public boolean isHiddenInSso() {
    return false;
  }

}
