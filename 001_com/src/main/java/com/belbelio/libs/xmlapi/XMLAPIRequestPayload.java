package com.belbelio.libs.xmlapi;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * A request payload: the <code>&lt;payload&gt;</code> element with the client's configuration in
 * its attributes and one <code>&lt;request&gt;</code> per registered request. The client adds the
 * credentials when it sends the payload.
 */
public class XMLAPIRequestPayload {

	private final Document _document;
	private final Element _root;

	/**
	 * Creates an empty payload for the given configuration.
	 *
	 * @throws XMLAPISyntaxException if no XML document can be created
	 */
	public XMLAPIRequestPayload(XMLAPIConfig config) throws XMLAPISyntaxException {
		try {
			_document = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
		} catch (ParserConfigurationException e) {
			throw new XMLAPISyntaxException(e.getMessage());
		}
		_root = _document.createElement("payload");
		_document.appendChild(_root);
		setAttribute("app", config.getApplication());
		setAttribute("api-version", config.getApiVersion());
		setAttribute("client", config.getClientName());
		setAttribute("client-version", config.getClientVersion());
	}

	private void setAttribute(String name, String value) {
		if (value != null) {
			_root.setAttribute(name, value);
		}
	}

	/**
	 * Appends a new request to the payload and returns it.
	 */
	public XMLAPIRequest createAndRegisterRequest() {
		return new XMLAPIRequest(XMLAPIUtils.addElement(_root, "request"));
	}

	/**
	 * Creates an empty element of this payload's document, not yet appended anywhere.
	 */
	public Element createElement(String name) {
		return _document.createElement(name);
	}

	/**
	 * Creates an element with the given text, not yet appended anywhere.
	 */
	public Element createTextElement(String name, String text) {
		Element element = createElement(name);
		element.appendChild(_document.createTextNode(text));
		return element;
	}

	/**
	 * Returns a copy of the payload document with the credentials in front of the requests; null
	 * values are left out. The payload itself stays unchanged.
	 */
	Document createDocumentToSend(String login, String password, String session) {
		Document document = (Document) _document.cloneNode(true);
		Element root = document.getDocumentElement();
		Node first = root.getFirstChild();
		insertText(root, first, "login", login);
		insertText(root, first, "password", password);
		insertText(root, first, "session", session);
		return document;
	}

	private static void insertText(Element root, Node before, String name, String text) {
		if (text != null) {
			Element element = root.getOwnerDocument().createElement(name);
			element.appendChild(root.getOwnerDocument().createTextNode(text));
			root.insertBefore(element, before);
		}
	}
}
