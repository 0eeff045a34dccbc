package com.belbelio.libs.oif.cm;

/**
 * A value of a multienum attribute: some of the attribute's values (a List of Strings).
 */
public class CMMultiEnumValue extends CMAttributeValue {

	/**
	 * Creates the value of an attribute of a content.
	 */
	CMMultiEnumValue(CMDetailedContent content, String name, Object value) {
		super(content, name, value);
	}
}
