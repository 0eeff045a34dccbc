package com.belbelio.libs.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.io.StringWriter;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import com.belbelio.libs.xml.ElementNotFoundException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Reads an XHTML document and keeps the text of its title and the markup inside its body. The
 * document type is not fetched, so only the predefined XML entities may occur.
 */
public class XhtmlTitleAndBodyExtractor {

	private final DocumentBuilder _builder;

	private final Transformer _transformer;

	private String _title;

	private String _body;

	/**
	 * Creates the XML parser and serializer.
	 */
	public XhtmlTitleAndBodyExtractor()
			throws TransformerConfigurationException, ParserConfigurationException {
		_builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
		_builder.setEntityResolver(new EntityResolver() {
			public InputSource resolveEntity(String publicId, String systemId) {
				return new InputSource(new StringReader(""));
			}
		});
		_transformer = TransformerFactory.newInstance().newTransformer();
		_transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
	}

	/**
	 * Parses a document; its title and body are then returned by {@link #getTitleAsString()} and
	 * {@link #getBodyAsString()}.
	 */
	public void parseXhtmlDocumentStream(InputStream in)
			throws SAXException, IOException, TransformerException {
		Document document = _builder.parse(in);
		Element title = getFirstElement(document, "title");
		_title = title == null ? null : title.getTextContent();
		Element body = getFirstElement(document, "body");
		StringWriter markup = new StringWriter();
		if (body != null) {
			for (Node child = body.getFirstChild(); child != null; child = child.getNextSibling()) {
				_transformer.transform(new DOMSource(child), new StreamResult(markup));
			}
		}
		_body = markup.toString();
	}

	private static Element getFirstElement(Document document, String name) {
		NodeList elements = document.getElementsByTagName(name);
		return elements.getLength() == 0 ? null : (Element) elements.item(0);
	}

	/**
	 * Returns the text of the title of the last parsed document.
	 *
	 * @throws ElementNotFoundException if the document has no title, so that the caller keeps
	 *         its own
	 */
	public String getTitleAsString() throws ElementNotFoundException {
		if (_title == null) {
			throw new ElementNotFoundException("The document has no title");
		}
		return _title;
	}

	/**
	 * Returns the markup inside the body of the last parsed document, empty if it has no body.
	 */
	public String getBodyAsString() {
		return _body;
	}
}
