package com.belbelio.libs.jif;

/**
 * A property value sent together with its declared type (<code>string</code>, <code>enum</code>,
 * <code>multienum</code>, <code>date</code>, ...), for properties whose type the CM cannot tell
 * from the name alone, such as external user attributes.
 */
public class PropertyValue {

	private final String _type;

	private final Object _value;

	/**
	 * Creates a typed value.
	 *
	 * @param type the declared type
	 * @param value the value
	 */
	public PropertyValue(String type, Object value) {
		_type = type;
		_value = value;
	}

	/**
	 * Returns the declared type.
	 */
	public String getType() {
		return _type;
	}

	/**
	 * Returns the value.
	 */
	public Object getValue() {
		return _value;
	}
}
