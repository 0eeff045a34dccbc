package cmstub;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * DOM helpers and the value codec of the XML API wire format: scalars as text, booleans as 1/0,
 * dates as yyyyMMddHHmmss in UTC, lists as listitem children, maps as dictitem (key, value)
 * children, binaries as base64 or as a {@link Ticket} of a stored stream, configuration subtrees as their element children. The wire form
 * does not say the type of every value, so decoding takes the type from the entity's type map:
 * S string, B boolean, I integer, L list, M map, C date, X XML subtree, null for "guess".
 */
public final class Codec {

	/** String type. */
	public static final String STRING = "S";
	/** Boolean type. */
	public static final String BOOLEAN = "B";
	/** Integer type. */
	public static final String INTEGER = "I";
	/** List type. */
	public static final String LIST = "L";
	/** Map type. */
	public static final String MAP = "M";
	/** Date type. */
	public static final String DATE = "C";
	/** XML subtree type. */
	public static final String XML = "X";

	private static final String LIST_ITEM = "listitem";
	private static final String DICT_ITEM = "dictitem";

	private Codec() {
	}

	/**
	 * Parses an XML document (no DTDs, no external entities).
	 *
	 * @param in the stream to read
	 * @return the document
	 * @throws ApiException with SYNTAX_ERROR when the XML is malformed
	 */
	public static Document parse(InputStream in) throws ApiException {
		try {
			return newBuilder().parse(in);
		} catch (Exception e) {
			throw new ApiException(ApiException.SYNTAX_ERROR, "malformed XML: " + e.getMessage());
		}
	}

	/**
	 * Removes the whitespace-only text nodes between elements (indentation of a file).
	 *
	 * @param node the root of the subtree to clean
	 */
	public static void strip(Node node) {
		for (Node n = node.getFirstChild(); n != null;) {
			Node next = n.getNextSibling();
			if (n.getNodeType() == Node.TEXT_NODE && n.getNodeValue().trim().length() == 0
					&& !children(node).isEmpty()) {
				node.removeChild(n);
			} else if (n instanceof Element) {
				strip(n);
			}
			n = next;
		}
	}

	/**
	 * Creates an empty document.
	 *
	 * @return the new document
	 */
	public static Document newDocument() {
		try {
			return newBuilder().newDocument();
		} catch (Exception e) {
			throw new IllegalStateException(e.toString());
		}
	}

	private static DocumentBuilder newBuilder() throws Exception {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		factory.setExpandEntityReferences(false);
		return factory.newDocumentBuilder();
	}

	/**
	 * Serialises a document as UTF-8.
	 *
	 * @param document the document
	 * @return the bytes
	 */
	public static byte[] serialize(Document document) {
		try {
			Transformer transformer = TransformerFactory.newInstance().newTransformer();
			transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			transformer.transform(new DOMSource(document), new StreamResult(out));
			return out.toByteArray();
		} catch (Exception e) {
			throw new IllegalStateException(e.toString());
		}
	}

	/**
	 * Returns the element children of a node.
	 *
	 * @param parent the node
	 * @return the element children in document order
	 */
	public static List children(Node parent) {
		List result = new ArrayList();
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element) {
				result.add(n);
			}
		}
		return result;
	}

	/**
	 * Returns the first element child with the given name.
	 *
	 * @param parent the node
	 * @param name the element name
	 * @return the child, or null
	 */
	public static Element child(Node parent, String name) {
		for (Iterator i = children(parent).iterator(); i.hasNext();) {
			Element e = (Element)i.next();
			if (e.getNodeName().equals(name)) {
				return e;
			}
		}
		return null;
	}

	/**
	 * Returns the trimmed text content of an element.
	 *
	 * @param e the element
	 * @return its text
	 */
	public static String text(Element e) {
		return e.getTextContent().trim();
	}

	/**
	 * Appends a child element that holds an encoded value.
	 *
	 * @param parent the parent
	 * @param name the element name
	 * @param value the value
	 * @return the new element
	 */
	public static Element append(Element parent, String name, Object value) {
		Element e = parent.getOwnerDocument().createElement(name);
		parent.appendChild(e);
		encodeInto(e, value);
		return e;
	}

	/**
	 * Encodes a value into an (empty) element.
	 *
	 * @param e the element
	 * @param value the value; null gives an empty element
	 */
	public static void encodeInto(Element e, Object value) {
		Document d = e.getOwnerDocument();
		if (value == null) {
			return;
		} else if (value instanceof Boolean) {
			e.setTextContent(((Boolean)value).booleanValue() ? "1" : "0");
		} else if (value instanceof Date) {
			e.setTextContent(formatDate((Date)value));
		} else if (value instanceof Ticket) {
			e.setAttribute("ticket", ((Ticket)value).getId());
		} else if (value instanceof byte[]) {
			e.setAttribute("encoding", "base64");
			e.setTextContent(Base64.getEncoder().encodeToString((byte[])value));
		} else if (value instanceof Collection) {
			for (Iterator i = ((Collection)value).iterator(); i.hasNext();) {
				append(e, LIST_ITEM, i.next());
			}
		} else if (value instanceof Map) {
			for (Iterator i = ((Map)value).entrySet().iterator(); i.hasNext();) {
				Map.Entry entry = (Map.Entry)i.next();
				Element item = append(e, DICT_ITEM, null);
				append(item, "key", entry.getKey());
				append(item, "value", entry.getValue());
			}
		} else if (value instanceof Element) {
			for (Iterator i = children((Element)value).iterator(); i.hasNext();) {
				e.appendChild(d.importNode((Node)i.next(), true));
			}
		} else {
			e.setTextContent(value.toString());
		}
	}

	/**
	 * Decodes an element with a type from a type map.
	 *
	 * @param e the element
	 * @param type one of the type letters, or null to guess from the form
	 * @return the value; an empty element gives null (or an empty list or map for L and M)
	 * @throws ApiException with INVALID_VALUE when the text does not fit the type
	 */
	public static Object decode(Element e, String type) throws ApiException {
		List children = children(e);
		if (XML.equals(type)) {
			return e;
		}
		if (e.hasAttribute("ticket")) {
			return new Ticket(e.getAttribute("ticket"));
		}
		if ("base64".equals(e.getAttribute("encoding"))) {
			return Base64.getMimeDecoder().decode(text(e));
		}
		if (LIST.equals(type) || (type == null && !children.isEmpty()
				&& LIST_ITEM.equals(((Element)children.get(0)).getNodeName()))) {
			List result = new ArrayList();
			for (Iterator i = children.iterator(); i.hasNext();) {
				result.add(decode((Element)i.next(), null));
			}
			return result;
		}
		if (MAP.equals(type) || (type == null && !children.isEmpty()
				&& DICT_ITEM.equals(((Element)children.get(0)).getNodeName()))) {
			Map result = new LinkedHashMap();
			for (Iterator i = children.iterator(); i.hasNext();) {
				Element item = (Element)i.next();
				Element key = child(item, "key");
				Element value = child(item, "value");
				if (key == null) {
					throw new ApiException(ApiException.INVALID_VALUE, "dictitem without key in " + e.getNodeName());
				}
				result.put(text(key), value == null ? null : decode(value, null));
			}
			return result;
		}
		if (type == null && !children.isEmpty()) {
			return e;
		}
		String text = text(e);
		if (text.length() == 0) {
			return null;
		}
		if (BOOLEAN.equals(type)) {
			return Boolean.valueOf(parseBoolean(text));
		} else if (INTEGER.equals(type)) {
			try {
				return new Integer(text);
			} catch (NumberFormatException x) {
				throw new ApiException(ApiException.INVALID_VALUE, "not an integer: " + text);
			}
		} else if (DATE.equals(type)) {
			return parseDate(text);
		}
		return text;
	}

	/**
	 * Reads a wire boolean: 1 or true (any case) is true.
	 *
	 * @param text the text
	 * @return the boolean
	 */
	public static boolean parseBoolean(String text) {
		return "1".equals(text) || "true".equalsIgnoreCase(text);
	}

	/**
	 * Formats a date in the wire form.
	 *
	 * @param date the date
	 * @return yyyyMMddHHmmss in UTC
	 */
	public static String formatDate(Date date) {
		return utcFormat().format(date);
	}

	/**
	 * Parses a date in the wire form.
	 *
	 * @param text yyyyMMddHHmmss in UTC
	 * @return the date
	 * @throws ApiException with INVALID_VALUE when the text is no such date
	 */
	public static Date parseDate(String text) throws ApiException {
		try {
			if (text.length() == 14) {
				return utcFormat().parse(text);
			}
		} catch (ParseException e) {
			// falls through to the error below
		}
		throw new ApiException(ApiException.INVALID_VALUE, "not a date: " + text);
	}

	private static SimpleDateFormat utcFormat() {
		SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss");
		format.setLenient(false);
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		return format;
	}
}
