package com.belbelio.libs.jif.cm;

import com.belbelio.libs.jif.RemoteObjectAccessor;
import com.belbelio.libs.xmlapi.StreamingTicket;
import com.belbelio.libs.xmlapi.XMLAPICalendar;
import com.belbelio.libs.xmlapi.XMLAPIClient;
import com.belbelio.libs.xmlapi.XMLAPIConfig;
import com.belbelio.libs.xmlapi.XMLAPIException;
import com.belbelio.libs.xmlapi.XMLAPIRemoteAccessException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Access to the contents (versions) of CM objects (entity <code>content</code>, key
 * <code>id</code>). Besides the fields of a content (title, validity, content type, channels,
 * body <code>blob</code>, ...) every attribute of the object class is a property of its own; the
 * property <code>attributeTypes</code> names them with their types. Large bodies travel as
 * streaming tickets.
 */
public class CMContentAccessor extends RemoteObjectAccessor {

	/** The attributes every content has, in this order. */
	private static final String[] INTERNAL_ATTRIBUTES = {
		"title", "validFrom", "validUntil", "contentType", "blob", "channels" };

	/** The attribute types of the internal attributes, in the order of INTERNAL_ATTRIBUTES. */
	private static final String[] INTERNAL_ATTRIBUTE_TYPES = {
		"string", "date", "date", "enum", "text", "multienum" };

	private static final Map PROPERTY_CLASSES = new HashMap();

	static {
		PROPERTY_CLASSES.put("lastChanged", XMLAPICalendar.class);
		PROPERTY_CLASSES.put("validFrom", XMLAPICalendar.class);
		PROPERTY_CLASSES.put("validUntil", XMLAPICalendar.class);
		PROPERTY_CLASSES.put("channels", List.class);
		PROPERTY_CLASSES.put("reasonsForIncompleteState", List.class);
		PROPERTY_CLASSES.put("anchors", List.class);
		PROPERTY_CLASSES.put("textLinks", List.class);
		PROPERTY_CLASSES.put("validSortKeys", List.class);
		PROPERTY_CLASSES.put("validSortTypes", List.class);
		PROPERTY_CLASSES.put("validSortOrders", List.class);
		PROPERTY_CLASSES.put("attributeTypes", Map.class);
		PROPERTY_CLASSES.put("hasThumbnail", Boolean.class);
		PROPERTY_CLASSES.put("isComplete", Boolean.class);
		PROPERTY_CLASSES.put("thumbnail", byte[].class);
	}

	/**
	 * Creates an accessor.
	 *
	 * @param config the XML API configuration
	 * @param client the client
	 */
	public CMContentAccessor(XMLAPIConfig config, XMLAPIClient client) {
		super(config, client);
	}

	/**
	 * Returns a new list of the names of the attributes that every content has (title, validity,
	 * content type, body, channels); the caller may change it.
	 */
	public static List getInternalContentAttributes() {
		return new ArrayList(Arrays.asList(INTERNAL_ATTRIBUTES));
	}

	/**
	 * Returns the attribute type of an attribute that every content has: <code>string</code>,
	 * <code>date</code>, <code>enum</code>, <code>text</code> or <code>multienum</code>; null for
	 * any other name.
	 */
	public static String getTypeForInternalContentAttribute(String name) {
		int index = Arrays.asList(INTERNAL_ATTRIBUTES).indexOf(name);
		return index < 0 ? null : INTERNAL_ATTRIBUTE_TYPES[index];
	}

	/**
	 * Returns <code>id</code>.
	 */
	public String getPrimaryKeyName() {
		return "id";
	}

	/**
	 * Returns <code>content</code>.
	 */
	public String getXMLName() {
		return "content";
	}

	/**
	 * Returns one property of a content. The body <code>blob</code> comes as a String for text
	 * contents and as an InputStream otherwise; <code>thumbnail</code> as byte[].
	 */
	public Object get(String id, String key) throws XMLAPIException {
		Object value = super.get(id, key);
		if (value instanceof StreamingTicket) {
			try {
				return getClient().downloadStream((StreamingTicket) value);
			} catch (IOException e) {
				throw new XMLAPIRemoteAccessException(e.getMessage());
			}
		}
		return value;
	}

	/**
	 * Lets the CM resolve the references (links) of a content anew (action
	 * <code>content-resolveRefs</code>).
	 */
	public void resolveRefs(String contentId) throws XMLAPIException {
		performAction(contentId, "resolveRefs", null, null);
	}

	/**
	 * Returns the body of a content as HTML in which the links lead to the given pages (action
	 * <code>content-htmlSource</code> with <code>browseHref</code> and <code>linkEditHref</code>).
	 */
	public String fetchHtmlSource(String contentId, String browseHref, String linkEditHref)
			throws XMLAPIException {
		return (String) performAction(contentId, "htmlSource",
				new Object[] {"browseHref", browseHref, "linkEditHref", linkEditHref}, String.class);
	}

	/**
	 * Returns the classes of the typed content properties.
	 */
	protected Map getPropertyClassMap() {
		return PROPERTY_CLASSES;
	}

	/**
	 * Returns the classes of the typed content properties, also for the contents nested in an
	 * object's properties.
	 */
	static Map getContentPropertyClasses() {
		return PROPERTY_CLASSES;
	}
}
