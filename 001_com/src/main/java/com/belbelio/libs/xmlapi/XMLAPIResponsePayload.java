package com.belbelio.libs.xmlapi;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * The answer to a request payload: one response per request, in request order, or a single
 * payload-level code when the payload as a whole was refused (e.g. authentication).
 */
public class XMLAPIResponsePayload {

	private final List _responses = new ArrayList();
	private XMLAPICode _payloadLevelCode;

	/**
	 * Reads a response document.
	 *
	 * @throws XMLAPISyntaxException if the document is not a payload
	 */
	XMLAPIResponsePayload(Document document) throws XMLAPISyntaxException {
		Element root = document.getDocumentElement();
		if (!"payload".equals(root.getNodeName())) {
			throw new XMLAPISyntaxException("answer is <" + root.getNodeName() + ">, not <payload>");
		}
		for (Iterator i = XMLAPIUtils.getChildren(root).iterator(); i.hasNext();) {
			Element child = (Element) i.next();
			if ("response".equals(child.getNodeName())) {
				_responses.add(new XMLAPIResponse(child));
			} else if ("code".equals(child.getNodeName()) && _payloadLevelCode == null) {
				_payloadLevelCode = new XMLAPICode(child);
			}
		}
	}

	/**
	 * Returns the number of responses.
	 */
	public int getResponseCount() {
		return _responses.size();
	}

	/**
	 * Returns the response to the request at the given index.
	 *
	 * @throws XMLAPISyntaxException if there is no such response
	 */
	public XMLAPIResponse getResponseByIndex(int index) throws XMLAPISyntaxException {
		if (index < 0 || index >= _responses.size()) {
			throw new XMLAPISyntaxException("no response " + index + " in an answer with "
					+ _responses.size() + (_payloadLevelCode == null ? "" : ", " + _payloadLevelCode));
		}
		return (XMLAPIResponse) _responses.get(index);
	}

	/**
	 * Returns the code of an error of the whole payload, or null if there is none.
	 */
	public XMLAPICode getPayloadLevelCode() {
		return _payloadLevelCode;
	}
}
