package com.belbelio.libs.oif.cm;

import com.belbelio.libs.oif.OifException;

/**
 * The value of one attribute of a content. The kind of value is told by the subclass; the
 * native value is a String (string, text, html, enum), a Date (date), a List of Strings
 * (multienum) or a List of {@link CMLinkData} (link list). Changes made with
 * {@link #setValue(Object)} are stored with the content if it is a {@link CMModifiableContent}.
 */
public class CMAttributeValue {

	private final CMDetailedContent _content;
	private final String _name;
	private Object _value;
	private boolean _changed;

	/**
	 * Creates the value of an attribute of a content.
	 */
	CMAttributeValue(CMDetailedContent content, String name, Object value) {
		_content = content;
		_name = name;
		_value = value;
	}

	/**
	 * Returns the name of the attribute; the body is <code>blob</code>.
	 */
	public String getName() {
		return _name;
	}

	/**
	 * Returns the content the value belongs to.
	 */
	public CMDetailedContent getContent() {
		return _content;
	}

	/**
	 * Returns the native value (see the class comment), or null if the attribute is not set.
	 */
	public Object getDisplayValue() {
		return _value;
	}

	/**
	 * Returns the value for an edit field: the native value.
	 */
	public Object getEditableValue() throws OifException {
		return _value;
	}

	/**
	 * Replaces the value with a native value of the same kind.
	 */
	public void setValue(Object value) {
		_value = value;
		_changed = true;
	}

	/**
	 * Tells whether the value is HTML.
	 */
	public boolean containsMarkup() {
		return false;
	}

	/**
	 * Tells whether the value was changed.
	 */
	boolean isChanged() {
		return _changed;
	}

	/**
	 * Returns the value as it is sent to the CM.
	 */
	Object getWireValue() {
		return _value;
	}
}
