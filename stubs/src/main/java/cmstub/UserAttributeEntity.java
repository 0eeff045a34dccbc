package cmstub;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Definitions of the external user attributes (table userAttribute, key name): each user has a
 * value for each, stored on the user under the attribute's name. Attributes of the types enum
 * and multienum have values to choose from. Deleting an attribute deletes the users' values.
 * Changes need permissionGlobalUserAttributeEdit.
 */
public class UserAttributeEntity extends Entity {

	private static final List TYPES = Arrays.asList(new String[] {"string", "text", "date", "enum",
		"multienum"});

	/**
	 * Creates the entity.
	 *
	 * @param name the wire name
	 */
	public UserAttributeEntity(String name) {
		super(name, "userAttribute", "name");
		declareType(Codec.LIST, new String[] {"values"});
		declareSettable(new String[] {"values"});
		declareCreatable(new String[] {"type"});
		setWritePermission("permissionGlobalUserAttributeEdit");
	}

	private static boolean hasValues(Object type) {
		return "enum".equals(type) || "multienum".equals(type);
	}

	protected Object property(Context ctx, Map record, String key) throws ApiException {
		if (key.equals("values") && record.get(key) == null && hasValues(record.get("type"))) {
			return new ArrayList();
		}
		return super.property(ctx, record, key);
	}

	/**
	 * Checks the type, and that only enum types get values.
	 */
	protected void store(Context ctx, Map record, String key, Object value) throws ApiException {
		if (key.equals("type") && !TYPES.contains(value)) {
			throw new ApiException(ApiException.INVALID_VALUE, "unknown user attribute type " + value);
		}
		if (key.equals("values") && !hasValues(record.get("type"))) {
			throw new ApiException(ApiException.UNKNOWN_KEY, "user attributes of type "
					+ record.get("type") + " have no values");
		}
		super.store(ctx, record, key, value);
	}

	/**
	 * Creates an attribute; the type is required (and goes first, for the values check).
	 */
	public Map create(Context ctx, Map values) throws ApiException {
		if (values.get("type") == null) {
			throw new ApiException(ApiException.UNKNOWN_KEY, "type missing for new userAttribute");
		}
		Map ordered = new java.util.LinkedHashMap();
		ordered.put("type", values.get("type"));
		ordered.putAll(values);
		return super.create(ctx, ordered);
	}

	/**
	 * Deletes an attribute and the users' values of it.
	 */
	public void delete(Context ctx, Map record) throws ApiException {
		super.delete(ctx, record);
		for (Iterator i = ctx.store().table("user").values().iterator(); i.hasNext();) {
			((Map)i.next()).remove(record.get("name"));
		}
	}

	public List types(Context ctx) {
		return TYPES;
	}
}
