/*
 * Preference whose value is a list, held as an ArrayList; the name, global flag and item
 * preference go unchanged to the superclass.
 */
package com.belbelio.cm.htmlgui.browse.preference;

import java.util.ArrayList;
import java.util.List;

public class ListPreference<E> extends CollectionPreference {

    public ListPreference(String name,
                          boolean global,
                          AbstractPreference itemPreference) {
        super(name, global, itemPreference);
    }

    @Override
    protected List<E> createEmptyCollection(int size) {
        // The size only sets initial capacity, so the returned list still starts empty.
        return new ArrayList<E>(size);
    }

    /** The value is a list. */
    public Class getType() {
        return List.class;
    }
}
