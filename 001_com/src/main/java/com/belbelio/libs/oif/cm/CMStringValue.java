package com.belbelio.libs.oif.cm;

/**
 * A value of a string attribute (a String), e.g. the title.
 */
public class CMStringValue extends CMAttributeValue {

	/**
	 * Creates the value of an attribute of a content.
	 */
	CMStringValue(CMDetailedContent content, String name, Object value) {
		super(content, name, value);
	}
}
