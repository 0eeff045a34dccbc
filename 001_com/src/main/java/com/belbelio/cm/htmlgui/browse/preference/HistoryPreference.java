/*
 * Collection preference whose value is a History capped at a maximum size fixed at construction,
 * with items handled by the given item preference.
 */
package com.belbelio.cm.htmlgui.browse.preference;

import com.belbelio.libs.util.History;

import java.util.Collection;

/**
 * Einstellung, deren Wert ein Auswahl-Verlauf ({@link History}) mit
 * begrenzter Größe ist.
 */
public class HistoryPreference extends CollectionPreference
{
    public HistoryPreference(String preferenceName, boolean isGlobal,
            AbstractPreference itemPreference, int maximumSize)
    {
        super(preferenceName, isGlobal, itemPreference);
        _maximumSize = maximumSize;
    }

    /**
     * The size hint is ignored; every parse and clone gets a fresh History bounded only by
     * _maximumSize.
     */
    protected Collection createEmptyCollection(int size)
    {
        return new History(_maximumSize);
    }

    public Class getType()
    {
        // Resolves the History class once and caches it in the static field.
        return historyClass == null ? (historyClass = classForName("com.belbelio.libs.util.History")) : historyClass;
    }

    private final int _maximumSize;

    static Class historyClass;

    static Class classForName(String className) {
        {
            try {
                return Class.forName(className);
            } catch (ClassNotFoundException e) {
                throw (NoClassDefFoundError) new java.lang.NoClassDefFoundError().initCause(e);
            }
        }
    }

}
