package com.belbelio.libs.xml;

/**
 * Thrown when an XML document does not have the expected structure.
 */
public class ParseException extends Exception {

	private static final long serialVersionUID = -6150742291637431563L;

	public ParseException(String message) {
		super(message);
	}
}
