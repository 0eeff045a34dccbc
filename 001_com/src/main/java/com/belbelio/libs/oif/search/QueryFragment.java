package com.belbelio.libs.oif.search;

import java.util.Arrays;

/**
 * One condition of a {@link GenericQuery}: a field, an operator and a value (a String, a String
 * array for several values, or a Date).
 */
public class QueryFragment {

	private final AbstractField _field;
	private final Operator _operator;
	private Object _value;

	/**
	 * Creates the condition without a value.
	 */
	QueryFragment(AbstractField field, Operator operator) {
		_field = field;
		_operator = operator;
	}

	/**
	 * Returns the field.
	 */
	public AbstractField getField() {
		return _field;
	}

	/**
	 * Returns the operator.
	 */
	public Operator getOperator() {
		return _operator;
	}

	/**
	 * Returns the value, or null.
	 */
	public Object getValue() {
		return _value;
	}

	/**
	 * Sets the value: a String, a String array, a Date, or null for none.
	 */
	public void setValue(Object value) {
		_value = value;
	}

	/**
	 * Returns the type of the value: <code>string</code>, <code>date</code>, <code>enum</code>
	 * or <code>multienum</code>.
	 */
	public String getValueType() {
		return _operator.getValueType(_field);
	}

	/**
	 * Returns the values to choose from (value to title), or null.
	 */
	public Object getValues() {
		return _operator.getValues(_field);
	}

	/**
	 * Tells whether the condition has a value: not null, not empty.
	 */
	boolean isSet() {
		return _value != null && !"".equals(_value)
				&& !(_value instanceof String[] && ((String[]) _value).length == 0);
	}

	/**
	 * Returns field, operator and value, e.g. <code>title contains news</code>.
	 */
	public String toString() {
		Object value = _value instanceof String[] ? Arrays.asList((String[]) _value) : _value;
		return _field.getId() + " " + _operator.getId() + " " + value;
	}
}
