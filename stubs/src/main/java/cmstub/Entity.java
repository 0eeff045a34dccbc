package cmstub;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.w3c.dom.Element;

/**
 * One kind of entity of the XML API (element prefix X in X-where, X-get, ...): a generic table
 * with where/get/set/create/delete, plus hooks for derived properties, searches and special
 * actions that subclasses override. Entities without a table (action-only ones) pass null as
 * table and override {@link #action}.
 */
public class Entity {

	/** A lookup in a where that found nothing: answered by a not-found code. */
	public static final class Missing {
		private final String _description;

		Missing(String description) {
			_description = description;
		}

		/**
		 * @return what was looked up, for the message
		 */
		public String toString() {
			return _description;
		}
	}

	private final String _name;
	private final String _table;
	private final String _primaryKey;
	private final Map _types = new HashMap();
	private final Set _settable = new HashSet();
	private final Set _creatable = new HashSet();
	private String _writePermission;

	/**
	 * Creates an entity.
	 *
	 * @param name the element prefix on the wire
	 * @param table the store table, or null
	 * @param primaryKey the key property, or null
	 */
	public Entity(String name, String table, String primaryKey) {
		_name = name;
		_table = table;
		_primaryKey = primaryKey;
	}

	/**
	 * @return the element prefix on the wire
	 */
	public String getName() {
		return _name;
	}

	/**
	 * @return the key property
	 */
	public String getPrimaryKey() {
		return _primaryKey;
	}

	/**
	 * Declares the type of properties (see {@link Codec}); undeclared ones are strings.
	 *
	 * @param type the type letter
	 * @param keys the property names
	 */
	protected void declareType(String type, String[] keys) {
		for (int i = 0; i < keys.length; i++) {
			_types.put(keys[i], type);
		}
	}

	/**
	 * Declares the properties that X-set may change and that X-create may give in addition.
	 *
	 * @param keys the property names
	 */
	protected void declareSettable(String[] keys) {
		_settable.addAll(Arrays.asList(keys));
	}

	/**
	 * Declares the properties that only X-create may give (the key, e.g.).
	 *
	 * @param keys the property names
	 */
	protected void declareCreatable(String[] keys) {
		_creatable.addAll(Arrays.asList(keys));
	}

	/**
	 * Returns the status answered for a lookup that finds nothing.
	 *
	 * @return 60001 (no entry found)
	 */
	public int getNotFoundCode() {
		return ApiException.NO_ENTRY;
	}

	/**
	 * Sets the global permission that set, create and delete need.
	 *
	 * @param permission the permission name
	 */
	protected void setWritePermission(String permission) {
		_writePermission = permission;
	}

	/**
	 * Returns the type letter of a property.
	 *
	 * @param key the property name
	 * @return the type letter, or null for the default (string)
	 */
	public String typeOf(String key) {
		return (String)_types.get(key);
	}

	/**
	 * Decodes the children of an element as property values, by the type map.
	 *
	 * @param parent the element
	 * @return property name to value, in order
	 * @throws ApiException if a value does not fit its type
	 */
	public Map decodeValues(Element parent) throws ApiException {
		Map values = new LinkedHashMap();
		for (Iterator i = Codec.children(parent).iterator(); i.hasNext();) {
			Element e = (Element)i.next();
			String type = typeOf(e.getNodeName());
			values.put(e.getNodeName(), Codec.decode(e, type == null ? Codec.STRING : type));
		}
		return values;
	}

	/**
	 * Returns the records this entity shows.
	 *
	 * @param ctx the context
	 * @return the records (the table's values by default; none without a table)
	 */
	protected Collection records(Context ctx) {
		return _table == null ? Collections.EMPTY_LIST : ctx.store().table(_table).values();
	}

	/**
	 * Selects the entities of an X-where. Conditions with different names must all hold, repeated
	 * ones are alternatives. A condition on the key is a lookup: each value gives its entity or
	 * a {@link Missing}, in the given order.
	 *
	 * @param ctx the context
	 * @param conditions name to list of condition texts, in order
	 * @return the records and Missing markers
	 * @throws ApiException from a condition hook
	 */
	public List select(Context ctx, Map conditions) throws ApiException {
		List result = new ArrayList();
		Collection records = records(ctx);
		List lookups = (List)conditions.get(_primaryKey);
		if (lookups == null) {
			for (Iterator i = records.iterator(); i.hasNext();) {
				Map record = (Map)i.next();
				if (matchesAll(ctx, record, conditions)) {
					result.add(record);
				}
			}
			return result;
		}
		Map others = new LinkedHashMap(conditions);
		others.remove(_primaryKey);
		for (Iterator i = lookups.iterator(); i.hasNext();) {
			String value = (String)i.next();
			Object found = new Missing(_name + " " + value);
			for (Iterator j = records.iterator(); j.hasNext();) {
				Map record = (Map)j.next();
				if (value.equals(String.valueOf(record.get(_primaryKey)))
						&& matchesAll(ctx, record, others)) {
					found = record;
					break;
				}
			}
			result.add(found);
		}
		return result;
	}

	private boolean matchesAll(Context ctx, Map record, Map conditions) throws ApiException {
		for (Iterator i = conditions.entrySet().iterator(); i.hasNext();) {
			Map.Entry entry = (Map.Entry)i.next();
			boolean any = false;
			for (Iterator j = ((List)entry.getValue()).iterator(); j.hasNext() && !any;) {
				any = matches(ctx, record, (String)entry.getKey(), (String)j.next());
			}
			if (!any) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Tests one where condition. Handles nameLike (case-insensitive substring, or a glob with *),
	 * namePrefix, and equality with a property (booleans given as 1/0 or true/false).
	 *
	 * @param ctx the context
	 * @param record the record
	 * @param key the condition name
	 * @param value the condition text
	 * @return true if the record passes
	 * @throws ApiException from a derived property
	 */
	protected boolean matches(Context ctx, Map record, String key, String value)
			throws ApiException {
		String pk = String.valueOf(record.get(_primaryKey));
		if (key.equals("nameLike")) {
			return like(pk, value);
		} else if (key.equals("namePrefix")) {
			return pk.startsWith(value);
		}
		Object actual = property(ctx, record, key);
		if (actual instanceof Boolean) {
			return ((Boolean)actual).booleanValue() == Codec.parseBoolean(value);
		}
		return value.equals(actual == null ? "" : String.valueOf(actual));
	}

	/**
	 * Case-insensitive substring test, or a glob match when the pattern has a *.
	 *
	 * @param text the text, may be null
	 * @param pattern the pattern; empty matches all
	 * @return true on a match
	 */
	public static boolean like(String text, String pattern) {
		String t = text == null ? "" : text.toLowerCase();
		String p = pattern.toLowerCase();
		if (p.indexOf('*') < 0) {
			return t.indexOf(p) >= 0;
		}
		StringBuffer regex = new StringBuffer();
		String[] parts = p.split("\\*", -1);
		for (int i = 0; i < parts.length; i++) {
			regex.append(i > 0 ? ".*" : "").append(java.util.regex.Pattern.quote(parts[i]));
		}
		return t.matches(regex.toString());
	}

	/**
	 * Answers an X-get for one record: an element X with one child per requested property.
	 *
	 * @param ctx the context
	 * @param record the record
	 * @param request the X-get element, whose children name the properties
	 * @param parent where to append the X element
	 * @throws ApiException for an unknown nested request or a failing derived property
	 */
	public void get(Context ctx, Map record, Element request, Element parent) throws ApiException {
		Element out = Codec.append(parent, _name, null);
		for (Iterator i = Codec.children(request).iterator(); i.hasNext();) {
			Element wanted = (Element)i.next();
			if (Codec.children(wanted).isEmpty()) {
				Codec.append(out, wanted.getNodeName(), property(ctx, record, wanted.getNodeName()));
			} else {
				getNested(ctx, record, wanted, out);
			}
		}
	}

	/**
	 * Answers a nested property request (a property element with children). None by default.
	 *
	 * @param ctx the context
	 * @param record the record
	 * @param wanted the nested request
	 * @param out the X element of the answer
	 * @throws ApiException UNKNOWN_KEY by default
	 */
	protected void getNested(Context ctx, Map record, Element wanted, Element out)
			throws ApiException {
		throw new ApiException(ApiException.UNKNOWN_KEY,
				"no nested request " + wanted.getNodeName() + " on " + _name);
	}

	/**
	 * Returns a property value. By default: displayTitle and title are the title in the user's
	 * language (title.&lt;lang&gt;, else title, else the key); everything else is the stored
	 * value (null when unset).
	 *
	 * @param ctx the context
	 * @param record the record
	 * @param key the property
	 * @return the value
	 * @throws ApiException from subclasses
	 */
	protected Object property(Context ctx, Map record, String key) throws ApiException {
		if (key.equals("displayTitle") || (key.equals("title") && !record.containsKey("title"))) {
			Object title = record.get("title." + ctx.language());
			if (title == null || title.toString().length() == 0) {
				title = record.get("title");
			}
			if (title == null || title.toString().length() == 0) {
				title = key.equals("displayTitle") ? record.get(_primaryKey) : null;
			}
			return title;
		}
		return record.get(key);
	}

	/**
	 * Answers an X-set for one record.
	 *
	 * @param ctx the context
	 * @param record the record
	 * @param values the new values
	 * @throws ApiException PERMISSION_DENIED, UNKNOWN_KEY for a key that cannot be set
	 */
	public void set(Context ctx, Map record, Map values) throws ApiException {
		ctx.require(_writePermission);
		for (Iterator i = values.keySet().iterator(); i.hasNext();) {
			String key = (String)i.next();
			if (!isSettable(key)) {
				throw new ApiException(ApiException.UNKNOWN_KEY, "cannot set " + key + " of " + _name);
			}
		}
		// Stores into a copy first, so that a refused value changes nothing.
		Map changed = new LinkedHashMap(record);
		for (Iterator i = values.entrySet().iterator(); i.hasNext();) {
			Map.Entry entry = (Map.Entry)i.next();
			store(ctx, changed, (String)entry.getKey(), entry.getValue());
		}
		record.clear();
		record.putAll(changed);
	}

	/**
	 * Tells whether X-set may change a property; title.&lt;lang&gt; follows title.
	 *
	 * @param key the property
	 * @return true if settable
	 */
	protected boolean isSettable(String key) {
		return _settable.contains(key)
				|| (key.startsWith("title.") && _settable.contains("title"));
	}

	/**
	 * Stores one value into a record (hook for side effects and checks).
	 *
	 * @param ctx the context
	 * @param record the record
	 * @param key the property
	 * @param value the value
	 * @throws ApiException from subclasses
	 */
	protected void store(Context ctx, Map record, String key, Object value) throws ApiException {
		record.put(key, value);
	}

	/**
	 * Answers an X-create: adds a record under its key.
	 *
	 * @param ctx the context
	 * @param values the values of the new record; must hold the key
	 * @return the new record
	 * @throws ApiException PERMISSION_DENIED, UNKNOWN_KEY, ALREADY_EXISTS
	 */
	public Map create(Context ctx, Map values) throws ApiException {
		ctx.require(_writePermission);
		Object key = values.get(_primaryKey);
		if (key == null || key.toString().length() == 0) {
			throw new ApiException(ApiException.UNKNOWN_KEY, _primaryKey + " missing for new " + _name);
		}
		Map table = ctx.store().table(_table);
		if (table.containsKey(key.toString())) {
			throw new ApiException(ApiException.ALREADY_EXISTS, _name + " " + key + " exists already");
		}
		Map record = new LinkedHashMap();
		record.put(_primaryKey, key.toString());
		for (Iterator i = values.entrySet().iterator(); i.hasNext();) {
			Map.Entry entry = (Map.Entry)i.next();
			String name = (String)entry.getKey();
			if (name.equals(_primaryKey)) {
				continue;
			}
			if (!isSettable(name) && !_creatable.contains(name)) {
				throw new ApiException(ApiException.UNKNOWN_KEY, "cannot create " + _name + " with " + name);
			}
			store(ctx, record, name, entry.getValue());
		}
		table.put(key.toString(), record);
		return record;
	}

	/**
	 * Answers an X-delete for one record.
	 *
	 * @param ctx the context
	 * @param record the record
	 * @throws ApiException PERMISSION_DENIED
	 */
	public void delete(Context ctx, Map record) throws ApiException {
		ctx.require(_writePermission);
		ctx.store().table(_table).remove(String.valueOf(record.get(_primaryKey)));
	}

	/**
	 * Answers X-types.
	 *
	 * @param ctx the context
	 * @return the type names
	 * @throws ApiException UNKNOWN_COMMAND by default
	 */
	public List types(Context ctx) throws ApiException {
		throw new ApiException(ApiException.UNKNOWN_COMMAND, _name + "-types is not supported");
	}

	/**
	 * Tells whether a special action works on the entities selected by a where (or named by a
	 * key parameter).
	 *
	 * @param verb the action
	 * @return false by default
	 */
	public boolean isPerEntity(String verb) {
		return false;
	}

	/**
	 * Answers a special action X-verb.
	 *
	 * @param ctx the context
	 * @param verb the action
	 * @param record the selected record for a per-entity action, else null
	 * @param request the X-verb element, whose children are the named parameters
	 * @return the result value (encoded into &lt;result&gt;), or null
	 * @throws ApiException UNKNOWN_COMMAND by default
	 */
	public Object action(Context ctx, String verb, Map record, Element request) throws ApiException {
		throw new ApiException(ApiException.UNKNOWN_COMMAND, "unknown command " + _name + "-" + verb);
	}

	/**
	 * Reads a named parameter of an action.
	 *
	 * @param request the action element
	 * @param name the parameter name
	 * @param type its type letter
	 * @param required whether a missing (or empty) parameter is an error
	 * @return the value, or null
	 * @throws ApiException UNKNOWN_KEY for a missing required parameter
	 */
	public static Object param(Element request, String name, String type, boolean required)
			throws ApiException {
		Element e = Codec.child(request, name);
		Object value = e == null ? null : Codec.decode(e, type);
		if (value == null && required) {
			throw new ApiException(ApiException.UNKNOWN_KEY,
					"parameter " + name + " missing in " + request.getNodeName());
		}
		return value;
	}
}
