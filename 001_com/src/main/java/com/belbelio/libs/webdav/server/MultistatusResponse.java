package com.belbelio.libs.webdav.server;

import java.io.IOException;
import java.io.OutputStream;
import java.io.StringWriter;

import javax.servlet.http.HttpServletResponse;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Result;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * The body of a multistatus answer (status 207): a <code>D:multistatus</code> element in the
 * <code>DAV:</code> namespace, holding one <code>D:response</code> element per resource.
 */
public class MultistatusResponse implements WebDavConstants {

	private static final String PREFIX = "D:";

	private final Document _document;

	/**
	 * Creates an empty multistatus element.
	 */
	public MultistatusResponse() {
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setNamespaceAware(true);
			_document = factory.newDocumentBuilder().newDocument();
		} catch (ParserConfigurationException e) {
			throw new IllegalStateException(e.toString());
		}
		Element root = _document.createElementNS(DAV_NAMESPACE, PREFIX + "multistatus");
		root.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:D", DAV_NAMESPACE);
		_document.appendChild(root);
	}

	/**
	 * Creates an element of the <code>DAV:</code> namespace in this answer, not yet attached.
	 *
	 * @param localName the element's name without prefix, e.g. "response"
	 */
	public Element createDavElement(String localName) {
		return _document.createElementNS(DAV_NAMESPACE, PREFIX + localName);
	}

	/**
	 * Appends an element to the multistatus element.
	 */
	public void appendChild(Element element) {
		_document.getDocumentElement().appendChild(element);
	}

	/**
	 * Appends an empty element of the <code>DAV:</code> namespace to the given element.
	 *
	 * @param parent the element to append to
	 * @param name the new element's name without prefix
	 * @return the new element
	 */
	public static Element addDavElement(Element parent, String name) {
		Element element = parent.getOwnerDocument().createElementNS(DAV_NAMESPACE, PREFIX + name);
		parent.appendChild(element);
		return element;
	}

	/**
	 * Appends an element of the <code>DAV:</code> namespace with the given text to the given
	 * element.
	 *
	 * @param parent the element to append to
	 * @param name the new element's name without prefix
	 * @param text the element's text
	 * @return the new element
	 */
	public static Element addDavElement(Element parent, String name, String text) {
		Element element = addDavElement(parent, name);
		element.appendChild(parent.getOwnerDocument().createTextNode(text));
		return element;
	}

	/**
	 * Sends the answer: status 207 and the XML in UTF-8.
	 */
	public void write(HttpServletResponse response) throws IOException {
		response.setStatus(SC_MULTI_STATUS);
		response.setContentType("text/xml; charset=\"utf-8\"");
		OutputStream out = response.getOutputStream();
		serialize(new StreamResult(out));
		out.flush();
	}

	/**
	 * Returns the XML of the answer.
	 */
	public String toString() {
		StringWriter writer = new StringWriter();
		try {
			serialize(new StreamResult(writer));
		} catch (IOException e) {
			return e.toString();
		}
		return writer.toString();
	}

	private void serialize(Result result) throws IOException {
		try {
			Transformer transformer = TransformerFactory.newInstance().newTransformer();
			transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
			transformer.transform(new DOMSource(_document), result);
		} catch (TransformerException e) {
			throw new IOException(e.toString());
		}
	}
}
