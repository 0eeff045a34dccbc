package com.belbelio.libs.oif.cm;

import com.belbelio.libs.oif.OifException;
import com.belbelio.libs.xmlapi.StreamingTicket;
import com.belbelio.libs.xmlapi.XMLAPICalendar;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A content with the values of all its attributes, the links of its body and the anchors in
 * its body.
 */
public class CMDetailedContent extends CMContent {

	private final Map _values = new LinkedHashMap();

	/**
	 * Creates the content from its loaded fields (with <code>attributeTypes</code>, and the
	 * attribute values by name as a map under {@link CMObjectManager#ATTRIBUTE_VALUES}).
	 */
	CMDetailedContent(CMObjectManager manager, CMContentHandle handle, Map fields) {
		super(manager, handle, fields);
		putValue(new CMStringValue(this, "title", string("title")));
		putValue(new CMDateValue(this, "validFrom", getValidFrom()));
		putValue(new CMDateValue(this, "validUntil", getValidUntil()));
		putValue(new CMEnumValue(this, "contentType", string("contentType")));
		putValue(new CMMultiEnumValue(this, "channels", new ArrayList(CMFieldValues.list(fields, "channels"))));
		putValue(createBodyValue(string("contentType"), fields.get("blob")));
		Map types = CMFieldValues.map(fields, "attributeTypes");
		Map values = CMFieldValues.map(fields, CMObjectManager.ATTRIBUTE_VALUES);
		for (Iterator i = types == null ? Collections.EMPTY_SET.iterator() : types.entrySet().iterator();
				i.hasNext();) {
			Map.Entry entry = (Map.Entry) i.next();
			String name = (String) entry.getKey();
			putValue(createValue(name, (String) entry.getValue(), values == null ? null : values.get(name)));
		}
	}

	/**
	 * Returns the value of an attribute, or null if the content has no such attribute.
	 */
	public CMAttributeValue getAttributeValue(String name) {
		return (CMAttributeValue) _values.get(name);
	}

	/**
	 * Returns the names of the anchors in the body.
	 */
	public List getAnchors() {
		return CMFieldValues.list(getFields(), "anchors");
	}

	/**
	 * Returns the names of the link list attributes.
	 */
	public List getLinkListAttributeNames() throws OifException {
		List names = new ArrayList();
		for (Iterator i = _values.values().iterator(); i.hasNext();) {
			CMAttributeValue value = (CMAttributeValue) i.next();
			if (value instanceof CMLinkListValue) {
				names.add(value.getName());
			}
		}
		return names;
	}

	/**
	 * Returns the links in the body and the HTML attributes ({@link CMLinkData} elements).
	 */
	public List getTextLinks() throws OifException {
		return toLinks(CMFieldValues.list(getFields(), "textLinks"));
	}

	/**
	 * Returns the handle of the group that edits the content next in its workflow, or null.
	 */
	public CMGroupHandle getNextEditGroupHandle() throws OifException {
		String group = string("nextEditGroup");
		return group == null ? null : getManager().getUserManager().getGroupHandle(group);
	}

	/**
	 * Returns the values by attribute name, in the order of the content.
	 */
	Map values() {
		return _values;
	}

	/**
	 * Puts a value in place of the one with the same name.
	 */
	void putValue(CMAttributeValue value) {
		_values.put(value.getName(), value);
	}

	/**
	 * Creates the empty or given body value of the kind the content type calls for.
	 *
	 * @param body the text of a text body, or the ticket of a binary one, or null
	 */
	CMAttributeValue createBodyValue(String contentType, Object body) {
		if (isHtmlType(contentType)) {
			return new CMHtmlValue(this, "blob", body instanceof String ? (String) body : "");
		}
		if (isTextType(contentType)) {
			return new CMTextValue(this, "blob", body instanceof String ? (String) body : "");
		}
		return new CMStreamableBinaryValue(this, "blob",
				body instanceof StreamingTicket ? (StreamingTicket) body : null);
	}

	private CMAttributeValue createValue(String name, String type, Object value) {
		String text = value instanceof String && ((String) value).length() > 0 ? (String) value : null;
		if ("text".equals(type)) {
			return new CMTextValue(this, name, text);
		}
		if ("html".equals(type)) {
			return new CMHtmlValue(this, name, text);
		}
		if ("date".equals(type)) {
			return new CMDateValue(this, name, toDate(text));
		}
		if ("enum".equals(type)) {
			return new CMEnumValue(this, name, text);
		}
		if ("multienum".equals(type)) {
			return new CMMultiEnumValue(this, name,
					value instanceof List ? new ArrayList((List) value) : new ArrayList());
		}
		if ("linklist".equals(type)) {
			return new CMLinkListValue(this, name,
					toLinks(value instanceof List ? (List) value : Collections.EMPTY_LIST));
		}
		return new CMStringValue(this, name, text);
	}

	private List toLinks(List fieldMaps) {
		List links = new ArrayList(fieldMaps.size());
		for (Iterator i = fieldMaps.iterator(); i.hasNext();) {
			links.add(new CMLinkData(getManager(), (Map) i.next()));
		}
		return links;
	}

	private static Date toDate(String text) {
		if (text == null) {
			return null;
		}
		try {
			return new XMLAPICalendar(text).getDate();
		} catch (com.belbelio.libs.xmlapi.XMLAPISyntaxException e) {
			return null;
		}
	}
}
