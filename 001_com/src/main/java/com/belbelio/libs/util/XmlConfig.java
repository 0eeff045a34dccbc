package com.belbelio.libs.util;

import com.belbelio.libs.xml.XmlUtil;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * One element of the CM system or user configuration, as the server sends it. A list is a run of
 * <code>listitem</code> children. A map is a run of <code>dictitem</code> children, each with a
 * <code>key</code> and a <code>value</code> child, or a run of children whose names are the keys.
 * The element is the live DOM element, so changes to it can be sent back to the server.
 */
public class XmlConfig {

	private static final String DICT_ITEM = "dictitem";

	private static final String KEY = "key";

	private static final String VALUE = "value";

	private final Element _element;

	/**
	 * Wraps a configuration element; null stands for a configuration key the server does not
	 * have, for which every getter throws a {@link ConfigException}.
	 */
	public XmlConfig(Element element) {
		_element = element;
	}

	/**
	 * Returns the wrapped element.
	 *
	 * @throws ConfigException if there is none
	 */
	public Element getRootElement() throws ConfigException {
		if (_element == null) {
			throw new ConfigException("config_element_missing", null);
		}
		return _element;
	}

	/**
	 * Returns the document of the wrapped element.
	 *
	 * @throws ConfigException if there is no element
	 */
	public Document getDocument() throws ConfigException {
		return getRootElement().getOwnerDocument();
	}

	/**
	 * Returns the text of the wrapped element.
	 */
	public String getValue() throws ConfigException {
		return XmlUtil.getText(getRootElement());
	}

	/**
	 * Returns the text of the entry <code>name</code>.
	 *
	 * @throws ConfigException if there is no such entry
	 */
	public String getValue(String name) throws ConfigException {
		return XmlUtil.getText(getExistingEntry(name));
	}

	/**
	 * Returns the text of the entry <code>name</code>, or <code>defaultValue</code> if there is
	 * no such entry.
	 */
	public String getValue(String name, String defaultValue) {
		Element entry = getEntry(_element, name);
		return entry == null ? defaultValue : XmlUtil.getText(entry);
	}

	/**
	 * Returns the texts of the child elements (the list items), in order.
	 */
	public List getValues() throws ConfigException {
		return getTexts(getRootElement());
	}

	/**
	 * Returns the texts of the child elements of the entry <code>name</code>, or null if there is
	 * no such entry.
	 */
	public List getValues(String name) throws ConfigException {
		Element entry = getEntry(getRootElement(), name);
		return entry == null ? null : getTexts(entry);
	}

	/**
	 * Returns the map held by the wrapped element: key → text.
	 */
	public Map getMap() throws ConfigException {
		return getEntries(getRootElement());
	}

	/**
	 * Returns the map held by the entry <code>name</code>: key → text.
	 *
	 * @throws ConfigException if there is no such entry
	 */
	public Map getMap(String name) throws ConfigException {
		return getEntries(getExistingEntry(name));
	}

	/**
	 * Returns the keys of the map held by the wrapped element, as a new list.
	 */
	public List getKeys() throws ConfigException {
		return new ArrayList(getMap().keySet());
	}

	private Element getExistingEntry(String name) throws ConfigException {
		Element entry = getEntry(getRootElement(), name);
		if (entry == null) {
			throw new ConfigException("config_value_missing", new Object[] {name});
		}
		return entry;
	}

	/**
	 * Returns the child named <code>name</code>, or the value of the dictitem with that key, or
	 * null.
	 */
	private static Element getEntry(Element parent, String name) {
		Element child = XmlUtil.getChild(parent, name);
		if (child != null) {
			return child;
		}
		for (Element e = XmlUtil.getFirstElementChild(parent); e != null; e = XmlUtil.getNextElementSibling(e)) {
			if (DICT_ITEM.equals(e.getNodeName()) && name.equals(XmlUtil.getText(XmlUtil.getChild(e, KEY)))) {
				return XmlUtil.getChild(e, VALUE);
			}
		}
		return null;
	}

	private static Map getEntries(Element parent) {
		Map map = new LinkedHashMap();
		for (Element e = XmlUtil.getFirstElementChild(parent); e != null; e = XmlUtil.getNextElementSibling(e)) {
			if (DICT_ITEM.equals(e.getNodeName())) {
				map.put(XmlUtil.getText(XmlUtil.getChild(e, KEY)), XmlUtil.getText(XmlUtil.getChild(e, VALUE)));
			} else {
				map.put(e.getNodeName(), XmlUtil.getText(e));
			}
		}
		return map;
	}

	private static List getTexts(Element parent) {
		List texts = new ArrayList();
		for (Element e = XmlUtil.getFirstElementChild(parent); e != null; e = XmlUtil.getNextElementSibling(e)) {
			texts.add(XmlUtil.getText(e));
		}
		return texts;
	}
}
