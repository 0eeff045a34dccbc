package com.belbelio.libs.jif;

import com.belbelio.libs.util.XmlConfig;
import com.belbelio.libs.xmlapi.XMLAPICalendar;
import com.belbelio.libs.xmlapi.XMLAPIClient;
import com.belbelio.libs.xmlapi.XMLAPIConfig;
import com.belbelio.libs.xmlapi.XMLAPIException;
import com.belbelio.libs.xmlapi.XMLAPIServerAnswerException;
import com.belbelio.libs.xmlapi.XMLAPISyntaxException;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Access to a configuration of the CM: a tree of elements addressed by dotted keys such as
 * <code>gui.webDav</code>. The actions are <code>X-getElements</code> and
 * <code>X-getTexts</code> with the parameter <code>key</code>, and <code>X-parseDate</code> with
 * the parameter <code>input</code>.
 */
public abstract class ConfigAccessor extends RemoteObjectAccessor {

	private static final int STATUS_NO_ENTRY_FOUND = 60001;

	/**
	 * Creates an accessor.
	 *
	 * @param config the XML API configuration
	 * @param client the client
	 */
	public ConfigAccessor(XMLAPIConfig config, XMLAPIClient client) {
		super(config, client);
	}

	/**
	 * Returns the configuration subtree at a key, as the root of a document of its own whose
	 * element is named after the last part of the key. A key the CM does not have gives an
	 * XmlConfig without element, whose getters throw a ConfigException.
	 *
	 * @param key the dotted key
	 * @return the subtree
	 */
	public XmlConfig getElements(String key) throws XMLAPIException {
		Element result;
		try {
			result = (Element) performAction(null, "getElements", new Object[] {"key", key}, Element.class);
		} catch (XMLAPIServerAnswerException e) {
			if (e.getErrorCode() == STATUS_NO_ENTRY_FOUND) {
				return new XmlConfig(null);
			}
			throw e;
		}
		return new XmlConfig(copyAsRoot(result, key.substring(key.lastIndexOf('.') + 1)));
	}

	/**
	 * Returns the configuration subtrees at several keys, as {@link #getElements(String)} does.
	 *
	 * @param keys the dotted keys
	 * @return one XmlConfig per key, in order
	 */
	public List getElements(List keys) throws XMLAPIException {
		List configs = new ArrayList(keys.size());
		for (Iterator i = keys.iterator(); i.hasNext();) {
			configs.add(getElements((String) i.next()));
		}
		return configs;
	}

	/**
	 * Returns the text of the configuration entry at a key.
	 *
	 * @param key the dotted key
	 * @return the text, or null if the CM has no such entry
	 */
	public String getTexts(String key) throws XMLAPIException {
		try {
			return (String) performAction(null, "getTexts", new Object[] {"key", key}, String.class);
		} catch (XMLAPIServerAnswerException e) {
			if (e.getErrorCode() == STATUS_NO_ENTRY_FOUND) {
				return null;
			}
			throw e;
		}
	}

	/**
	 * Parses a date as a user typed it, in the format the configuration sets.
	 *
	 * @param input the typed date
	 * @return the date
	 * @throws XMLAPIServerAnswerException if the CM cannot parse the input
	 */
	public XMLAPICalendar parseDate(String input) throws XMLAPIException {
		return (XMLAPICalendar) performAction(null, "parseDate", new Object[] {"input", input},
				XMLAPICalendar.class);
	}

	/**
	 * Copies the children of an answer element under a new root element in a new document, so
	 * that the configuration can be changed and sent back on its own.
	 *
	 * @param source the element whose children are copied
	 * @param rootName the name of the new root
	 * @return the new root
	 */
	protected static Element copyAsRoot(Element source, String rootName) throws XMLAPISyntaxException {
		Document document;
		try {
			document = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
		} catch (ParserConfigurationException e) {
			throw new XMLAPISyntaxException(e.getMessage());
		}
		Element root = document.createElement(rootName);
		document.appendChild(root);
		NodeList nodes = source.getChildNodes();
		for (int i = 0; i < nodes.getLength(); i++) {
			root.appendChild(document.importNode(nodes.item(i), true));
		}
		return root;
	}
}
