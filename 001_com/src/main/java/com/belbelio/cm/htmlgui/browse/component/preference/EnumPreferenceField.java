/*
 * Preference field that edits an EnumPreference through a required EnumField listing the
 * preference's allowed values, each labelled by a localized message built from the preference name
 * and the value.
 */
package com.belbelio.cm.htmlgui.browse.component.preference;

import com.belbelio.cm.htmlgui.browse.component.EnumField;
import com.belbelio.cm.htmlgui.browse.component.Field;
import com.belbelio.cm.htmlgui.browse.component.StringSelectionItem;
import com.belbelio.cm.htmlgui.browse.preference.EnumPreference;
import com.belbelio.cm.htmlgui.browse.preference.Preference;
import com.belbelio.cm.htmlgui.browse.preference.UserPreferences;
import com.belbelio.libs.i18n.LocalizedMessage;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

public class EnumPreferenceField extends SinglePreferenceField {

    public EnumPreferenceField(UserPreferences preferences, String preferenceName,
            String localizerBaseName) {
        super(preferences, preferenceName, localizerBaseName);
    }

    @Override
    protected Field createInputField(Preference preference, String localizerBaseName) {
        // Only EnumPreference instances are accepted; any other preference fails at once with
        // IllegalArgumentException.
        if (!(preference instanceof EnumPreference)) {
            throw new IllegalArgumentException("The preference '" + preference
                    + "' is not of type 'EnumPreference'.");
        }
        Collection allowedValues = ((EnumPreference) preference).getAllowedValues();
        List items = new ArrayList(allowedValues.size());
        Iterator i = allowedValues.iterator();
        while (i.hasNext()) {
            String value = (String) i.next();
            // The label key is name_value; for example, preference browserName with value x uses
            // browserName_x. The item value stays the raw allowed value.
            items.add(new StringSelectionItem(
                    value,
                     new LocalizedMessage(
                             new StringBuffer().append(preference.getName()).append("_").append(
                                     value).toString(), localizerBaseName), null));
        }
        EnumField f = new EnumField(preference.getName(),
                new LocalizedMessage(preference.getName(), localizerBaseName), items);
        // A value must be chosen, and the field writes its own table cells like the other
        // preference inputs.
        f.setRequired(true);
        f.setWantsTableCellRendering(true);
        return f;
    }

}
