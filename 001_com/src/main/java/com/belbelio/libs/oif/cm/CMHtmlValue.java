package com.belbelio.libs.oif.cm;

/**
 * A value of an html attribute (a String holding HTML), or the body of an HTML content.
 */
public class CMHtmlValue extends CMTextValue {

	/**
	 * Creates the value of an attribute of a content.
	 */
	CMHtmlValue(CMDetailedContent content, String name, String value) {
		super(content, name, value);
	}

	/**
	 * Returns true: the value is HTML.
	 */
	public boolean containsMarkup() {
		return true;
	}
}
