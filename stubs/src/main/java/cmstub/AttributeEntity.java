package cmstub;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;

/**
 * Attribute definitions (table attribute, key name). The type decides which properties an
 * attribute has (getKeys) and which may be set (setKeys): enum types have values, html has
 * wantedTags, the types with an input field have an edit field, a sub-record (stored as
 * editField) with its edit field type and that type's settings, answered as editFieldSpec.
 * An attribute used by an object class cannot be deleted. Changes need permissionGlobalRTCEdit.
 */
public class AttributeEntity extends Entity {

	private static final List TYPES = Arrays.asList(new String[] {"date", "enum", "html", "linklist",
		"multienum", "signature", "string", "text"});

	/** Attribute type to its valid edit field types, the first one the default. */
	private static final Map EDIT_FIELD_TYPES = new HashMap();

	/** Edit field type to its settings. */
	private static final Map EDIT_FIELD_KEYS = new HashMap();

	private static final List BASE_KEYS = Arrays.asList(new String[] {"name", "type", "title",
		"displayTitle", "helpText", "localizedHelpText", "isSearchableInCM", "isSearchableInTE",
		"getKeys", "setKeys"});

	private static final List EDIT_FIELD_PROPERTIES = Arrays.asList(new String[] {"editField",
		"editFieldSpec", "validEditFieldTypes", "validEditFieldKeys"});

	private static final List SETTABLE_OPTIONAL = Arrays.asList(new String[] {"callback",
		"displayValueCallback", "values", "wantedTags"});

	static {
		EDIT_FIELD_TYPES.put("string", Arrays.asList(new String[] {"textfield", "textarea",
			"passwordfield", "hidden"}));
		EDIT_FIELD_TYPES.put("text", Arrays.asList(new String[] {"textarea", "textfield", "external"}));
		EDIT_FIELD_TYPES.put("html", Arrays.asList(new String[] {"html", "msie", "textarea", "external"}));
		EDIT_FIELD_TYPES.put("date", Arrays.asList(new String[] {"datefield", "hidden"}));
		EDIT_FIELD_TYPES.put("enum", Arrays.asList(new String[] {"popup", "radio"}));
		EDIT_FIELD_TYPES.put("multienum", Arrays.asList(new String[] {"multiselect", "checkbox"}));
		List lengths = Arrays.asList(new String[] {"length", "maxlength"});
		List areas = Arrays.asList(new String[] {"rows", "length"});
		List selections = Arrays.asList(new String[] {"nilAllowed", "rows"});
		EDIT_FIELD_KEYS.put("textfield", lengths);
		EDIT_FIELD_KEYS.put("passwordfield", lengths);
		EDIT_FIELD_KEYS.put("textarea", areas);
		EDIT_FIELD_KEYS.put("external", areas);
		EDIT_FIELD_KEYS.put("popup", selections);
		EDIT_FIELD_KEYS.put("multiselect", selections);
		EDIT_FIELD_KEYS.put("radio", selections);
		EDIT_FIELD_KEYS.put("checkbox", selections);
		String[] plain = {"datefield", "hidden", "html", "msie", "browse"};
		for (int i = 0; i < plain.length; i++) {
			EDIT_FIELD_KEYS.put(plain[i], new ArrayList());
		}
	}

	/**
	 * Creates the entity.
	 *
	 * @param name the wire name
	 */
	public AttributeEntity(String name) {
		super(name, "attribute", "name");
		declareType(Codec.LIST, new String[] {"values", "wantedTags", "getKeys", "setKeys",
			"validEditFieldTypes", "validEditFieldKeys"});
		declareType(Codec.BOOLEAN, new String[] {"isSearchableInCM", "isSearchableInTE"});
		declareType(Codec.MAP, new String[] {"editField", "editFieldSpec"});
		declareSettable(new String[] {"title", "helpText", "isSearchableInCM", "isSearchableInTE",
			"callback", "displayValueCallback", "values", "wantedTags"});
		declareCreatable(new String[] {"type"});
		setWritePermission(ObjClassEntity.RTC_EDIT);
	}

	/**
	 * Returns the properties an attribute of a type has.
	 */
	private static List getKeys(String type) {
		List keys = new ArrayList(BASE_KEYS);
		if (EDIT_FIELD_TYPES.containsKey(type)) {
			keys.addAll(EDIT_FIELD_PROPERTIES);
		}
		if (!"signature".equals(type)) {
			keys.add("callback");
			keys.add("displayValueCallback");
		}
		if ("enum".equals(type) || "multienum".equals(type)) {
			keys.add("values");
		} else if ("html".equals(type)) {
			keys.add("wantedTags");
		}
		return keys;
	}

	/**
	 * Returns the properties an attribute of a type lets X-set change.
	 */
	private static List setKeys(String type) {
		List keys = new ArrayList(Arrays.asList(new String[] {"title", "helpText", "isSearchableInCM",
			"isSearchableInTE"}));
		for (Iterator i = SETTABLE_OPTIONAL.iterator(); i.hasNext();) {
			Object key = i.next();
			if (getKeys(type).contains(key)) {
				keys.add(key);
			}
		}
		return keys;
	}

	/**
	 * Returns the edit field sub-record, starting it with the type's default edit field type.
	 */
	private static Map editField(Map record) {
		Map editField = (Map)record.get("editField");
		if (editField == null) {
			editField = new LinkedHashMap();
			List editFieldTypes = (List)EDIT_FIELD_TYPES.get(record.get("type"));
			editField.put("type", editFieldTypes == null ? null : editFieldTypes.get(0));
			record.put("editField", editField);
		}
		return editField;
	}

	protected boolean isSettable(String key) {
		return super.isSettable(key) || key.startsWith("helpText.");
	}

	protected Object property(Context ctx, Map record, String key) throws ApiException {
		String type = (String)record.get("type");
		if (key.equals("getKeys")) {
			return getKeys(type);
		} else if (key.equals("setKeys")) {
			return setKeys(type);
		} else if (key.equals("localizedHelpText")) {
			Object text = record.get("helpText." + ctx.language());
			return text == null || text.toString().length() == 0 ? record.get("helpText") : text;
		} else if (key.equals("validEditFieldTypes")) {
			return EDIT_FIELD_TYPES.get(type);
		} else if (key.equals("validEditFieldKeys")) {
			return EDIT_FIELD_KEYS.get(editField(record).get("type"));
		} else if (key.equals("editFieldSpec")) {
			if (!EDIT_FIELD_TYPES.containsKey(type)) {
				return null;
			}
			Map spec = new LinkedHashMap(editField(record));
			spec.put("name", record.get("name"));
			if (record.get("values") != null) {
				spec.put("values", record.get("values"));
			}
			return spec;
		} else if (key.equals("isSearchableInCM") || key.equals("isSearchableInTE")) {
			return Boolean.valueOf(Boolean.TRUE.equals(record.get(key)));
		} else if ((key.equals("values") || key.equals("wantedTags")) && record.get(key) == null) {
			return new ArrayList();
		}
		return super.property(ctx, record, key);
	}

	/**
	 * Checks the type on creation.
	 */
	protected void store(Context ctx, Map record, String key, Object value) throws ApiException {
		if (key.equals("type") && !TYPES.contains(value)) {
			throw new ApiException(ApiException.INVALID_VALUE, "unknown attribute type " + value);
		}
		super.store(ctx, record, key, value);
	}

	/**
	 * Creates an attribute; the type is required.
	 */
	public Map create(Context ctx, Map values) throws ApiException {
		if (values.get("type") == null) {
			throw new ApiException(ApiException.UNKNOWN_KEY, "type missing for new attribute");
		}
		return super.create(ctx, values);
	}

	/**
	 * Changes an attribute: only the keys its type lets set.
	 */
	public void set(Context ctx, Map record, Map values) throws ApiException {
		List setKeys = setKeys((String)record.get("type"));
		for (Iterator i = values.keySet().iterator(); i.hasNext();) {
			String key = (String)i.next();
			if (!setKeys.contains(key) && !key.startsWith("title.") && !key.startsWith("helpText.")) {
				throw new ApiException(ApiException.UNKNOWN_KEY, "attributes of type "
						+ record.get("type") + " have no " + key + " to set");
			}
		}
		super.set(ctx, record, values);
	}

	/**
	 * Deletes an attribute no object class uses.
	 */
	public void delete(Context ctx, Map record) throws ApiException {
		for (Iterator i = ctx.store().table("objClass").values().iterator(); i.hasNext();) {
			Map objClass = (Map)i.next();
			Collection attributes = (Collection)objClass.get("attributes");
			if (attributes != null && attributes.contains(record.get("name"))) {
				throw new ApiException(ApiException.INVALID_VALUE, "attribute " + record.get("name")
						+ " is used by object class " + objClass.get("name"));
			}
		}
		super.delete(ctx, record);
	}

	public List types(Context ctx) {
		return TYPES;
	}

	public boolean isPerEntity(String verb) {
		return verb.equals("editFieldGet") || verb.equals("editFieldSet");
	}

	/**
	 * The actions editFieldGet(key), editFieldSet(key, value) on an attribute with an edit field,
	 * and validEditFieldKeys(editFieldType). Setting the edit field type drops the settings the
	 * new type does not have.
	 */
	public Object action(Context ctx, String verb, Map record, Element request) throws ApiException {
		if (verb.equals("validEditFieldKeys")) {
			String editFieldType = (String)param(request, "editFieldType", Codec.STRING, true);
			if (!EDIT_FIELD_KEYS.containsKey(editFieldType)) {
				throw new ApiException(ApiException.INVALID_VALUE, "unknown edit field type " + editFieldType);
			}
			return EDIT_FIELD_KEYS.get(editFieldType);
		} else if (!isPerEntity(verb)) {
			return super.action(ctx, verb, record, request);
		}
		List editFieldTypes = (List)EDIT_FIELD_TYPES.get(record.get("type"));
		if (editFieldTypes == null) {
			throw new ApiException(ApiException.UNKNOWN_KEY, "attributes of type " + record.get("type")
					+ " have no edit field");
		}
		Map editField = editField(record);
		String key = (String)param(request, "key", Codec.STRING, true);
		List keys = (List)EDIT_FIELD_KEYS.get(editField.get("type"));
		if (!key.equals("type") && !keys.contains(key)) {
			throw new ApiException(ApiException.UNKNOWN_KEY, "edit field type " + editField.get("type")
					+ " has no setting " + key);
		}
		if (verb.equals("editFieldGet")) {
			return editField.get(key);
		}
		ctx.require(ObjClassEntity.RTC_EDIT);
		String value = (String)param(request, "value", Codec.STRING, false);
		if (key.equals("type")) {
			if (!editFieldTypes.contains(value)) {
				throw new ApiException(ApiException.INVALID_VALUE, "edit field type " + value
						+ " does not fit attributes of type " + record.get("type"));
			}
			editField.keySet().retainAll(EDIT_FIELD_KEYS.get(value) == null ? new ArrayList()
					: (List)EDIT_FIELD_KEYS.get(value));
		}
		editField.put(key, value);
		return null;
	}
}
