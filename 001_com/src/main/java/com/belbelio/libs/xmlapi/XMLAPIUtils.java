package com.belbelio.libs.xmlapi;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.codec.binary.Base64;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * DOM helpers and the value codec of the XML API.
 * <p>
 * Values are the content of an element: text for scalars (booleans as <code>1</code>/<code>0</code>,
 * dates as <code>yyyyMMddHHmmss</code> in UTC), <code>&lt;listitem&gt;</code> children for lists,
 * <code>&lt;dictitem&gt;&lt;key/&gt;&lt;value/&gt;&lt;/dictitem&gt;</code> children for maps,
 * base64 text with <code>encoding="base64"</code> for binary data, an empty element with a
 * <code>ticket</code> attribute for streams, and an empty element for no value. The wire form does
 * not tell the type, so decoding takes the expected class.
 */
public class XMLAPIUtils {

	private static final String LIST_ITEM = "listitem";
	private static final String DICT_ITEM = "dictitem";
	private static final String DICT_KEY = "key";
	private static final String DICT_VALUE = "value";
	private static final String ATTR_ENCODING = "encoding";
	private static final String ENCODING_BASE64 = "base64";
	private static final String ATTR_TICKET = "ticket";
	private static final String ATTR_USER = "user";
	private static final String ATTR_SYSTEM = "system";
	private static final String ATTR_TYPE = "type";

	private XMLAPIUtils() {
	}

	/**
	 * A new empty document.
	 */
	static Document newDocument() {
		try {
			return DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
		} catch (ParserConfigurationException e) {
			throw new IllegalStateException(e.getMessage());
		}
	}

	/**
	 * Appends an empty element to the parent and returns it.
	 */
	public static Element addElement(Element parent, String name) {
		Element element = parent.getOwnerDocument().createElement(name);
		parent.appendChild(element);
		return element;
	}

	/**
	 * Appends an element with the given text (none for null) to the parent and returns it.
	 */
	public static Element addElement(Element parent, String name, String text) {
		Element element = addElement(parent, name);
		if (text != null) {
			element.appendChild(parent.getOwnerDocument().createTextNode(text));
		}
		return element;
	}

	/**
	 * Returns the element children.
	 */
	public static List getChildren(Element parent) {
		return getChildren(parent, null);
	}

	/**
	 * Returns the element children with the given name (all for null).
	 */
	public static List getChildren(Element parent, String name) {
		List result = new ArrayList();
		NodeList nodes = parent.getChildNodes();
		for (int i = 0; i < nodes.getLength(); i++) {
			Node node = nodes.item(i);
			if (node.getNodeType() == Node.ELEMENT_NODE
					&& (name == null || name.equals(node.getNodeName()))) {
				result.add(node);
			}
		}
		return result;
	}

	/**
	 * Returns the first child element with the given name.
	 *
	 * @throws XMLAPISyntaxException if there is none
	 */
	public static Element getExistingChild(Element parent, String name) throws XMLAPISyntaxException {
		List children = getChildren(parent, name);
		if (children.isEmpty()) {
			throw new XMLAPISyntaxException("missing <" + name + "> in <" + parent.getNodeName() + ">");
		}
		return (Element) children.get(0);
	}

	/**
	 * Returns the text of the named child, "" for an empty element and null when the child is
	 * missing (a property that was not asked for).
	 */
	public static String processElementAsString(Element parent, String name)
			throws XMLAPISyntaxException {
		List children = getChildren(parent, name);
		return children.isEmpty() ? null : ((Element) children.get(0)).getTextContent();
	}

	/**
	 * Returns the named child as a calendar, or null when the child is missing or empty.
	 *
	 * @throws XMLAPISyntaxException if the child holds no valid time
	 */
	public static XMLAPICalendar processElementAsCalendar(Element parent, String name)
			throws XMLAPISyntaxException {
		List children = getChildren(parent, name);
		if (children.isEmpty()) {
			return null;
		}
		XMLAPICalendar calendar =
				(XMLAPICalendar) decodeElement((Element) children.get(0), XMLAPICalendar.class);
		return calendar.isEmpty() ? null : calendar;
	}

	/**
	 * Appends an element with the given name that holds the encoded value, and returns it.
	 *
	 * @throws IllegalArgumentException for a value of a type the codec does not know
	 */
	public static Element encodeValue(Element parent, String name, Object value) {
		Element element = addElement(parent, name);
		Document document = parent.getOwnerDocument();
		if (value == null) {
			return element;
		}
		if (value instanceof String || value instanceof Number) {
			element.appendChild(document.createTextNode(value.toString()));
		} else if (value instanceof Boolean) {
			element.appendChild(document.createTextNode(((Boolean) value).booleanValue() ? "1" : "0"));
		} else if (value instanceof XMLAPICalendar) {
			element.appendChild(document.createTextNode(value.toString()));
		} else if (value instanceof Date) {
			element.appendChild(document.createTextNode(
					XMLAPICalendar.createWireFormat().format((Date) value)));
		} else if (value instanceof Collection) {
			for (Iterator i = ((Collection) value).iterator(); i.hasNext();) {
				encodeValue(element, LIST_ITEM, i.next());
			}
		} else if (value instanceof Map) {
			for (Iterator i = ((Map) value).entrySet().iterator(); i.hasNext();) {
				Map.Entry entry = (Map.Entry) i.next();
				Element item = addElement(element, DICT_ITEM);
				addElement(item, DICT_KEY, String.valueOf(entry.getKey()));
				encodeValue(item, DICT_VALUE, entry.getValue());
			}
		} else if (value instanceof byte[]) {
			element.setAttribute(ATTR_ENCODING, ENCODING_BASE64);
			element.appendChild(document.createTextNode(
					toAscii(Base64.encodeBase64((byte[]) value))));
		} else if (value instanceof StreamingTicket) {
			element.setAttribute(ATTR_TICKET, ((StreamingTicket) value).getId());
		} else if (value instanceof Element) {
			NodeList nodes = ((Element) value).getChildNodes();
			for (int i = 0; i < nodes.getLength(); i++) {
				element.appendChild(document.importNode(nodes.item(i), true));
			}
		} else {
			throw new IllegalArgumentException("cannot encode " + value.getClass().getName());
		}
		return element;
	}

	/**
	 * Decodes the content of the element as a value of the given class: String, Boolean, Integer,
	 * XMLAPICalendar, List, Map, byte[], StreamingTicket or Element. With null or Object the type
	 * is guessed from the form (ticket, base64, a type attribute date or multienum as sent with a
	 * typed value, list, map, subtree, else text). An empty element
	 * gives "" for String, an empty calendar, list or map, and null otherwise.
	 *
	 * @throws XMLAPISyntaxException if the content does not fit the class
	 * @throws IllegalArgumentException for a class the codec does not know
	 */
	public static Object decodeElement(Element element, Class type) throws XMLAPISyntaxException {
		if (type == null || type == Object.class) {
			return decodeGeneric(element);
		}
		String text = element.getTextContent();
		if (type == String.class) {
			return text;
		}
		if (type == Boolean.class) {
			if (text.length() == 0) {
				return null;
			}
			if ("1".equals(text) || "true".equals(text)) {
				return Boolean.TRUE;
			}
			if ("0".equals(text) || "false".equals(text)) {
				return Boolean.FALSE;
			}
			throw new XMLAPISyntaxException("invalid boolean '" + text + "' in <"
					+ element.getNodeName() + ">");
		}
		if (type == Integer.class) {
			if (text.length() == 0) {
				return null;
			}
			try {
				return Integer.valueOf(text.trim());
			} catch (NumberFormatException e) {
				throw new XMLAPISyntaxException("invalid integer '" + text + "' in <"
						+ element.getNodeName() + ">");
			}
		}
		if (type == XMLAPICalendar.class) {
			return new XMLAPICalendar(text,
					element.hasAttribute(ATTR_USER) ? element.getAttribute(ATTR_USER) : null,
					element.hasAttribute(ATTR_SYSTEM) ? element.getAttribute(ATTR_SYSTEM) : null);
		}
		if (type == List.class) {
			List result = new ArrayList();
			for (Iterator i = getChildren(element, LIST_ITEM).iterator(); i.hasNext();) {
				result.add(decodeGeneric((Element) i.next()));
			}
			return result;
		}
		if (type == Map.class) {
			Map result = new LinkedHashMap();
			for (Iterator i = getChildren(element, DICT_ITEM).iterator(); i.hasNext();) {
				Element item = (Element) i.next();
				result.put(processElementAsString(item, DICT_KEY),
						decodeGeneric(getExistingChild(item, DICT_VALUE)));
			}
			return result;
		}
		if (type == byte[].class) {
			return text.length() == 0 ? null : Base64.decodeBase64(toAsciiBytes(text));
		}
		if (type == StreamingTicket.class) {
			return element.hasAttribute(ATTR_TICKET)
					? new StreamingTicket(element.getAttribute(ATTR_TICKET)) : null;
		}
		if (type == Element.class || type == Node.class) {
			return element;
		}
		throw new IllegalArgumentException("cannot decode " + type.getName());
	}

	private static Object decodeGeneric(Element element) throws XMLAPISyntaxException {
		if (element.hasAttribute(ATTR_TICKET)) {
			return decodeElement(element, StreamingTicket.class);
		}
		if (ENCODING_BASE64.equals(element.getAttribute(ATTR_ENCODING))) {
			return decodeElement(element, byte[].class);
		}
		if ("date".equals(element.getAttribute(ATTR_TYPE))) {
			return decodeElement(element, XMLAPICalendar.class);
		}
		if ("multienum".equals(element.getAttribute(ATTR_TYPE))) {
			return decodeElement(element, List.class);
		}
		List children = getChildren(element);
		if (children.isEmpty()) {
			return element.getTextContent();
		}
		String first = ((Element) children.get(0)).getNodeName();
		if (LIST_ITEM.equals(first)) {
			return decodeElement(element, List.class);
		}
		if (DICT_ITEM.equals(first)) {
			return decodeElement(element, Map.class);
		}
		return element;
	}

	private static String toAscii(byte[] bytes) {
		try {
			return new String(bytes, "US-ASCII");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e.getMessage());
		}
	}

	private static byte[] toAsciiBytes(String text) {
		try {
			return text.getBytes("US-ASCII");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e.getMessage());
		}
	}
}
