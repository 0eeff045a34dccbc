package com.belbelio.libs.htmlgui.views;

import com.belbelio.libs.htmlgui.RequestParameters;
import com.belbelio.libs.htmlgui.View;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import org.apache.ecs.html.Select;

/**
 * View to display a EditFieldView with a value of type List.
 * This View maps to a HTML select with the multiple option.
 * Values are Strings, titles can be something you'd like.
 * Out of this an inheritable View may be abstracted.
 */

public class MultiSelectEditFieldView extends PopupEditFieldView {

    //registers the key for comparison ignoring the oder elements in a list.
    private void registerKeyForComparisonIgnoringOrdering(String key) {
        // Does nothing when the top-level view is not an EditPage.
        View topLevelView = getTopLevelView();
        if (topLevelView instanceof EditPage) {
            ((EditPage) topLevelView).registerKeyForComparisonIgnoringOrdering(key);
        }
    }


    /** Constructor; the settings by PopupEditFieldView automaitcally apply:
     *   - no entries (empty select field) */
    public MultiSelectEditFieldView(String key) {
        this(key, new Vector());
    }

    /**
     * Constructor; the settings by PopupEditFieldView automaitcally apply:
     *  - values are used for titles too
     *  - null is allowed and DEFAULT_VALUE_FOR_NULL is used as title for null of the popup
     */
    public MultiSelectEditFieldView(String key, List<String> values) {
        this (key, values, values);
    }

    /**
     * Constructor; the settings by PopupEditFieldView automaitcally apply:
     *  - values are used for titles too
     *  - if isNullAllowed is true then DEFAULT_VALUE_FOR_NULL is used as title for null of the popup
     */
    public MultiSelectEditFieldView(String key, List<String> values, boolean isNullAllowed) {
        this(key, values, values, isNullAllowed);
    }

    /**
     * Constructor; the settings by PopupEditFieldView automaitcally apply:
     *  - null is allowed and DEFAULT_VALUE_FOR_NULL is used as title for null of the popup
     */
    public MultiSelectEditFieldView(String key, List<String> values, List<String> titles) {
        this(key, values, titles, (String)null);
    }

    /**
     * Constructor; the settings by PopupEditFieldView automaitcally apply:
     *  - null is allowed; if titleForNull is null, DEFAULT_VALUE_FOR_NULL is used as title for null of the popup
     */
    public MultiSelectEditFieldView(String key, List<String> values, List<String> titles, String titleForNull) {
        super(key, values, titles, titleForNull);
        // Lets the edit page treat lists that differ only in order as equal for this key.
        registerKeyForComparisonIgnoringOrdering(key);
    }

    /**
     * Constructor; the settings by PopupEditFieldView automaitcally apply:
     *  - if isNullAllowed is true then DEFAULT_VALUE_FOR_NULL is used as title for null of the popup
     */
    public MultiSelectEditFieldView(String key, List<String> values, List<String> titles, boolean isNullAllowed) {
        super(key, values, titles, isNullAllowed);
        registerKeyForComparisonIgnoringOrdering(key);
    }

    @Override
    protected boolean isMultipleAllowed() {
        return true;
    }

    /**
     * Does nothing. We don't add the value which is not in the values list because there
     * is no way to unselect this value with a multi select box.
     */
    @Override
    protected void addValueNotInValuesToSelectElement(Select select){

    }

    /**
     * @return like super class, but now value is of type list.
     */
    @Override
    protected boolean getIsValueSelected(String value) {
        // The value must be a List or null, or the cast throws ClassCastException.
        List selectedValues = (List)getValue();
        boolean result = false;
        if (selectedValues == null) {
            if (getIsNullAllowed()) {
                 // A null value selects only the null entry, and only if null is allowed.
                 result = value.equals(KEY_NULL);
            }
        } else {
            result = selectedValues.contains(value);
        }
        return result;
    }

    /**
     * @return the same like super class, but null is allowed if a value is a list
     * containing the KEY_NULL String.
     */
    @Override
    public boolean isValueConsideredNull(Object value) {
        if (getIsNullAllowed()) {
            // && binds tighter than ||: a List containing KEY_NULL counts as null, otherwise the
            // superclass decides.
            return (value instanceof List) && ((List)value).contains(KEY_NULL)
                || super.isValueConsideredNull(value);
        } else {
            return super.isValueConsideredNull(value);
        }
    }

    /** @return a list with the rquest values. */
    @Override
    public Object getRequestValue(RequestParameters requestParameters) {
        Object[] values = requestParameters.getAsArray(getRequestParameterName());
        // No parameter, or a single empty string, means nothing selected. An empty list is
        // returned rather than null.
        if (values == null || (values.length == 1 && "".equals(values[0]))) { //$NON-NLS-1$
          return new ArrayList(0);
        } else {
          // Arrays.asList gives a fixed-size list backed by the array, so adding or removing
          // elements fails.
          return Arrays.asList(values);
        }
    }
}
