/*
 * Single-selection field whose value is a single string. setFieldValue stores a String as a
 * one-element selection and null as no selection. getFieldValue returns the first selected value,
 * or null when nothing is selected. A magic-submit flag is also kept for subclasses to read.
 */
package com.belbelio.cm.htmlgui.browse.component;

import com.belbelio.libs.i18n.LocalizedString;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/**
 * Field implementation to select one of many choices.
 */
public class EnumField
        extends AbstractSelectionField
        implements StringValuedInputField {
    private boolean _magicSubmit = false;

    public EnumField(String name, LocalizedString label, List items) {
        super(name, label, items);
        // Multiple selections are switched off, so getFieldValue's first value is the only one.
        setMultipleSelectionsAllowed(false);
    }

    public boolean hasFieldValue() {
        // This reports a value even when nothing is selected, in which case getFieldValue returns
        // null.
        return true;
    }

    public void setFieldValue(Object value) {
        if (value instanceof String) {
            super.setValues(Arrays.asList(new String[] {(String)value}));
        } else if (value == null) {
            super.setValues(null);
        } else {
            // Any type other than String or null is rejected, and the message includes the value
            // and its class.
            throw new IllegalArgumentException(
                    "unsupported value " + value + " of class "
                            + value.getClass().getName());
        }
    }

    public void setMagicSubmit(boolean value) {
        _magicSubmit = value;
    }

    protected boolean getMagicSubmit() {
        return _magicSubmit;
    }

    public Object getFieldValue() {
        Collection values = super.getValues();
        if (values.size() == 0) return null;
        return values.iterator().next();
    }
}
