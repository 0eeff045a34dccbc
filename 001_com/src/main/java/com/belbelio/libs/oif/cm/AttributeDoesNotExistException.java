package com.belbelio.libs.oif.cm;

import com.belbelio.libs.oif.DoesNotExistException;

/**
 * Thrown when an attribute does not exist (any more).
 */
public class AttributeDoesNotExistException extends DoesNotExistException {

	private final String _attributeName;

	/**
	 * Creates the exception with a plain text message and the attribute name that was not found.
	 */
	public AttributeDoesNotExistException(String message, String attributeName) {
		super(message);
		_attributeName = attributeName;
	}

	/**
	 * Returns the attribute name that was not found.
	 */
	public String getAttributeName() {
		return _attributeName;
	}
}
