/*
 * Preference whose value is a set: it passes its settings to the collection base class and
 * supplies an empty hash set on request.
 */
package com.belbelio.cm.htmlgui.browse.preference;

import java.util.HashSet;
import java.util.Set;

public class SetPreference<E>
    extends CollectionPreference
{

  public SetPreference(
    String name, boolean global, AbstractPreference itemPreference
  ) {
    super(name, global, itemPreference);
  }

  protected Set<E> createEmptyCollection(int size) {
    // The size only sets initial capacity, and the set still starts empty.
    return new HashSet(size);
  }

  /** The value is a set. */
  public Class getType() {
    return Set.class;
  }
}
