package com.belbelio.cm.htmlgui.browse.component.preference;

import com.belbelio.cm.htmlgui.browse.component.BooleanField;
import com.belbelio.cm.htmlgui.browse.component.Field;
import com.belbelio.cm.htmlgui.browse.preference.Preference;
import com.belbelio.cm.htmlgui.browse.preference.UserPreferences;
import com.belbelio.libs.i18n.LocalizedMessage;
import com.belbelio.libs.i18n.LocalizedString;

/**
 * This <code>PreferenceField</code> takes a preference of type <code>Boolean</code> to
 * offer as a true/false option.
 *
 * @see com.belbelio.cm.htmlgui.browse.preference.Preference
 */
public class BooleanPreferenceField extends SinglePreferenceField {
    private final boolean _negateValue;
    
    /**
     * Create a new <code>BooleanPreferenceField</code> that displays the preference with the given
     * name. If a non-<code>null</code> base name for localizing the label is given,
     * the label is looked up as the value of preference.getName().
     *
     * @param preferences        the currently active user preferences
     * @param preferenceName     the name of the preference to edit
     * @param localizerBaseName  a base name to be used for localization
     * @param negateValue  inverts the meaning of the preference's boolean value
     */
    public BooleanPreferenceField(UserPreferences preferences, String preferenceName,
            String localizerBaseName, boolean negateValue)
    {
        super(preferences, preferenceName, localizerBaseName);
        _negateValue = negateValue;
    }

    /**
     * {@inheritDoc}
     */
    protected Field createInputField(Preference preference, String localizerBaseName) {
        // Accepts a declared type of Boolean or any supertype of it, such as Object.
        if (!preference.getType().isAssignableFrom(Boolean.class)) {
            throw new IllegalArgumentException("The preference '" + preference
                    + "' is not of type 'Boolean'.");
        }

        LocalizedString label = null;
        if (localizerBaseName != null) {
            // Without a base name the field has no label. Otherwise the preference name is the
            // message key.
            label = new LocalizedMessage(preference.getName(), localizerBaseName);
        }
        final BooleanField field = new BooleanField(
            preference.getName(), label, _negateValue ? Boolean.TRUE : Boolean.FALSE);
        field.setWantsTableCellRendering(true);
        return field;
    }

    /**
     * This method negates the value of the preference before returning it to account the
     * <code>_negateValue</code> variable if <code>_negateValue</code> is <code>true</code>.
     *
     * {@inheritDoc}
     */
    protected Object getFieldValue() {
        // Converts the displayed value back to the stored one. With negation, a checked box (TRUE)
        // stores FALSE.
        Boolean value = (Boolean) super.getFieldValue();
        if (_negateValue) value = !value.booleanValue() ? Boolean.TRUE : Boolean.FALSE;
        return value;
    }

    /**
     * This method negates the <code>preferenceValue</code> wich is then
     * set as value for the preference if <code>_negateValue</code> is <code>true</code>.
     *
     * {@inheritDoc}
     */
    protected void setFieldValue(Object preferenceValue) {
        // An unset preference counts as false. With negation it therefore shows as checked.
        preferenceValue = (preferenceValue == null) ? Boolean.FALSE : (Boolean) preferenceValue;
        if (_negateValue) {
            preferenceValue =
                !((Boolean) preferenceValue).booleanValue() ? Boolean.TRUE : Boolean.FALSE;
        }
        super.setFieldValue(preferenceValue);
    }
}
