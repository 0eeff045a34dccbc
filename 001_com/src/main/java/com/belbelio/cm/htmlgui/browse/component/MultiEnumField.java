/*
 * Adapts the shared selection field into a multi-select field whose value is a collection, passed
 * through the base class's value list on both write and read.
 */
package com.belbelio.cm.htmlgui.browse.component;

import com.belbelio.libs.i18n.LocalizedString;

import java.util.Collection;
import java.util.Collections;
import java.util.List;

public class MultiEnumField extends AbstractSelectionField {
	public MultiEnumField(String name, LocalizedString label, List items) {
		super(name, label, items);
		// Enabled in the constructor, so every instance accepts several selections.
		setMultipleSelectionsAllowed(true);
	}
	public boolean hasFieldValue() {
		// Always true, whatever is currently selected.
		return true;
	}
	public void setFieldValue(Object value) {
		// A null value clears the selection; any other value that is not a Collection is rejected.
		if (value == null) {
			super.setValues(Collections.EMPTY_LIST);
		} else if (value instanceof Collection) {
			super.setValues((Collection)value);
		} else {
			throw new IllegalArgumentException("Unsupported value '"
					+ value + "' of type '" + value.getClass().getName()
					+ "'. Excepted a Collection.");
		}
	}
	public Object getFieldValue() {
		return super.getValues();
	}
}
