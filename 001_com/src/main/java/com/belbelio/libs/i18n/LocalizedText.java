package com.belbelio.libs.i18n;

import com.belbelio.libs.xml.XmlUtil;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * A literal text, optionally one per language, with a default for the other languages.
 * <p>
 * In XML it is a run of sibling elements of one tag name: one per language with the language in
 * the attribute <code>lang</code>, and one without it for the default, e.g.
 * <code>&lt;title&gt;Help&lt;/title&gt;&lt;title lang="de"&gt;Hilfe&lt;/title&gt;</code>.
 * </p>
 */
public class LocalizedText implements LocalizedString {

	private static final long serialVersionUID = 8468046520217101592L;

	private static final String LANG = "lang";

	/** Language → text. */
	private final Map _texts = new HashMap();

	private String _default;

	private final boolean _containsMarkup;

	/**
	 * Creates a text without any content.
	 */
	public LocalizedText() {
		this((String) null);
	}

	/**
	 * Creates a text that is the given default for every language.
	 */
	public LocalizedText(String defaultText) {
		this(defaultText, false);
	}

	/**
	 * Creates a text that is the given default for every language, HTML markup if
	 * <code>containsMarkup</code> is set.
	 */
	public LocalizedText(String text, boolean containsMarkup) {
		_default = text;
		_containsMarkup = containsMarkup;
	}

	/**
	 * Creates a text from a map of languages (as String or {@link Locale}) to texts, without a
	 * default.
	 */
	public LocalizedText(Map titles) {
		this((String) null);
		for (Iterator i = titles.entrySet().iterator(); i.hasNext();) {
			Map.Entry entry = (Map.Entry) i.next();
			Locale locale = entry.getKey() instanceof Locale ? (Locale) entry.getKey()
					: new Locale(entry.getKey().toString());
			set(locale, (String) entry.getValue());
		}
	}

	/**
	 * Sets the text for the languages without a text of their own.
	 */
	public void setDefault(String text) {
		_default = text;
	}

	/**
	 * Sets the text for the language of the locale.
	 */
	public void set(Locale locale, String text) {
		_texts.put(locale.getLanguage(), text);
	}

	/**
	 * Returns the text of the locale's language, or else the default.
	 */
	public String get(Locale locale) {
		String text = (String) _texts.get(locale.getLanguage());
		return text != null ? text : _default;
	}

	/**
	 * Returns the text of the first locale's language that has one, or else the default (also for
	 * null locales).
	 */
	public String get(List locales) {
		for (Iterator i = locales == null ? null : locales.iterator(); i != null && i.hasNext();) {
			String text = (String) _texts.get(((Locale) i.next()).getLanguage());
			if (text != null) {
				return text;
			}
		}
		return _default;
	}

	public boolean isAvailable(Locale locale) {
		return get(locale) != null;
	}

	public boolean isAvailable(List locales) {
		return get(locales) != null;
	}

	public boolean containsMarkup() {
		return _containsMarkup;
	}

	/**
	 * Tells whether there is no language text and no or an empty default.
	 */
	public boolean isEmpty() {
		return isEmpty(false);
	}

	/**
	 * Tells whether there is no language text and, unless <code>ignoreDefault</code> is set, no
	 * or an empty default.
	 */
	public boolean isEmpty(boolean ignoreDefault) {
		return _texts.isEmpty() && (ignoreDefault || _default == null || _default.length() == 0);
	}

	/**
	 * Reads the run of sibling elements named <code>tagName</code> that begins at
	 * <code>start</code> if it has that name, or else at its next element sibling.
	 *
	 * @return the last element read, or <code>start</code> if none was read (null for a null
	 *         <code>start</code>)
	 */
	public Element parseXml(Element start, String tagName) {
		if (start == null) {
			return null;
		}
		Element last = start;
		Element element = tagName.equals(start.getNodeName()) ? start
				: XmlUtil.getNextElementSibling(start);
		while (element != null && tagName.equals(element.getNodeName())) {
			String text = XmlUtil.getText(element);
			if (element.hasAttribute(LANG)) {
				_texts.put(element.getAttribute(LANG), text);
			} else {
				_default = text;
			}
			last = element;
			element = XmlUtil.getNextElementSibling(element);
		}
		return last;
	}

	/**
	 * Appends to <code>parent</code> the elements named <code>tagName</code> that
	 * {@link #parseXml(Element, String)} reads back: first the default, then one per language.
	 */
	public void buildXml(Node parent, String tagName) {
		Document doc = parent instanceof Document ? (Document) parent : parent.getOwnerDocument();
		if (_default != null) {
			Element element = doc.createElement(tagName);
			element.appendChild(doc.createTextNode(_default));
			parent.appendChild(element);
		}
		for (Iterator i = new TreeMap(_texts).entrySet().iterator(); i.hasNext();) {
			Map.Entry entry = (Map.Entry) i.next();
			Element element = doc.createElement(tagName);
			element.setAttribute(LANG, (String) entry.getKey());
			element.appendChild(doc.createTextNode((String) entry.getValue()));
			parent.appendChild(element);
		}
	}

	public boolean equals(Object o) {
		if (!(o instanceof LocalizedText)) {
			return false;
		}
		LocalizedText other = (LocalizedText) o;
		return _texts.equals(other._texts) && _containsMarkup == other._containsMarkup
				&& (_default == null ? other._default == null : _default.equals(other._default));
	}

	public int hashCode() {
		return _texts.hashCode() * 31 + (_default == null ? 0 : _default.hashCode());
	}
}
