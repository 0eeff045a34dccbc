/*
 * Base for named, typed preferences that are stored in a DOM element named after the preference.
 * parseXml first checks or takes over the element name, then reads the "fixed" attribute, and then
 * stores the result of the subclass's parseXmlContent through setValue, which checks it against
 * getType. buildXml writes the current value through buildXmlContent and adds the fixed attribute
 * only when it is true. Subclasses supply the value type and the content format.
 */
package com.belbelio.cm.htmlgui.browse.preference;

import com.belbelio.libs.page.Util;
import com.belbelio.libs.xml.ParseException;

import org.w3c.dom.Element;

abstract class AbstractPreference implements ModifiablePreference, Cloneable {
    private final boolean _global;

    private boolean _fixed;

    private String _name;

    protected static final String FIXED_ATTRIBUTE_NAME = "fixed";

    private Object _value;

    /**
     * Construct the preference object
     *
     * @param name
     *            The name of the object.
     * @param global
     *            <code>true</code> if the preference has a global scope.
     */
    protected AbstractPreference(String name, boolean global) {
        // A null name is allowed here; the first parseXml then takes the element's name. The
        // reserved GUI_ELEMENT name is refused by assertion.
        if (name != null) {
            assert !AbstractPreferences.GUI_ELEMENT.equals(name);
            Util.checkName(name);
        }
        _name = name;
        _fixed = false;
        _global = global;
        _value = null;
    }

    public String getName() {
        return _name;
    }

    public void setName(String name) {
        Util.checkName(name);

        _name = name;
    }

    public final void parseXml(Element e) throws ParseException {
        {
            final String name = e.getNodeName();
            // With no name yet, the element's name is adopted; otherwise the element name must
            // match, or an IllegalArgumentException is thrown.
            if (_name == null) {
                _name = name;
            } else if (!name.equals(_name)) {
                throw new IllegalArgumentException("The element name '" + name
                        + "' is not the preference name '" + _name + "'.");
            }
        }

        String fixedString = e.getAttribute(FIXED_ATTRIBUTE_NAME);
        // Boolean.valueOf is true only for "true", ignoring case; an absent attribute yields
        // false.
        _fixed = Boolean.valueOf(fixedString).booleanValue();

        try {
            // An IllegalArgumentException from content parsing or from the type check is rethrown
            // as a ParseException that names the element and keeps the original as its cause.
            setValue(parseXmlContent(e));
        } catch (IllegalArgumentException e1) {
            ParseException e2 = new ParseException(
              "Parsing the element '" + getName() + "' failed. Reason: " + e1.getMessage());

            e2.initCause(e1);

            throw e2;
        }
    }

    /** Parse the content of the element {@code e}. */
    protected abstract Object parseXmlContent(Element e)
            throws ParseException;

    public final void buildXml(Element e) {
        {
            final String name = e.getNodeName();
            // A preference without a name accepts any element name.
            if (_name != null && !name.equals(_name)) {
                throw new IllegalArgumentException("The element name '" + name
                        + "' is not the preference name '" + _name + "'.");
            }
        }

        // Add the preference
        buildXmlContent(e, getValue());

        // Only a fixed preference gets the attribute.
        if (_fixed) {
            e.setAttribute(FIXED_ATTRIBUTE_NAME, Boolean.toString(_fixed));
        }
    }

    /**
     * Add the preference to the Element {@code e}.
     *
     * @param value
     *            The value.
     */
    protected abstract void buildXmlContent(Element e, Object value);

    public boolean isGlobal() {
        return _global;
    }

    public boolean isFixed() {
        return _fixed;
    }

    public final Object getValue() {
        return _value;
    }

    public void setValue(Object value) throws IllegalArgumentException {
        // Null passes this check; any other value must be an instance of getType, so an Integer
        // given to a Boolean-typed preference is rejected.
        if (value != null && !getType().isInstance(value)) {
            throw new IllegalArgumentException("The value '" + value + "' is not "
                    + "of the excepted type '" + getType().getName() + "'. Instead "
                    + "it is of type '" + value.getClass().getName() + "'.");
        }

        _value = value;
    }

    public String toString() {
        return "Preference{name='" + _name + "', fixed=" + _fixed + ", value='" + _value + "'}";
    }

    public abstract Class getType();

    public int hashCode() {
        // Hashes the name alone, which agrees with equals because equal preferences share a name.
        return _name.hashCode();
    }

    public boolean equals(final Object other) {
        // Equal means the same name and equal values, where two null values count as equal; the
        // fixed and global flags are ignored.
        return other instanceof AbstractPreference
                && _name.equals(((AbstractPreference) other)._name)
                && (_value == null ? ((AbstractPreference) other)._value == null
                        : _value.equals(((AbstractPreference) other)._value));
    }

    /**
     * Object.clone gives a shallow copy, so the clone refers to the same value object.
     */
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }
}
