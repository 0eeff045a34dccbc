package com.belbelio.libs.oif.search;

import com.belbelio.libs.bean.AbstractBean;
import com.belbelio.libs.bean.InitializationPostProcessor;
import com.belbelio.libs.i18n.LocalizedString;
import com.belbelio.libs.i18n.LocalizedText;
import com.belbelio.libs.oif.OifException;
import com.belbelio.libs.oif.cm.AbstractCMEnumAttribute;
import com.belbelio.libs.oif.cm.CMAttribute;
import com.belbelio.libs.oif.cm.CMRtcManager;
import com.belbelio.libs.xml.XmlUtil;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.core.io.DefaultResourceLoader;
import org.springframework.core.io.Resource;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/**
 * The fields and operators that searches are made of, read from the registry file (by default
 * <code>/WEB-INF/searchRegistry.xml</code> of the web application) each time the application is
 * initialized. The file holds <code>operator</code> and <code>field</code> elements:
 * <pre>
 * &lt;searchRegistry&gt;
 *   &lt;operator id="contains" valueType="string" fieldTypes="string"&gt;
 *     &lt;label&gt;contains&lt;/label&gt;&lt;label lang="de"&gt;enthält&lt;/label&gt;
 *   &lt;/operator&gt;
 *   &lt;operator id="since" valueType="enum" fieldTypes="date" relativeDate="true"&gt;
 *     &lt;label&gt;since&lt;/label&gt;
 *     &lt;value id="today"&gt;&lt;title&gt;today&lt;/title&gt;&lt;/value&gt;
 *   &lt;/operator&gt;
 *   &lt;field id="title" type="string" entities="obj" fullText="true"&gt;
 *     &lt;title&gt;Title&lt;/title&gt;
 *   &lt;/field&gt;
 * &lt;/searchRegistry&gt;
 * </pre>
 * <code>fieldTypes</code> and <code>entities</code> are lists separated by spaces;
 * <code>value</code> elements give the values of enumerated fields and operators. The
 * attributes searchable through the full-text search are added as fields by
 * {@link #registerSearchableAttributes(CMRtcManager)}.
 */
public class SearchRegistry extends AbstractBean implements InitializationPostProcessor {

	/** The registry file of the web application. */
	public static final String DEFAULT_LOCATION = "/WEB-INF/searchRegistry.xml";

	private static final Log LOG = LogFactory.getLog(SearchRegistry.class);

	private static SearchRegistry _instance;

	private Resource _location;
	private Map _fields = Collections.EMPTY_MAP;
	private Map _operators = Collections.EMPTY_MAP;
	private Map _attributeFields = Collections.EMPTY_MAP;

	/**
	 * Returns the registry read last.
	 */
	public static SearchRegistry getInstance() {
		return _instance;
	}

	/**
	 * Sets the registry file; without one, {@link #DEFAULT_LOCATION} is looked up in the
	 * application context.
	 */
	public void setLocation(Resource location) {
		_location = location;
	}

	/**
	 * Reads the registry file and makes this the registry {@link #getInstance()} returns.
	 *
	 * @throws IllegalStateException if the file cannot be read
	 */
	public void initialized() {
		Resource location = _location != null ? _location
				: (getApplicationContext() != null ? getApplicationContext() : new DefaultResourceLoader())
						.getResource(DEFAULT_LOCATION);
		try {
			InputStream in = location.getInputStream();
			try {
				read(in);
			} finally {
				in.close();
			}
		} catch (IOException e) {
			throw cannotRead(location, e);
		} catch (SAXException e) {
			throw cannotRead(location, e);
		} catch (ParserConfigurationException e) {
			throw cannotRead(location, e);
		}
		synchronized (SearchRegistry.class) {
			_instance = this;
		}
	}

	/**
	 * Returns the field with the given id, or null if there is none.
	 */
	public synchronized AbstractField getField(String name) {
		AbstractField field = (AbstractField) _fields.get(name);
		return field != null ? field : (AbstractField) _attributeFields.get(name);
	}

	/**
	 * Returns the operator with the given id, or null if there is none.
	 */
	public synchronized Operator getOperator(String id) {
		return (Operator) _operators.get(id);
	}

	/**
	 * Adds a field for each attribute that the full-text search of the CM indexes, valid for the
	 * full-text search; it replaces the fields of attributes registered before. The fields of the
	 * registry file keep their ids. If the attributes cannot be read, the former ones stay.
	 */
	public void registerSearchableAttributes(CMRtcManager rtcManager) {
		Map fields = new LinkedHashMap();
		try {
			for (Iterator i = rtcManager.fetchFullTextSearchableAttributes().iterator(); i.hasNext();) {
				CMAttribute attribute = (CMAttribute) i.next();
				String type = attribute.getType();
				Map values = null;
				if (attribute instanceof AbstractCMEnumAttribute) {
					values = new LinkedHashMap();
					List titles = ((AbstractCMEnumAttribute) attribute).getPossibleValuesTitles();
					List possibleValues = ((AbstractCMEnumAttribute) attribute).getPossibleValues();
					for (int j = 0; j < possibleValues.size(); j++) {
						String value = (String) possibleValues.get(j);
						values.put(value, titles != null ? titles.get(j) : new LocalizedText(value));
					}
				} else if (!"date".equals(type)) {
					type = "string";
				}
				fields.put(attribute.getName(), new AbstractField(attribute.getName(),
						attribute.getDisplayTitle(), type, Collections.EMPTY_LIST, true, values));
			}
		} catch (OifException e) {
			LOG.error("Cannot read the searchable attributes", e);
			return;
		}
		synchronized (this) {
			_attributeFields = fields;
		}
	}

	/**
	 * Returns the fields: those of the file, then those of the attributes.
	 */
	synchronized List getFields() {
		List fields = new ArrayList(_fields.values());
		for (Iterator i = _attributeFields.values().iterator(); i.hasNext();) {
			Object field = i.next();
			if (!_fields.containsKey(((AbstractField) field).getId())) {
				fields.add(field);
			}
		}
		return fields;
	}

	/**
	 * Returns the operators.
	 */
	synchronized List getOperators() {
		return new ArrayList(_operators.values());
	}

	private void read(InputStream in) throws IOException, SAXException, ParserConfigurationException {
		Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement();
		Map operators = new LinkedHashMap();
		Map fields = new LinkedHashMap();
		for (Element e = XmlUtil.getFirstElementChild(root); e != null; e = XmlUtil.getNextElementSibling(e)) {
			String id = e.getAttribute("id");
			if (e.getNodeName().equals("operator")) {
				operators.put(id, new Operator(id, text(e, "label"), e.getAttribute("valueType"),
						words(e.getAttribute("fieldTypes")), values(e),
						XmlUtil.parseBoolean(e.getAttribute("relativeDate"))));
			} else if (e.getNodeName().equals("field")) {
				fields.put(id, new AbstractField(id, text(e, "title"), e.getAttribute("type"),
						words(e.getAttribute("entities")), XmlUtil.parseBoolean(e.getAttribute("fullText")),
						values(e)));
			}
		}
		synchronized (this) {
			_operators = operators;
			_fields = fields;
		}
	}

	/**
	 * Reads the run of child elements with the given name as a text in several languages.
	 */
	private static LocalizedString text(Element parent, String name) {
		LocalizedText text = new LocalizedText();
		text.parseXml(XmlUtil.getChild(parent, name), name);
		return text;
	}

	/**
	 * Reads the <code>value</code> children as value to title, or null if there are none.
	 */
	private static Map values(Element parent) {
		List elements = XmlUtil.getChildren(parent, "value");
		if (elements.isEmpty()) {
			return null;
		}
		Map values = new LinkedHashMap();
		for (Iterator i = elements.iterator(); i.hasNext();) {
			Element value = (Element) i.next();
			values.put(value.getAttribute("id"), text(value, "title"));
		}
		return values;
	}

	private static IllegalStateException cannotRead(Resource location, Exception e) {
		return new IllegalStateException("Cannot read the search registry " + location + ": " + e.getMessage());
	}

	private static List words(String list) {
		return list.trim().length() == 0 ? Collections.EMPTY_LIST : Arrays.asList(list.trim().split("\\s+"));
	}
}
