package com.belbelio.libs.oif.cm;

/**
 * A value of an enum attribute: one of the attribute's values (a String).
 */
public class CMEnumValue extends CMAttributeValue {

	/**
	 * Creates the value of an attribute of a content.
	 */
	CMEnumValue(CMDetailedContent content, String name, Object value) {
		super(content, name, value);
	}
}
