package com.belbelio.libs.jif;

import com.belbelio.libs.xmlapi.StreamingTicket;
import com.belbelio.libs.xmlapi.XMLAPIAuthenticationException;
import com.belbelio.libs.xmlapi.XMLAPIClient;
import com.belbelio.libs.xmlapi.XMLAPICode;
import com.belbelio.libs.xmlapi.XMLAPIConfig;
import com.belbelio.libs.xmlapi.XMLAPIException;
import com.belbelio.libs.xmlapi.XMLAPIRemoteAccessException;
import com.belbelio.libs.xmlapi.XMLAPIRequest;
import com.belbelio.libs.xmlapi.XMLAPIRequestPayload;
import com.belbelio.libs.xmlapi.XMLAPIResponse;
import com.belbelio.libs.xmlapi.XMLAPIResponsePayload;
import com.belbelio.libs.xmlapi.XMLAPIServerAnswerException;
import com.belbelio.libs.xmlapi.XMLAPISyntaxException;
import com.belbelio.libs.xmlapi.XMLAPIUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;

/**
 * Access to one kind of entity of the CM through the XML API. The entity is named on the wire by
 * {@link #getXMLName()} (X below) and identified by the property {@link #getPrimaryKeyName()}.
 * <ul>
 * <li><code>get</code>/<code>mget</code>: <code>X-where</code> on the key, then <code>X-get</code>
 * with one empty element per wanted property; the answer holds one <code>X</code> element per
 * entity found;</li>
 * <li><code>getWhere</code>/<code>mgetWhere</code>/<code>list</code>: the same with the given
 * conditions (repeated conditions are alternatives; none selects all), one request per case;</li>
 * <li><code>set</code>, <code>delete</code>: <code>X-where</code> on the key, then
 * <code>X-set</code> with the values or <code>X-delete</code>;</li>
 * <li><code>create</code>: <code>X-create</code> with the values, answered with the key;</li>
 * <li><code>types</code>: <code>X-types</code>;</li>
 * <li>special actions: <code>X-action</code> with named parameters, after an <code>X-where</code>
 * when the action works on one entity; answered with a <code>result</code> element
 * ({@link #performAction}).</li>
 * </ul>
 * Values are decoded into the class that {@link #getPropertyClassMap()} gives for the property.
 * Subclasses name the entity, give the class map and add their actions as one-line wrappers.
 */
public abstract class RemoteObjectAccessor {

	private static final int STATUS_OK = 200;

	private static final int STATUS_NO_ENTRY_FOUND = 60001;

	private static final int STATUS_NO_OBJECT_FOUND = 60009;

	private static final String RESULT = "result";

	private static final String TYPES = "types";

	private static final String ATTR_TYPE = "type";

	private final XMLAPIConfig _config;

	private final XMLAPIClient _client;

	/**
	 * Creates an accessor that sends its requests through the given client.
	 *
	 * @param config the XML API configuration, copied into every request payload
	 * @param client the client, with the login of the user the requests are made for
	 */
	public RemoteObjectAccessor(XMLAPIConfig config, XMLAPIClient client) {
		_config = config;
		_client = client;
	}

	/**
	 * Returns the name of the property that identifies an entity, e.g. <code>name</code>.
	 */
	public abstract String getPrimaryKeyName();

	/**
	 * Returns the name of the entity on the wire, e.g. <code>groupProxy</code>.
	 */
	public abstract String getXMLName();

	/**
	 * Returns the XML API configuration.
	 */
	protected XMLAPIConfig getConfig() {
		return _config;
	}

	/**
	 * Returns the client.
	 */
	protected XMLAPIClient getClient() {
		return _client;
	}

	/**
	 * Returns the classes into which property values are decoded: property name to class
	 * (String, Boolean, Integer, List, Map, XMLAPICalendar, byte[], InputStream, Element, ...).
	 * A property that is not in the map is decoded by its form. Empty here.
	 */
	protected Map getPropertyClassMap() {
		return Collections.EMPTY_MAP;
	}

	/**
	 * Returns one property of an entity.
	 *
	 * @param id the key of the entity
	 * @param key the property
	 * @return the value, or null if the entity has none
	 * @throws XMLAPIServerAnswerException if the entity does not exist (60001) or the CM refuses
	 */
	public Object get(String id, String key) throws XMLAPIException {
		return mget(id, Collections.singletonList(key)).get(key);
	}

	/**
	 * Returns properties of an entity.
	 *
	 * @param id the key of the entity
	 * @param keys the properties
	 * @return property name to value
	 * @throws XMLAPIServerAnswerException if the entity does not exist (60001) or the CM refuses
	 */
	public Map mget(String id, List keys) throws XMLAPIException {
		XMLAPIRequestPayload payload = createPayload();
		XMLAPIRequest request = payload.createAndRegisterRequest();
		addWhere(request, keyCondition(id));
		addGet(request, keys);
		List entities = getEntities(performRemoteAction(payload).getResponseByIndex(0), false);
		if (entities.isEmpty()) {
			throw new XMLAPISyntaxException("no " + getXMLName() + " in the answer for " + id);
		}
		return (Map) entities.get(0);
	}

	/**
	 * Changes properties of an entity.
	 *
	 * @param id the key of the entity
	 * @param values property name to new value
	 */
	public void set(String id, Map values) throws XMLAPIException {
		XMLAPIRequestPayload payload = createPayload();
		XMLAPIRequest request = payload.createAndRegisterRequest();
		addWhere(request, keyCondition(id));
		addValues(request.createAndRegisterElement(getXMLName() + "-set"), values);
		getEntities(performRemoteAction(payload).getResponseByIndex(0), false);
	}

	/**
	 * Creates an entity.
	 *
	 * @param values property name to value, including the key where the CM does not choose it
	 * @return the properties the CM answers with; they hold the key of the new entity
	 */
	public Map create(Map values) throws XMLAPIException {
		XMLAPIRequestPayload payload = createPayload();
		addValues(payload.createAndRegisterRequest().createAndRegisterElement(getXMLName() + "-create"),
				values);
		List entities = getEntities(performRemoteAction(payload).getResponseByIndex(0), false);
		if (entities.isEmpty()) {
			throw new XMLAPISyntaxException("no " + getXMLName() + " in the answer to a create");
		}
		return (Map) entities.get(0);
	}

	/**
	 * Deletes an entity.
	 *
	 * @param id the key of the entity
	 */
	public void delete(String id) throws XMLAPIException {
		XMLAPIRequestPayload payload = createPayload();
		XMLAPIRequest request = payload.createAndRegisterRequest();
		addWhere(request, keyCondition(id));
		request.createAndRegisterElement(getXMLName() + "-delete");
		getEntities(performRemoteAction(payload).getResponseByIndex(0), false);
	}

	/**
	 * Returns one property of every entity that meets the conditions.
	 *
	 * @param where condition name to value; a collection value gives alternatives
	 * @param key the property
	 * @return the values, one per entity
	 * @throws XMLAPIServerAnswerException if the CM answers with an error, e.g. 60001 or 60009 for
	 *         a key that names no entity
	 */
	public List getWhere(Map where, String key) throws XMLAPIException {
		XMLAPIRequestPayload payload = createPayload();
		XMLAPIRequest request = payload.createAndRegisterRequest();
		addWhere(request, where);
		addGet(request, Collections.singletonList(key));
		List entities = getEntities(performRemoteAction(payload).getResponseByIndex(0), false);
		List values = new ArrayList();
		for (Iterator i = entities.iterator(); i.hasNext();) {
			values.add(((Map) i.next()).get(key));
		}
		return values;
	}

	/**
	 * Returns one property of the entities that meet each of the cases. A case the CM answers
	 * with an error gives an {@link XMLAPIServerAnswerException} in the list in place of a value.
	 *
	 * @param whereCases the cases, each a map of conditions as in {@link #getWhere(Map, String)}
	 * @param key the property
	 * @return the values and exceptions, in the order of the cases
	 */
	public List getWhere(List whereCases, String key) throws XMLAPIException {
		XMLAPIResponsePayload answer = performRemoteAction(createCasesPayload(whereCases,
				Collections.singletonList(key)));
		List values = new ArrayList();
		for (int i = 0; i < whereCases.size(); i++) {
			XMLAPIResponse response = answer.getResponseByIndex(i);
			for (int j = 0; j < response.getCodeCount(); j++) {
				XMLAPICode code = response.getCodeAtIndex(j);
				if (code.getStatusCode() == STATUS_OK) {
					for (Iterator k = decodeEntities(code).iterator(); k.hasNext();) {
						values.add(((Map) k.next()).get(key));
					}
				} else {
					values.add(new XMLAPIServerAnswerException(code));
				}
			}
		}
		return values;
	}

	/**
	 * Returns properties of every entity that meets the conditions. A key in the conditions that
	 * names no entity adds nothing.
	 *
	 * @param where condition name to value; a collection value gives alternatives
	 * @param keys the properties
	 * @return one map (property name to value) per entity
	 */
	public List mgetWhere(Map where, List keys) throws XMLAPIException {
		return mgetWhere(Collections.singletonList(where), keys);
	}

	/**
	 * Returns properties of the entities that meet any of the cases, as
	 * {@link #mgetWhere(Map, List)} does for one case.
	 *
	 * @param whereCases the cases, each a map of conditions
	 * @param keys the properties
	 * @return one map per entity found, case after case
	 */
	public List mgetWhere(List whereCases, List keys) throws XMLAPIException {
		XMLAPIResponsePayload answer = performRemoteAction(createCasesPayload(whereCases, keys));
		List entities = new ArrayList();
		for (int i = 0; i < whereCases.size(); i++) {
			entities.addAll(getEntities(answer.getResponseByIndex(i), true));
		}
		return entities;
	}

	/**
	 * Returns properties of all entities.
	 *
	 * @param keys the properties
	 * @return one map per entity
	 */
	public List list(List keys) throws XMLAPIException {
		return mgetWhere(Collections.EMPTY_MAP, keys);
	}

	/**
	 * Returns the type names of the entity (e.g. the attribute types).
	 */
	public List types() throws XMLAPIException {
		XMLAPIRequestPayload payload = createPayload();
		payload.createAndRegisterRequest().createAndRegisterElement(getXMLName() + "-types");
		Element code = checkCode(getFirstCode(performRemoteAction(payload)));
		return (List) XMLAPIUtils.decodeElement(XMLAPIUtils.getExistingChild(code, TYPES), List.class);
	}

	/**
	 * Sends a special action <code>X-action</code> and returns the content of its
	 * <code>result</code> element.
	 *
	 * @param id the key of the entity the action works on, or null for an action of the whole
	 *        kind; with a key an <code>X-where</code> goes first
	 * @param action the action, e.g. <code>serverTimeZone</code>
	 * @param parameters the named parameters, as name, value, name, value, ...; or null
	 * @param resultClass the class of the result, or null to decode it by its form
	 * @return the result, or null when the answer has none
	 * @throws XMLAPIServerAnswerException if the CM answers with an error
	 */
	protected Object performAction(String id, String action, Object[] parameters, Class resultClass)
			throws XMLAPIException {
		XMLAPIRequestPayload payload = createPayload();
		XMLAPIRequest request = payload.createAndRegisterRequest();
		if (id != null) {
			addWhere(request, keyCondition(id));
		}
		Element command = request.createAndRegisterElement(getXMLName() + "-" + action);
		for (int i = 0; parameters != null && i < parameters.length; i += 2) {
			encodeValue(command, (String) parameters[i], parameters[i + 1]);
		}
		Element code = checkCode(getFirstCode(performRemoteAction(payload)));
		List results = XMLAPIUtils.getChildren(code, RESULT);
		return results.isEmpty() ? null : decodeValue((Element) results.get(0), resultClass);
	}

	/**
	 * Sends the payload and turns an error of the whole payload into an exception.
	 *
	 * @return the answer, whose requests may still have failed
	 */
	protected XMLAPIResponsePayload performRemoteAction(XMLAPIRequestPayload payload)
			throws XMLAPIException {
		XMLAPIResponsePayload answer = _client.query(payload);
		handlePossibleResponseErrors(answer);
		return answer;
	}

	/**
	 * Throws if the CM refused the whole payload: for the authentication codes 10006 (wrong
	 * password), 20002 (user locked) and 85004 (unknown login) an
	 * {@link XMLAPIAuthenticationException}, for any other an {@link XMLAPISyntaxException}.
	 */
	protected void handlePossibleResponseErrors(XMLAPIResponsePayload payload)
			throws XMLAPIAuthenticationException, XMLAPISyntaxException {
		XMLAPICode code = payload.getPayloadLevelCode();
		if (code == null) {
			return;
		}
		switch (code.getStatusCode()) {
			case 10006:
			case 20002:
			case 85004:
				throw new XMLAPIAuthenticationException(code);
			default:
				throw new XMLAPISyntaxException("payload refused: " + code);
		}
	}

	/**
	 * Decodes the child <code>name</code> of an answer element into the class that
	 * {@link #getPropertyClassMap()} gives for it.
	 *
	 * @return the value, or null if there is no such child
	 * @throws XMLAPIRemoteAccessException if a stream value cannot be downloaded
	 */
	protected Object decodeChild(Element parent, String name)
			throws XMLAPIRemoteAccessException, XMLAPISyntaxException {
		List children = XMLAPIUtils.getChildren(parent, name);
		return children.isEmpty() ? null
				: decodeValue((Element) children.get(0), (Class) getPropertyClassMap().get(name));
	}

	/**
	 * Decodes a value. An InputStream is fetched through the ticket the element carries; other
	 * classes go to {@link XMLAPIUtils#decodeElement(Element, Class)}. Subclasses add their own
	 * value classes here.
	 *
	 * @param type the class, or null to decode by the form
	 * @throws XMLAPIRemoteAccessException if a stream cannot be downloaded
	 */
	protected Object decodeValue(Element element, Class type)
			throws XMLAPIRemoteAccessException, XMLAPISyntaxException {
		if (type == InputStream.class) {
			StreamingTicket ticket = (StreamingTicket) XMLAPIUtils.decodeElement(element,
					StreamingTicket.class);
			try {
				return ticket == null ? null : _client.downloadStream(ticket);
			} catch (IOException e) {
				throw new XMLAPIRemoteAccessException(e.getMessage());
			}
		}
		return XMLAPIUtils.decodeElement(element, type);
	}

	/**
	 * Appends the element <code>name</code> with the encoded value. A {@link PropertyValue} is
	 * sent as its value with its type in the attribute <code>type</code>; an InputStream is
	 * uploaded first and sent as its ticket; everything else goes to
	 * {@link XMLAPIUtils#encodeValue(Element, String, Object)}. Subclasses add their own value
	 * classes here.
	 *
	 * @throws XMLAPIRemoteAccessException if a stream cannot be uploaded
	 */
	protected Element encodeValue(Element parent, String name, Object value) throws XMLAPIException {
		if (value instanceof PropertyValue) {
			PropertyValue propertyValue = (PropertyValue) value;
			Element element = encodeValue(parent, name, propertyValue.getValue());
			element.setAttribute(ATTR_TYPE, propertyValue.getType());
			return element;
		}
		if (value instanceof InputStream) {
			try {
				return XMLAPIUtils.encodeValue(parent, name, _client.uploadTicket((InputStream) value, null));
			} catch (IOException e) {
				throw new XMLAPIRemoteAccessException(e.getMessage());
			}
		}
		return XMLAPIUtils.encodeValue(parent, name, value);
	}

	/**
	 * Returns a new, empty request payload.
	 */
	protected XMLAPIRequestPayload createPayload() throws XMLAPISyntaxException {
		return new XMLAPIRequestPayload(_config);
	}

	private Map keyCondition(String id) {
		Map where = new HashMap(1, 1f);
		where.put(getPrimaryKeyName(), id);
		return where;
	}

	private void addWhere(XMLAPIRequest request, Map where) throws XMLAPIException {
		Element element = request.createAndRegisterElement(getXMLName() + "-where");
		for (Iterator i = where.entrySet().iterator(); i.hasNext();) {
			Map.Entry entry = (Map.Entry) i.next();
			String name = (String) entry.getKey();
			if (entry.getValue() instanceof Collection) {
				for (Iterator j = ((Collection) entry.getValue()).iterator(); j.hasNext();) {
					encodeValue(element, name, j.next());
				}
			} else {
				encodeValue(element, name, entry.getValue());
			}
		}
	}

	private void addGet(XMLAPIRequest request, List keys) {
		Element element = request.createAndRegisterElement(getXMLName() + "-get");
		for (Iterator i = keys.iterator(); i.hasNext();) {
			XMLAPIUtils.addElement(element, (String) i.next());
		}
	}

	private void addValues(Element command, Map values) throws XMLAPIException {
		for (Iterator i = values.entrySet().iterator(); i.hasNext();) {
			Map.Entry entry = (Map.Entry) i.next();
			encodeValue(command, (String) entry.getKey(), entry.getValue());
		}
	}

	private XMLAPIRequestPayload createCasesPayload(List whereCases, List keys) throws XMLAPIException {
		XMLAPIRequestPayload payload = createPayload();
		for (Iterator i = whereCases.iterator(); i.hasNext();) {
			XMLAPIRequest request = payload.createAndRegisterRequest();
			addWhere(request, (Map) i.next());
			addGet(request, keys);
		}
		return payload;
	}

	/**
	 * Decodes the entities of all codes of a response; an error code throws, except that a
	 * not-found code (60001, 60009) is passed over when <code>skipNotFound</code> is set.
	 */
	private List getEntities(XMLAPIResponse response, boolean skipNotFound) throws XMLAPIException {
		List entities = new ArrayList();
		for (int i = 0; i < response.getCodeCount(); i++) {
			XMLAPICode code = response.getCodeAtIndex(i);
			int status = code.getStatusCode();
			if (skipNotFound && (status == STATUS_NO_ENTRY_FOUND || status == STATUS_NO_OBJECT_FOUND)) {
				continue;
			}
			checkCode(code);
			entities.addAll(decodeEntities(code));
		}
		return entities;
	}

	private List decodeEntities(XMLAPICode code) throws XMLAPIException {
		List entities = new ArrayList();
		List elements = XMLAPIUtils.getChildren(code.getCodeElementClone(), getXMLName());
		for (Iterator i = elements.iterator(); i.hasNext();) {
			Element element = (Element) i.next();
			Map entity = new HashMap();
			for (Iterator j = XMLAPIUtils.getChildren(element).iterator(); j.hasNext();) {
				Element property = (Element) j.next();
				String name = property.getNodeName();
				entity.put(name, decodeValue(property, (Class) getPropertyClassMap().get(name)));
			}
			entities.add(entity);
		}
		return entities;
	}

	private static XMLAPICode getFirstCode(XMLAPIResponsePayload answer) throws XMLAPISyntaxException {
		XMLAPIResponse response = answer.getResponseByIndex(0);
		if (response.getCodeCount() == 0) {
			throw new XMLAPISyntaxException("response without code");
		}
		return response.getCodeAtIndex(0);
	}

	private static Element checkCode(XMLAPICode code) throws XMLAPIServerAnswerException {
		if (code.getStatusCode() != STATUS_OK) {
			throw new XMLAPIServerAnswerException(code);
		}
		return code.getCodeElementClone();
	}
}
