package com.belbelio.cm.htmlgui.browse.menu;

import com.belbelio.libs.xml.ParseException;

import java.util.Set;

import org.w3c.dom.Element;

/**
 * An entry that can be read from and written to the menu XML. EntryBar.parseEntry calls
 * initFromElement, then validate. When validate returns false, the entry is rejected with a
 * ParseException and parseList skips it.
 */
public interface ConfiguredEntry extends Entry {

  /**
   * Returns the set of IDs of contexts in which this entry is visible according to the
   * entry configuration.
   * 
   * @return the set of IDs of the contexts in which this entry is shown; or
   *         {@code null} if it is always shown regardless of the context
   */
  Set getVisibleContexts();

  /**
   * Returns the set of IDs of roles which have access to this entry according to the entry
   * configuration.
   * 
   * @return the set of IDs of the roles which can access the entry; or {@code null}
   *         if all roles can access the entry
   */
  Set getVisibleRoles();

  /**
   * Creates a DOM element for this entry.
   * 
   * @param parent a DOM element which shall receive the element for this entry
   * @param bar entry bar for resolving references to items
   * @return an element for this entry
   */
  Element createElement(Element parent, EntryBar bar);

  /**
   * Initializes the entry from a DOM element.
   * 
   * @param element the DOM element containing the information about this entry
   * @param bar entry bar for resolving references to items
   * @throws com.belbelio.libs.xml.ParseException if this entry cannot be initialized from the
   *           given element
   */
  void initFromElement(Element element, EntryBar bar) throws ParseException;

  /**
   * Checks whether the entry is valid, i.e. it does not reference non-existing items and the
   * required information is present.
   * 
   * @return if this entry is valid; this method may return <tt>false</tt> when the required
   *         configuration information is missing
   */
  boolean validate();

}
