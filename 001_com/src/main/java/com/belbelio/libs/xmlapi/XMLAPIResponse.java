package com.belbelio.libs.xmlapi;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.w3c.dom.Element;

/**
 * The answer to one request: one or more codes, e.g. one per object fetched.
 */
public class XMLAPIResponse {

	private final List _codes = new ArrayList();

	/**
	 * Reads a <code>&lt;response&gt;</code> element.
	 */
	XMLAPIResponse(Element element) throws XMLAPISyntaxException {
		for (Iterator i = XMLAPIUtils.getChildren(element, "code").iterator(); i.hasNext();) {
			_codes.add(new XMLAPICode((Element) i.next()));
		}
	}

	/**
	 * Returns the number of codes.
	 */
	public int getCodeCount() {
		return _codes.size();
	}

	/**
	 * Returns the code at the given index.
	 */
	public XMLAPICode getCodeAtIndex(int index) {
		return (XMLAPICode) _codes.get(index);
	}

	/**
	 * Returns the element of the first code; the results are its children.
	 *
	 * @throws XMLAPISyntaxException if the response holds no code
	 */
	public Element getResponseBody() throws XMLAPISyntaxException {
		if (_codes.isEmpty()) {
			throw new XMLAPISyntaxException("response without code");
		}
		return getCodeAtIndex(0).getCodeElement();
	}
}
