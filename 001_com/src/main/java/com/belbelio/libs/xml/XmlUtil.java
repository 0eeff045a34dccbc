package com.belbelio.libs.xml;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Helpers to walk and read DOM elements.
 */
public final class XmlUtil {

	private XmlUtil() {
	}

	/**
	 * Returns the first element child, or null if there is none or <code>parent</code> is null.
	 */
	public static Element getFirstElementChild(Element parent) {
		if (parent == null) {
			return null;
		}
		return nextElement(parent.getFirstChild());
	}

	/**
	 * Returns the first element child if it is named <code>name</code>, or else null.
	 */
	public static Element getFirstElementChild(Element parent, String name) {
		return named(getFirstElementChild(parent), name);
	}

	/**
	 * Returns the next element sibling, or null if there is none.
	 */
	public static Element getNextElementSibling(Element element) {
		return nextElement(element.getNextSibling());
	}

	/**
	 * Returns the next element sibling if it is named <code>name</code>, or else null.
	 */
	public static Element getNextElementSibling(Element element, String name) {
		return named(getNextElementSibling(element), name);
	}

	/**
	 * Returns the first child element named <code>name</code>, or null if there is none or
	 * <code>parent</code> is null.
	 */
	public static Element getChild(Element parent, String name) {
		for (Element e = getFirstElementChild(parent); e != null; e = getNextElementSibling(e)) {
			if (name.equals(e.getNodeName())) {
				return e;
			}
		}
		return null;
	}

	/**
	 * Returns the first child element named <code>name</code>.
	 *
	 * @throws ElementNotFoundException if there is none
	 */
	public static Element getExistingChild(Element parent, String name) throws ElementNotFoundException {
		Element child = getChild(parent, name);
		if (child == null) {
			throw new ElementNotFoundException("The element '" + parent.getNodeName()
					+ "' has no child '" + name + "'.");
		}
		return child;
	}

	/**
	 * Returns all child elements named <code>name</code>, in document order.
	 */
	public static List getChildren(Element parent, String name) {
		List children = new ArrayList();
		for (Element e = getFirstElementChild(parent); e != null; e = getNextElementSibling(e)) {
			if (name.equals(e.getNodeName())) {
				children.add(e);
			}
		}
		return children;
	}

	/**
	 * Returns the text content of the element as it is, or null for a null element or one
	 * without text.
	 */
	public static String getText(Element element) {
		String text = element == null ? null : element.getTextContent();
		return text == null || text.length() == 0 ? null : text;
	}

	/**
	 * Returns the text content of the element.
	 *
	 * @throws ParseException if the element is null or has no text
	 */
	public static String getExistingText(Element element) throws ParseException {
		if (element == null) {
			throw new ParseException("A required element is missing.");
		}
		String text = getText(element);
		if (text == null || text.length() == 0) {
			throw new ParseException("The element '" + element.getNodeName() + "' has no text.");
		}
		return text;
	}

	/**
	 * Reads a boolean: <code>true</code> (in any case) and <code>1</code> are true, anything
	 * else, null included, is false.
	 */
	public static boolean parseBoolean(String value) {
		if (value == null) {
			return false;
		}
		value = value.trim();
		return "true".equalsIgnoreCase(value) || "1".equals(value);
	}

	/**
	 * Reads the text of the element as a boolean, see {@link #parseBoolean(String)}.
	 */
	public static boolean parseBoolean(Element element) {
		return parseBoolean(getText(element));
	}

	/**
	 * Puts the name and text of each child element of <code>parent</code> into the map.
	 */
	public static void addChildValuesFromNodeToMap(Element parent, Map map) {
		for (Element e = getFirstElementChild(parent); e != null; e = getNextElementSibling(e)) {
			map.put(e.getNodeName(), getText(e));
		}
	}

	private static Element nextElement(Node node) {
		while (node != null && node.getNodeType() != Node.ELEMENT_NODE) {
			node = node.getNextSibling();
		}
		return (Element) node;
	}

	private static Element named(Element element, String name) {
		return element != null && name.equals(element.getNodeName()) ? element : null;
	}
}
