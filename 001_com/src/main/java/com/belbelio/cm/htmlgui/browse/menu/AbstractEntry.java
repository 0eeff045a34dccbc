/*
 * Base class for configured menu entries: it reads an optional name and comma-separated context
 * and role lists from a DOM element, writes them back as attributes, and checks visibility against
 * them. Each instance gets a hexadecimal ID from a class-wide counter when it is constructed. A
 * null context or role set means no restriction. Subclasses supply the tag name, which is checked
 * on parsing and used when writing. Merging copies only the visibility sets that the other entry
 * actually configured.
 */
package com.belbelio.cm.htmlgui.browse.menu;

import com.belbelio.cm.htmlgui.browse.ViewManager;
import com.belbelio.cm.htmlgui.browse.preference.Role;
import com.belbelio.libs.xml.ParseException;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.StringTokenizer;

import org.w3c.dom.Element;

public abstract class AbstractEntry implements ConfiguredEntry {
  public static final String XML_ATTRIBUTE_NAME = "name";
  public static final String XML_ATTRIBUTE_CONTEXTS = "contexts";
  public static final String XML_ATTRIBUTE_ROLES = "roles";

  /**
   * Shared by all entries and advanced only inside the synchronized getNextId, so IDs never
   * repeat; the tenth entry created gets "a" as its ID.
   */
  private static volatile int _idCounter = 1;
  /**
   * Assigned before any subclass constructor body runs; EntryBar keys its lookup map by this
   * value.
   */
  private final String _id = Integer.toHexString(getNextId());

  private String _name;
  /**
   * Null means visible in all contexts, and in the same way a null role set means all roles.
   */
  private Set _visibleContexts = null;
  private Set _visibleRoles = null;

  protected AbstractEntry() { // no instances outside subclasses
  }

  /**
   * Method for getting unique, increasing IDs.
   * 
   * @return the next ID
   */
  private static synchronized int getNextId() {
    return _idCounter++;
  }

  public String getId() {
    return _id;
  }

  public String getName() {
    return _name;
  }

  public boolean isSeparated() {
    return false;
  }

  public Set getVisibleContexts() {
    return _visibleContexts;
  }

  public void setVisibleContexts(Set visibleContexts) {
    _visibleContexts = visibleContexts;
  }

  public Set getVisibleRoles() {
    return _visibleRoles;
  }

  public void setVisibleRoles(Set visibleRoles) {
    _visibleRoles = visibleRoles;
  }

  /**
   * @see Entry#isMainMenu()
   */
  public boolean isMainMenu() {
    return false;
  }

  public boolean isChecked(ViewManager manager) {
    return false;
  }

  public boolean isExclusive() {
    return false;
  }

  public List getSubentries(ViewManager manager) {
    return null;
  }

  public boolean isReplacedBySubentries() {
    return false;
  }

  /**
   * Every attribute is either read or reset to null, so initializing again clears values set
   * earlier.
   */
  public void initFromElement(Element element, EntryBar bar) throws ParseException {
    if (!element.getTagName().equals(getTagName())) {
      throw new ParseException("Illegal element type for entry " + getTagName() + ": "
          + element.getTagName());
    }
    if (element.hasAttribute(XML_ATTRIBUTE_NAME)) {
      _name = element.getAttribute(XML_ATTRIBUTE_NAME);
    } else {
      _name = null;
    }
    if (element.hasAttribute(XML_ATTRIBUTE_CONTEXTS)) {
      _visibleContexts = parseStringAsSet(element.getAttribute(XML_ATTRIBUTE_CONTEXTS));
    } else {
      _visibleContexts = null; // i.e. all
    }
    if (element.hasAttribute(XML_ATTRIBUTE_ROLES)) {
      _visibleRoles = parseStringAsSet(element.getAttribute(XML_ATTRIBUTE_ROLES));
    } else {
      _visibleRoles = null; // i.e. all
    }
  }

  /**
   * Splits on commas and trims each token, so "a, b ,a" yields {"a","b"}; StringTokenizer skips
   * empty tokens.
   */
  private Set parseStringAsSet(String value) {
    Set result = new HashSet();
    StringTokenizer values = new StringTokenizer(value, ",");
    while (values.hasMoreTokens()) {
      result.add(values.nextToken().trim());
    }
    return result;
  }

  /**
   * Items are joined with commas in the set's iteration order, which is unspecified for a HashSet.
   */
  private String writeSetAsString(Set value) {
    StringBuffer result = new StringBuffer();
    Iterator i = value.iterator();
    while (i.hasNext()) {
      result.append((String)i.next());
      if (i.hasNext()) {
        result.append(',');
      }
    }
    return result.toString();
  }

  /**
   * Returns the tag name for this entry type used when an entry is written as DOM element.
   * @return the tag name for this entry type
   */
  protected abstract String getTagName();

  public Element createElement(Element parent, EntryBar bar) {
    Element entryElement = parent.getOwnerDocument().createElement(getTagName());
    if (_name != null) {
      entryElement.setAttribute(XML_ATTRIBUTE_NAME, _name);
    }
    // Null and empty sets are both left out, so neither produces an attribute.
    if (_visibleRoles != null && !_visibleRoles.isEmpty()) {
      entryElement.setAttribute(XML_ATTRIBUTE_ROLES, writeSetAsString(_visibleRoles));
    }
    if (_visibleContexts != null && !_visibleContexts.isEmpty()) {
      entryElement.setAttribute(XML_ATTRIBUTE_CONTEXTS, writeSetAsString(_visibleContexts));
    }
    return entryElement;
  }

  /**
   * Only sets the other entry configured overwrite these ones; the set object is assigned as is,
   * and the name is not merged.
   */
  public void merge(Entry entry, EntryBar bar) {
    if (entry instanceof AbstractEntry) {
      if (((AbstractEntry)entry).getVisibleContexts() != null) {
        setVisibleContexts(((AbstractEntry)entry).getVisibleContexts());
      }
      if (((AbstractEntry)entry).getVisibleRoles() != null) {
        setVisibleRoles(((AbstractEntry)entry).getVisibleRoles());
      }
    } else {
      throw new IllegalArgumentException("unsupported entry to merge: " + entry);
    }
  }

  /**
   * The context test is left to Context even when the set is null; for roles, a null set admits
   * every role, otherwise the role's name must be in it.
   */
  public boolean isVisible(Role currentRole, Context context) {
    return context.isContext(_visibleContexts)
        && (_visibleRoles == null || _visibleRoles.contains(currentRole.getName()));
  }

  /**
   * Yields, for example, "group#1f/tools", or "group#1f/null" for an unnamed entry.
   */
  public String toString() {
    return getTagName() + "#" + _id + "/" + _name;
  }

}
