/*
 * Groups nested entries that are parsed from its own element's children through the bar. It is
 * always replaced by its subentries, so bars render and expand those subentries in its place. It
 * counts as available when at least one subentry is both visible and available. Merging another
 * group recurses into the subentries by name.
 */
package com.belbelio.cm.htmlgui.browse.menu;

import com.belbelio.cm.htmlgui.browse.ViewManager;
import com.belbelio.cm.htmlgui.browse.preference.Role;
import com.belbelio.libs.htmlgui.SessionData;
import com.belbelio.libs.xml.ParseException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.w3c.dom.Element;

public class EntryGroup extends TitledEntry {

  public static final String XML_GROUP = "group";

  /**
   * Replaced wholesale by initFromElement; if it were null, validate would reject the group.
   */
  private List _entries = new ArrayList();

  protected String getTagName() {
    return XML_GROUP;
  }

  public final String getIcon(ViewManager manager) {
    return null;
  }

  public List getSubentries(ViewManager manager) {
    return _entries;
  }

  protected void setSubentries(List entries) {
    _entries = entries;
  }

  public boolean validate() {
    return _entries != null;
  }

  /**
   * Stops at the first subentry that is both visible for the session's current role and available;
   * an empty group is never available.
   */
  public boolean isAvailable(Context context, ViewManager manager) {
    Iterator i = _entries.iterator();
    Role currentRole = SessionData.getInstance().getPreferences().getCurrentRole();
    while (i.hasNext()) {
      Entry entry = (Entry)i.next();
      if (entry.isVisible(currentRole, context) && entry.isAvailable(context, manager)) {
        return true;
      }
    }
    return false;
  }

  public boolean isReplacedBySubentries() {
    return true;
  }

  public void initFromElement(Element element, EntryBar bar) throws ParseException {
    super.initFromElement(element, bar);
    // "title" children are excluded from the subentries; the bar logs and drops any other child it
    // cannot parse, so the list may be shorter than the element's children.
    setSubentries(bar.parseList(element, Collections.singleton("title")));
  }

  /**
   * The group's own attributes are written first, then each subentry appends its element inside
   * the group element; each subentry is assumed to be a ConfiguredEntry.
   */
  public Element createElement(Element parent, EntryBar bar) {
    Element element = super.createElement(parent, bar);
    Iterator i = getSubentries(bar.getBrowseManager()).iterator();
    while (i.hasNext()) {
      ((ConfiguredEntry)i.next()).createElement(element, bar);
    }
    return element;
  }

  /**
   * The inherited visibility merge runs first, so a non-group entry still has its sets applied
   * before the exception is thrown. Subentries are merged by name: a match merges, anything else
   * is appended.
   */
  public void merge(Entry entry, EntryBar bar) {
    super.merge(entry, bar);
    if (entry instanceof EntryGroup) { // recurse into subentries
      List subentries = ((EntryGroup)entry).getSubentries(bar.getBrowseManager());
      bar.mergeEntries(_entries, subentries);
    } else {
      throw new IllegalArgumentException("unsupported entry to merge: " + entry);
    }
  }

}
