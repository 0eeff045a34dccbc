package com.belbelio.cm.htmlgui.browse.component.preference;

import com.belbelio.cm.htmlgui.browse.component.Field;
import com.belbelio.cm.htmlgui.browse.object.ObjectField;
import com.belbelio.cm.htmlgui.browse.object.ObjectNodeFilter;
import com.belbelio.cm.htmlgui.browse.preference.Preference;
import com.belbelio.cm.htmlgui.browse.preference.UserPreferences;
import com.belbelio.libs.i18n.LocalizedMessage;
import com.belbelio.libs.i18n.LocalizedString;
import com.belbelio.libs.oif.cm.CMObjectHandle;
import com.belbelio.libs.oif.cm.CMObjectManager;
import com.belbelio.libs.oif.cm.CMObjectType;

import java.util.Collections;

/**
 * Preference view component for preferences of type <code>String</code> containing the id
 * of a <code>CMObject</code>.
 *
 */
public class ObjectPreferenceField extends  StringPreferenceField {

	/**
	 * The manager used by the input field.
	 */
	private CMObjectManager _manager;

	/**
	 * Creates an instance for viewing and editing the specified preference. The preference is
	 * expected to be of type <code>String</code>.
	 *
	 * @param preferences  The preference (object) container
	 * @param preferenceName  The name of the preference
	 * @param localizerBaseName  The base name for resource lookups
	 * @param manager The manager used by the input field.
	 */
	public ObjectPreferenceField(
			UserPreferences preferences,
			String preferenceName,
			String localizerBaseName,
			CMObjectManager manager) {
		super(preferences, preferenceName, localizerBaseName);
		// Kept for createInputField, which runs later during init rather than here, so the manager
		// must be given at construction.
		_manager = manager;
	}

	/**
	 * Creates an input field for editing and viewing the preference.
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

		// Passes when the preference type is String or a supertype of it, such as Object; any
		// other type throws.
		if (preference.getType().isAssignableFrom(String.class)) {
			LocalizedString label =
					new LocalizedMessage(preference.getName(), localizerBaseName);

			LocalizedString message = new LocalizedMessage(
					preference.getName() + "_select_message", localizerBaseName);
			// The field edits a CMObject chosen through the manager. The preference name doubles
			// as the field name and as the key for both the label and the "_select_message" text.
			ObjectField objectField = new ObjectField(preference.getName(), _manager, label, message);
			ObjectNodeFilter filter = new ObjectNodeFilter(true, false);
			// Only publications can be picked in the field's object browser.
			filter.setAcceptable(Collections.singletonList(CMObjectType.PUBLICATION));
			objectField.setFilter(filter);
			objectField.setRequired(true);
			objectField.setWantsTableCellRendering(true);

			field = objectField;

		} else {
			throw new IllegalArgumentException(
					"The preference '" + preference + "' is not of type 'String'.");
		}

		return field;
	}

	/**
	 * @see com.belbelio.cm.htmlgui.browse.component.preference.SinglePreferenceField#getFieldValue()
	 * @see #setFieldValue(Object preferenceValue)
	 */
	@Override
	protected Object getFieldValue() {
		CMObjectHandle handle;
		// The field holds a CMObjectHandle, but the preference stores only its object id string. A
		// null handle throws a NullPointerException here.
		handle = (CMObjectHandle)((Field)_inputFields.get(0)).getFieldValue();
		return handle.getObjectId();
	}

	/**
	 * @see com.belbelio.cm.htmlgui.browse.component.preference.SinglePreferenceField#setFieldValue(Object)
	 * @see #getFieldValue()
	 */
	@Override
	protected void setFieldValue(Object preferenceValue) {
		((ObjectField)_inputFields.get(0)).setObjectPath((String)preferenceValue);
	}
}
