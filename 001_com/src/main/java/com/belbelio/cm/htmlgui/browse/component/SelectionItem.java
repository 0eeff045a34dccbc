package com.belbelio.cm.htmlgui.browse.component;

import com.belbelio.libs.page.HtmlWriter;
import com.belbelio.libs.page.RequestContext;

import java.io.IOException;

/**
 * A selection item represents the abstraction of the selctable object.
 * Every selectable field is based on a collection of Objects that
 * implement the interface SelectionItem.
 */
public abstract class SelectionItem implements Comparable {

    /**
     * The value alone defines identity: equals, hashCode, compareTo and toString all use only this
     * field.
     */
    private final String _value;

    /**
     * Constructs the item based on the passed value. The value is submitted as the absolute
     * identifier whenever this item is selected.
     *
     * @param value The object identifier represented by this selection item. This value must not
     *              contain double quotes in order to be able to render it as Html.
     * @throws IllegalArgumentException If the passed value contains double quotes.
     */
    protected SelectionItem(String value) {
        // A null value fails here with a NullPointerException from checkValue, so every item has a
        // non-null value.
        _value = value;
        checkValue(value);
    }

    /**
     * The value identifies this item.
     *
     * @return The value identifies this item.
     */
    public String getValue() {
        return _value;
    }

    /**
     * Subclasses implement this method to render themselves into an <code>HtmlWriter</code> within
     * a selection field.
     *
     * @param context
     * @param out
     */
    public abstract void render(RequestContext context, HtmlWriter out) throws IOException;

    private void checkValue(String choice) {
        // The value is rendered inside a double-quoted HTML attribute, so a double quote is
        // rejected outright.
        if (choice.indexOf('"') != -1) {
            throw new IllegalArgumentException("invalid char " + "doublequote in choice '" + choice + "'");
        }
    }

    /**
     * The <code>SelectionItem</code> implements the comparable interface in order to ensure an
     * alphabetical order of items.
     */
    public int compareTo(Object o) {
        // Plain String order, which is case-sensitive ("B" sorts before "a"). Comparing with a
        // non-SelectionItem throws ClassCastException.
        return _value.compareTo(((SelectionItem)o)._value);
    }

    public int hashCode() {
        return _value.hashCode();
    }

    public boolean equals(Object other) {
        // Items of different subclasses with the same value are equal.
        return (other instanceof SelectionItem) && ((SelectionItem)other)._value.equals(_value);
    }

    /**
     * A cascading style sheet can be defined for the choice (e.g. property name in a contentlist).
     *
     * @return The CSS classname of this selection, or <code>null</code> if none is defined.
     */
    public String getCssClass() {
        return null;
    }

    /**
     * The string representation of this selection choice is the value associated.
     *
     * @return The string representation of this selection choice is the value associated.
     */
    public String toString() {
        return _value;
    }
}
