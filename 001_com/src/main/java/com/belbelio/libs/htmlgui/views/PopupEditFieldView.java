package com.belbelio.libs.htmlgui.views;

import com.belbelio.libs.util.StringUtils;

import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import org.apache.ecs.html.Select;

/**
 * An edit fields for the selecting of values and its display as a pull-down menu.
 * The values are given to the constructor as keys and titles. The keys (the value passed to the constructor as values list)
 * must have the type String. The titles may be any type of object. The titles are displayed
 * in the pull-down menu, the keys are the parameters for which the request toolkit checks. If the values together with
 * their titles have been set by the constructor for the first time, the user cannot change these settings any more.
 *
 * Attention: If you call a modifying method (addEntry, removeEntry) on the keys or value parameter
 * then it will affect this view and may cause serious troubles!
 */
public class PopupEditFieldView extends SelectionEditFieldView {
    // By Default NULL is represented through this special string.
    protected static final String KEY_NULL  = "null";

    // This special String is the default title of KEY_NULL (for null in the popup menu).
    // It is used, if null is passed to the constructor as titleForNull parameter.
    protected static final String DEFAULT_VALUE_FOR_NULL  = "-";

    // Manages, whether null will be an element of the popup.
    private boolean _isNullAllowed;

    // Number of entries displayed at once.
    private int _numberOfRows;

    /** Constructor; the settings by PopupEditFieldView automaitcally apply:
     *   - null is allowed and DEFAULT_VALUE_FOR_NULL is used as title for null of the popup */
    public PopupEditFieldView(String key) {
        this(key, new Vector());
    }

    /**
     * Constructor; the settings by PopupEditFieldView automaitcally apply:
     *  - values are used for titles too
     *  - null is allowed and DEFAULT_VALUE_FOR_NULL is used as title for null of the popup
     */
    public PopupEditFieldView(String key, List<String> values) {
        this (key, values, values);
    }

    /**
     * Constructor; the settings by PopupEditFieldView automaitcally apply:
     *  - values are used for titles too
     *  - if isNullAllowed is true then DEFAULT_VALUE_FOR_NULL is used as title for null of the popup
     */
    public PopupEditFieldView(String key, List<String> values, boolean isNullAllowed) {
        this(key, values, values, isNullAllowed);
    }

    /**
     * Constructor; the settings by PopupEditFieldView automaitcally apply:
     *  - null is allowed and DEFAULT_VALUE_FOR_NULL is used as title for null of the popup
     */
    public PopupEditFieldView(String key, List<String> values, List<String> titles) {
        this(key, values, titles, (String)null);
    }

    /**
     * Constructor; the settings by PopupEditFieldView automaitcally apply:
     *  - if titleForNull is null, then DEFAULT_VALUE_FOR_NULL is used as title for null of the popup
     */
    public PopupEditFieldView(String key, List<String> values, List<String> titles, String titleForNull) {
        super(key, values, titles);
        // This constructor always allows null, so the null entry is always added.
        _setIsNullAllowed(true);
        setNumberOfRows(0);
        addValueForNull(titleForNull);
    }

    /**
    * Constructor; the settings by PopupEditFieldView automaitcally apply:
    *  - if (isNullAllowed is true then DEFAULT_VALUE_FOR_NULL is used as title for null of the popup
    */
    public PopupEditFieldView(String key, List<String> values, List<String> titles, boolean isNullAllowed, boolean sortEntries) {
        super(key, values, titles, sortEntries);
        _setIsNullAllowed(isNullAllowed);
        setNumberOfRows(0);
        if (isNullAllowed) {
            addValueForNull(null);
        }
    }

    /**
    * Constructor; the settings by PopupEditFieldView automaitcally apply:
    *  - if (isNullAllowed is true then DEFAULT_VALUE_FOR_NULL is used as title for null of the popup
    */
    public PopupEditFieldView(String key, List<String> values, List<String> titles, boolean isNullAllowed) {
        this(key, values, titles, isNullAllowed, true);
    }

    /** Returns if null is allowed to be set by the user via the popup menu. */
    public boolean getIsNullAllowed() {
        return _isNullAllowed;
    }

    /**
     * Sets if null is an element of the popup and removes or adds the
     * special value for null accordingly.
     */
    public void setIsNullAllowed(boolean isNullAllowed) {
        _setIsNullAllowed(isNullAllowed);
        // Removes first so that enabling null twice does not add the null entry twice.
        removeValueForNull();
        if (isNullAllowed) {
            addValueForNull(null);
        }
    }

    //VALUE LOGIC:

    // Sets _isNullAllowed to given Booleanvalue. No addRemove-values methods are applied, like it is done by setIsNullAllowed.
    private void _setIsNullAllowed(boolean isNullAllowed) {
        // Sets only the flag. The constructors add the null entry themselves.
        _isNullAllowed = isNullAllowed;
    }

    // POPUP LOGIC:

    /** Returns the number of entries displayed at once */
    public int getNumberOfRows() {
        return _numberOfRows;
    }
    /** Sets the number of entries to display at once */
    public void setNumberOfRows(int numberOfRows) {
        _numberOfRows = numberOfRows;
    }

    // Adds the special key for null with the special title for null to values and value map.
    // If titleForNull is null, then DEFAULT_VALUE_FOR_NULL is used as title for null of the popup
    protected void addValueForNull(String titleForNull) {
        if (titleForNull == null) {
            titleForNull = DEFAULT_VALUE_FOR_NULL;
        }
        addValue(KEY_NULL, titleForNull, 0);
    }

    // Removes the special key for null with the special title for null from values and value map.
    protected void removeValueForNull() {
        getValues().remove(KEY_NULL);
        getValuesMap().remove(KEY_NULL);
    }

    /** Returns if multiple values can be selected in the list. */
    protected boolean isMultipleAllowed() {
        return false;
    }
    /**
     * Returns whether value is selected.
     */
    @Override
    protected boolean getIsValueSelected(String value) {
        boolean result;
        // Checked before the superclass: with null allowed, a null-like value selects only the
        // KEY_NULL option.
        if (getIsNullAllowed() && isValueConsideredNull(getValue())) {
             result = value.equals(KEY_NULL);
        } else {
            result = super.getIsValueSelected(value);
        }
        return result;
    }

    /**
     * Returns a boolean value, whether the value is kind of null.
     */
    @Override
    public boolean isValueConsideredNull(Object value) {
        if (getIsNullAllowed()) {
            // With null allowed, the string "null" also counts as null.
            return super.isValueConsideredNull(value)
                || value.equals(KEY_NULL);
        } else {
            return super.isValueConsideredNull(value);
        }
    }

    /** Returns the title to use for the pull-down menu for value. */
    protected String getTitleForValue(String value) {
        String title = (String)getValuesMap().get(value);
        // The null entry always shows its own title, even the default "-".
        if (value.equals(KEY_NULL)) {
            return title;
        } else if (isValueConsideredNull(title)) {
            return value;
        }
        if (getShowsVerboseOptions()) {
            // Verbose form, for example value "de" with title "German" shows "de (German)".
            return value + " (" + title + ')';
        } else {
            return title;
        }
    }

    // substitution of ECS methods
    // see org.apache.ecs.html.Select

    /** Returns the html representation of one option of the pull-down menu. */
    protected String getOptionElement(String value, boolean isSelected) {
        String title = getTitleForValue(value);
        StringBuffer option = new StringBuffer("<option ");
        if (isSelected) {
            option.append("selected ");
        }
        // Both the key and the title are HTML-encoded before output.
        option.append("value=\"" + StringUtils.getEncodedHTMLString(value) + "\">");
        option.append(StringUtils.getEncodedHTMLString(title));
        return option.toString();
    }

    /**
     * Used to add the current value if this is not an element of the selection.
     */
    protected void addValueNotInValuesToSelectElement(Select select){
        if (getValue() != null ) {
            // Assumes the current value is a String.
            select.addElement(getOptionElement((String)getValue(), true));
        }
    }

    /**
     * Returns the html code of a of a select field.
     */
    @Override
    protected String editableValueAsHTML() {
        // Constructors set the row count to 0.
        Select select = new Select(getRequestParameterName(), getNumberOfRows());
        Iterator<String> valuesIterator = getValues().iterator();
        boolean isValueInValues = false;
        select.setMultiple(isMultipleAllowed());
        while(valuesIterator.hasNext()) {
            String value = valuesIterator.next();
            boolean isSelected = getIsValueSelected(value);
            select.addElement(getOptionElement(value, isSelected));
            if (isSelected) {
                isValueInValues = true;
            }
        }
        // A current value not among the entries is still offered as a selected option, so
        // submitting the form keeps it.
        if (!isValueInValues) {
            addValueNotInValuesToSelectElement(select);
        }
        return select.toString();
    }
}
