package com.belbelio.libs.oif.search;

import com.belbelio.libs.i18n.LocalizedString;

import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * An operator of the {@link SearchRegistry}: how a condition compares its field with its value,
 * e.g. <code>contains</code> or <code>before</code>. It applies to fields of certain types and
 * takes a value of its value type (<code>string</code>, <code>date</code>, <code>enum</code>,
 * <code>multienum</code>); the values to choose from are its own (e.g. relative dates) or those
 * of the field.
 */
public class Operator {

	private final String _id;
	private final LocalizedString _label;
	private final String _valueType;
	private final Set _fieldTypes;
	private final Map _values;
	private final boolean _relativeDate;

	/**
	 * Creates the operator.
	 *
	 * @param fieldTypes the types of the fields it applies to
	 * @param values value to title (LocalizedString) of its own values, or null
	 * @param relativeDate whether its values are relative dates (see
	 *        {@link RelativeDateValueContainer})
	 */
	Operator(String id, LocalizedString label, String valueType, Collection fieldTypes, Map values,
			boolean relativeDate) {
		_id = id;
		_label = label;
		_valueType = valueType;
		_fieldTypes = new HashSet(fieldTypes);
		_values = values;
		_relativeDate = relativeDate;
	}

	/**
	 * Returns the id, which names the operator in conditions.
	 */
	public String getId() {
		return _id;
	}

	/**
	 * Returns the label.
	 */
	public LocalizedString getLabel() {
		return _label;
	}

	/**
	 * Returns the type of the value the operator takes with the given field.
	 */
	public String getValueType(AbstractField field) {
		return _valueType;
	}

	/**
	 * Returns the values to choose from with the given field (value to LocalizedString title):
	 * the operator's own, else the field's; null if the value is not chosen from a list. The
	 * same field gives the same map.
	 */
	public Map getValues(AbstractField field) {
		if (!"enum".equals(_valueType) && !"multienum".equals(_valueType)) {
			return null;
		}
		return _values != null ? _values : field.getValues();
	}

	/**
	 * Tells whether the operator applies to the field in searches of the given entity.
	 *
	 * @param entityName e.g. <code>obj</code>, or null for the full-text search
	 */
	public boolean isAvailableFor(AbstractField field, String entityName) {
		return _fieldTypes.contains(field.getType()) && field.isValidFor(entityName);
	}

	/**
	 * Tells whether the values are relative dates.
	 */
	boolean isRelativeDate() {
		return _relativeDate;
	}
}
