package com.belbelio.libs.oif.cm;

/**
 * A value of a date attribute (a Date).
 */
public class CMDateValue extends CMAttributeValue {

	/**
	 * Creates the value of an attribute of a content.
	 */
	CMDateValue(CMDetailedContent content, String name, Object value) {
		super(content, name, value);
	}
}
