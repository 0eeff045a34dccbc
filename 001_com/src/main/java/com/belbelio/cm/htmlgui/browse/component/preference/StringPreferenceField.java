package com.belbelio.cm.htmlgui.browse.component.preference;

import com.belbelio.cm.htmlgui.browse.component.EnumField;
import com.belbelio.cm.htmlgui.browse.component.Field;
import com.belbelio.cm.htmlgui.browse.component.TextField;
import com.belbelio.cm.htmlgui.browse.preference.Preference;
import com.belbelio.cm.htmlgui.browse.preference.UserPreferences;
import com.belbelio.libs.i18n.LocalizedMessage;
import com.belbelio.libs.i18n.LocalizedString;

import java.util.List;

/**
 * Preference view component for preferences of type <code>String</code>.
 *
 */
public class StringPreferenceField extends  SinglePreferenceField{
	
	/**
	 * The names and labels of the items the select box is to contain.
	 */
	protected List _items = null;

	/**
	 * Creates an instance for viewing and editing the specified preference. If the <code>items</code>
	 * parameter is <code>null</code>, a text input field will be created (&lt;input type="text"&gt;),
	 * otherwise a select box will be created (&lt;select&gt;&lt;option&gt;&lt;/option&gt;....&lt;/select&gt;).
	 * The preference is expected to be of type <code>String</code>.
	 *
	 * @param preferences  The preference (object) container
	 * @param preferenceName  The name of the preference containing a <code>String</code>
	 * @param localizerBaseName  The base name for resource lookups. Can be <code>null</code> which
	 *                            results in no labels being created for the input fields.
	 * @param items  Item  objects or <code>null</code> if a text input field is to be created
	 */
	public StringPreferenceField(UserPreferences preferences, String preferenceName,
			String localizerBaseName, List items) {
		super(preferences, preferenceName, localizerBaseName);
		// Read only by createInputField during init. Null gives a text field and non-null a select
		// box, and changing it after init does not affect the field already built.
		_items = items;
	}

	/**
	 * Creates an instance for viewing and editing the specified preference. A text input
	 * (&lt;input type="text"&gt;) will be created for editing. The preference is expected to be of
	 * type <code>String</code>.
	 *
	 * @param preferences  The preference (object) container
	 * @param preferenceName  The name of the preference
	 * @param localizerBaseName  The base name for resource lookups. Can be <code>null</code> which
	 *                            results in no labels being created for the input fields.
	 */
	public StringPreferenceField(
			UserPreferences preferences,
			String preferenceName,
			String localizerBaseName) {

		// Null items select the free-text field.
		this(preferences, preferenceName, localizerBaseName, null);
	}


	/**
	 * Creates an input field for editing and viewing the preference. If <code>_items</code>
	 * is not null a selectboard allows selecting one item in this list - otherwise a textfield
	 * is created for a free text input.
	 *
	 * @param preference  The preference
	 * @param localizerBaseName  The base name for resource lookups
	 *
	 * @return The field created
	 *
	 * @throws NullPointerException If <code>preference</code> is <code>null</code>
	 * @throws IllegalArgumentException If an unsupported preference type was specified
	 */
	protected Field createInputField(Preference preference, String localizerBaseName) {
		Field field;

		// Accepts String or a supertype of it as the preference type; anything else throws.
		if (preference.getType().isAssignableFrom(String.class)) {

			// Without a base name the field gets no label.
			LocalizedString label = null;
			if (localizerBaseName != null) {
				label = new LocalizedMessage(preference.getName(), localizerBaseName);
			}

			if (_items == null) {
				field = new TextField(preference.getName(), label, null);
			} else {
				EnumField enumField = new EnumField(preference.getName(), label, _items);
				// A select box must always have an item chosen.
				enumField.setRequired(true);
				enumField.setWantsTableCellRendering(true);
				field = enumField;
			}

		} else {
			throw new IllegalArgumentException(
					"The preference '" + preference + "' is not of type 'String'.");
		}

		return field;
	}
}
