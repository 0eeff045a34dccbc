package com.belbelio.cm.htmlgui.browse.component;

import com.belbelio.libs.i18n.LocalizedMessage;
import com.belbelio.libs.i18n.LocalizedString;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * An enumeration field which has predefined values which are
 * dates.
 */
public class PredefinedDateField extends EnumField {

    // value of the choice that lets the user enter the date by hand
    private static final String USER_INPUT = "(user_input)";

    /**
     * Predefined item values use four digits for the year, then two for the month and two for the
     * day, with no separators.
     */
    public static final String FORMAT_ISO_DATE = "yyyyMMdd";
    private static final LocalizedString USER_INPUT_LABEL = new LocalizedMessage("predefinedDate_empty", "com.belbelio.cm.htmlgui.browse.localizer");

    private final DateField _dateField;

    /**
     * Creates a new predefined date field.
     *
     * @param predefined list of selection items with ISO date strings
     * as values
     */
    public PredefinedDateField(String name, LocalizedString label, SimpleDateFormat format, List predefined) {
        super(name, label, predefined);
        // Hand entry uses the caller's display format. Predefined values are always parsed with
        // FORMAT_ISO_DATE.
        _dateField = new DateField("dateInput", null, format);
        add(_dateField);
        // The items are copied so the caller's list is not changed when the hand-entry choice is
        // appended as the last item.
        List choices = new ArrayList(predefined);
        choices.add(new DrawableSelectionItem(USER_INPUT, _dateField, USER_INPUT_LABEL));
        setItems(choices);
    }

    public void setFieldValue(Object value) {
        // A Date always selects the hand-entry choice, even if it equals a predefined date.
        if (value instanceof Date) {
            _dateField.setFieldValue(value);
            super.setValues(Collections.singletonList(USER_INPUT));
        } else if (value == null) {
            // Null clears the selection. Any other type, including an ISO string, is rejected.
            super.setValues(null);
        } else throw new IllegalArgumentException("unsupported value " + value + " of class " + value.getClass().getName());
    }

    /**
     * @return If a predefined value is chosen, the date parsed from its
     * ISO date string. If the user chose to set the date by hand, the content
     * of the {@link com.belbelio.cm.htmlgui.browse.component.DateField DateField}
     * is returned as fieldValue.
     */
    public Object getFieldValue() {
        if (userInputIsSelected()) {
            return _dateField.getFieldValue();
        } else {
            String value = (String) super.getFieldValue();
            if (value == null) {
                return null;
            }
            try {
                return new SimpleDateFormat(FORMAT_ISO_DATE).parse(value);
            } catch (ParseException ex) {
                // A malformed predefined value surfaces as IllegalArgumentException.
                throw new IllegalArgumentException("Not a ISO date: " + value);
            }
        }
    }

    /** Validates the input of the DateField if the user chose to set
     * a custom date by hand.
     */
    public boolean validateInput() {
        // A predefined choice needs no check, hand entry does. Nothing chosen is valid only when
        // the field is optional (the date field is required exactly when this field is).
        setValidated(true);
        if (super.getFieldValue() == null) {
            return !_dateField.isRequired();
        }
        return userInputIsSelected() ? _dateField.validateInput() : true;
    }

    /** Decides if the user chose to set the date by hand or if a predefined date was chosen. */
    private boolean userInputIsSelected() {
        return USER_INPUT.equals(super.getFieldValue());
    }

    public void setRequired(boolean required) {
        // The hand-entry date field is required whenever the whole field is.
        _dateField.setRequired(required);
        super.setRequired(required);
    }
}
