package com.belbelio.cm.htmlgui.browse.preference;

import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;

/**
 * Eine Enum-Preference ist eine String-Preference, die nur die String-Werte
 * annehmen kann, die nach deren Konstruktion erlaubt werden. Diese
 * Einschränkung wird versucht, bei {@link #setValue(Object)} zu überprüfen.
 */
public class EnumPreference extends StringPreference
{
    private Collection _allowedValues;

    public EnumPreference(String preferenceName, boolean isGlobal,
            Collection allowedValues)
    {
        super(preferenceName, isGlobal);

        if (allowedValues == null)
        {
            throw new IllegalArgumentException(
                    "The collection of allowedValues must not be null.");
        }

        // Every allowed value must be a String, so a wrong member fails here at construction
        // rather than later.
        for (Iterator i = allowedValues.iterator(); i.hasNext();)
        {
            Object value = i.next();
            if (!(value instanceof String))
            {
                throw new IllegalArgumentException(
                        "The member '" + value + "' of the allowed values "
                        + "is not a string.");
            }
        }
        // This is a read-only view, not a copy. Later changes to the caller's collection change
        // the allowed values too.
        _allowedValues = Collections.unmodifiableCollection(allowedValues);
    }

    public Collection getAllowedValues()
    {
        return _allowedValues;
    }

    /**
     * Setzt einen String-Wert, falls er in der Collection der erlaubten Werte
     * enthalten ist.
     */
    public void setValue(Object value) throws IllegalArgumentException
    {
        if (value == null)
        {
            throw new IllegalArgumentException("The value must not be null.");
        }

        // Matching uses equals, so for strings it is exact and case-sensitive.
        if (!_allowedValues.contains(value))
        {
            throw new IllegalArgumentException(
                    "The value '" + value + "' is not contained in the "
                    + "collection of allowed values " + _allowedValues + ".");
        }

        super.setValue(value);
    }
}
