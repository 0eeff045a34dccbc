package com.belbelio.libs.xmlapi;

import org.w3c.dom.Element;

/**
 * One <code>&lt;request&gt;</code> of a payload: a sequence of command elements such as
 * <code>obj-where</code> followed by <code>obj-get</code>. Its answer is the response at the
 * same index.
 */
public class XMLAPIRequest {

	private final Element _element;

	XMLAPIRequest(Element element) {
		_element = element;
	}

	/**
	 * Appends a command element with the given name and returns it.
	 */
	public Element createAndRegisterElement(String name) {
		return XMLAPIUtils.addElement(_element, name);
	}
}
