package com.belbelio.cm.htmlgui.browse.component.preference;

import com.belbelio.cm.htmlgui.browse.component.EnumField;
import com.belbelio.cm.htmlgui.browse.component.Field;
import com.belbelio.cm.htmlgui.browse.component.StringSelectionItem;
import com.belbelio.cm.htmlgui.browse.preference.Preference;
import com.belbelio.cm.htmlgui.browse.preference.UserPreferences;
import com.belbelio.libs.i18n.LocalizedMessage;
import com.belbelio.libs.i18n.LocalizedString;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Edits a List preference as an ordering. The user picks which item comes first, and the remaining
 * entries keep their stored order.
 */
public class OrderPreferenceField extends StringPreferenceField {

	/**
	 * Creates an instance for viewing and editing the specified preference. A select box will be
	 * created (&lt;select&gt;&lt;option&gt;&lt;/option&gt;....&lt;/select&gt;).
	 * The preference is expected to be of type <code>List</code>.
	 *
	 * @param preferences  The preference (object) container
	 * @param preferenceName  The name of the preference containing a <code>List</code>
	 * @param localizerBaseName  The base name for resource lookups. Can be <code>null</code> which
	 *                            results in no labels being created for the input fields.
	 * @param items  Item  objects the select box is to contain
	 */
	public OrderPreferenceField(
			UserPreferences preferences,
			String preferenceName,
			String localizerBaseName,
			List items) {
				// The items become the select box options; their values are matched against the
				// stored list entries.
				super(preferences, preferenceName, localizerBaseName, items);
	}
	
	/**
	 * Creates an input field for editing and viewing the preference. A selectboard allows
	 * selecting one item in <code>_items</code>.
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

		// Unlike its superclass, this field requires a List preference even though the field
		// itself edits a single String.
		if (preference.getType().isAssignableFrom(List.class)) {

			// A null base name leaves the field without a label.
			LocalizedString label = null;
			if (localizerBaseName != null) {
				label = new LocalizedMessage(preference.getName(), localizerBaseName);
			}

			EnumField enumField = new EnumField(preference.getName(), label, _items);
			enumField.setRequired(true);
			enumField.setWantsTableCellRendering(true);
			field = enumField;

		} else {
			throw new IllegalArgumentException(
					"The preference '" + preference + "' is not of type 'List'.");
		}

		return field;
	}

	/**
	 * @see com.belbelio.cm.htmlgui.browse.component.preference.SinglePreferenceField#getFieldValue()
	 * @see #setFieldValue(Object preferenceValue)
	 */
	@Override
	protected Object getFieldValue() {
		String value = (String)((Field)_inputFields.get(0)).getFieldValue();
		
		// The stored list is copied so the preference object is not changed in place before set is
		// called. A missing preference throws a NullPointerException.
		List preference = (List)getPreferences().get(_preferenceName);
		List results = new ArrayList(preference.size());
		for (Iterator i = preference.iterator(); i.hasNext(); ) {
			results.add(i.next());
		}
		
		// Moves the selection to the front. For example, stored [b, a, c] with a selected gives
		// [a, b, c]. remove drops only the first occurrence, and a value not in the list simply
		// grows it by one.
		results.remove(value);
		results.add(0,value);
		
		return results;
	}

	/**
	 * @see com.belbelio.cm.htmlgui.browse.component.preference.SinglePreferenceField#setFieldValue(Object)
	 * @see #getFieldValue()
	 */
	@Override
	protected void setFieldValue(Object preferenceValue) {
		List preference = (List)preferenceValue;
		// The first stored entry becomes the selection; an empty list throws
		// NoSuchElementException.
		String top = (String) preference.iterator().next();
		
		List orderedItems = new ArrayList(_items.size());
		List remainingItems = new ArrayList(_items.size());
		
		
		
		// A copy, so removing matched items leaves _items untouched.
		for (Iterator i = _items.iterator(); i.hasNext(); ) {
			remainingItems.add(i.next());
		}
		
		// Items are ordered by the stored list, and unmatched items are appended in their original
		// order. For example, items [x, y, z] with stored [z, x] give [z, x, y]. Stored values
		// without an item are skipped, and a value listed twice adds its item twice.
		for (Iterator p=preference.iterator(); p.hasNext(); ) {
			String value = (String)p.next();
			for (Iterator i = _items.iterator(); i.hasNext(); ) {
				StringSelectionItem item = (StringSelectionItem)i.next();
				if (item.getValue().equals(value)) {
					orderedItems.add(item);
					remainingItems.remove(item);
					break;
				}
			}
		}
		
		for (Iterator i = remainingItems.iterator(); i.hasNext(); ) {
			orderedItems.add(i.next());
		}
		((EnumField)_inputFields.get(0)).setItems(orderedItems);
		
		((Field)_inputFields.get(0)).setFieldValue(top);

	}
}
