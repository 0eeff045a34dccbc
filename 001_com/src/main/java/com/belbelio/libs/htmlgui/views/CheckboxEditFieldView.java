package com.belbelio.libs.htmlgui.views;

import com.belbelio.libs.htmlgui.RequestParameters;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A series of check boxes, of which any number may be checked. The value is a List of the keys
 * of the checked boxes (see superclass for keys and titles).
 */
public class CheckboxEditFieldView extends RadioEditFieldView {

    /**
     * Constructor; the values are used for titles too.
     */
    public CheckboxEditFieldView(String key, List values) {
        super(key, values);
    }

    /**
     * Returns the box type CHECKBOX.
     */
    protected String getBoxType() {
        return "CHECKBOX";
    }

    /**
     * A box is checked if its key is in the value list. The value must be a List or null.
     */
    protected boolean getIsValueSelected(String value) {
        List selectedValues = (List) getValue();
        return selectedValues != null && selectedValues.contains(value);
    }

    /**
     * Does nothing: selected keys without a box of their own get no extra box, as in
     * MultiSelectEditFieldView.
     */
    protected void addValueNotInValuesToStringBuffer(StringBuffer buffer) {
    }

    /**
     * @return a list with the keys of the checked boxes; an empty list if none is checked.
     */
    protected Object getRequestValue(RequestParameters requestParameters) {
        Object[] values = requestParameters.getAsArray(getRequestParameterName());
        if (values == null) {
            return new ArrayList(0);
        }
        return Arrays.asList(values);
    }
}
