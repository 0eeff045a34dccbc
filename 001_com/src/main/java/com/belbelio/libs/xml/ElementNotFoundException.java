package com.belbelio.libs.xml;

/**
 * Thrown when a required XML element is missing.
 */
public class ElementNotFoundException extends ParseException {

	private static final long serialVersionUID = 3357470936371187906L;

	public ElementNotFoundException(String message) {
		super(message);
	}
}
