package cmstub;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.w3c.dom.Element;

/**
 * Attribute groups of the object classes (table attributeGroup, key identifier = class name +
 * "." + group name). Each attribute of a class (its own and the content attributes) sits in
 * exactly one group of the class; the default group (baseGroup, created with the class) takes
 * those not placed elsewhere and cannot be deleted or filled by hand. Groups are ordered by
 * index (answered as a string), attributes within a group by their list order. Changes need
 * permissionGlobalRTCEdit.
 */
public class AttributeGroupEntity extends Entity {

	/** The name of the default group of every class. */
	public static final String DEFAULT_GROUP = "baseGroup";

	/**
	 * Creates the entity.
	 *
	 * @param name the wire name
	 */
	public AttributeGroupEntity(String name) {
		super(name, "attributeGroup", "identifier");
		declareType(Codec.LIST, new String[] {"attributes"});
		declareType(Codec.BOOLEAN, new String[] {"isDefaultGroup"});
		declareType(Codec.INTEGER, new String[] {"index"});
		declareSettable(new String[] {"title"});
		declareCreatable(new String[] {"name", "objClass"});
		setWritePermission(ObjClassEntity.RTC_EDIT);
	}

	/**
	 * Returns the groups of a class, in their order.
	 *
	 * @param ctx the context
	 * @param objClass the class name
	 * @return the group records
	 */
	static List groups(Context ctx, String objClass) {
		List groups = new ArrayList();
		for (Iterator i = ctx.store().table("attributeGroup").values().iterator(); i.hasNext();) {
			Map group = (Map)i.next();
			if (objClass.equals(group.get("objClass"))) {
				groups.add(group);
			}
		}
		Collections.sort(groups, new Comparator() {
			public int compare(Object a, Object b) {
				return index((Map)a) - index((Map)b);
			}
		});
		return groups;
	}

	private static int index(Map group) {
		Object index = group.get("index");
		return index == null ? Integer.MAX_VALUE : ((Integer)index).intValue();
	}

	private static void reindex(List groups) {
		for (int i = 0; i < groups.size(); i++) {
			((Map)groups.get(i)).put("index", new Integer(i));
		}
	}

	private static List attributes(Map group) {
		List attributes = (List)group.get("attributes");
		if (attributes == null) {
			attributes = new ArrayList();
			group.put("attributes", attributes);
		}
		return attributes;
	}

	private static Map defaultGroup(List groups) {
		for (Iterator i = groups.iterator(); i.hasNext();) {
			Map group = (Map)i.next();
			if (Boolean.TRUE.equals(group.get("isDefaultGroup"))) {
				return group;
			}
		}
		return null;
	}

	/**
	 * Returns the attributes a class has placed in groups other than its default group.
	 *
	 * @param ctx the context
	 * @param objClass the class name
	 * @return the attribute names
	 */
	static Set groupedAttributes(Context ctx, String objClass) {
		Set grouped = new HashSet();
		for (Iterator i = groups(ctx, objClass).iterator(); i.hasNext();) {
			Map group = (Map)i.next();
			if (!Boolean.TRUE.equals(group.get("isDefaultGroup"))) {
				grouped.addAll(attributes(group));
			}
		}
		return grouped;
	}

	/**
	 * Brings a class's groups in line with its attributes: creates the default group if missing,
	 * drops attributes the class no longer has and puts new ones into the default group.
	 *
	 * @param ctx the context
	 * @param objClass the class record
	 */
	static void syncClass(Context ctx, Map objClass) {
		String name = (String)objClass.get("name");
		List groups = groups(ctx, name);
		Map defaultGroup = defaultGroup(groups);
		if (defaultGroup == null) {
			defaultGroup = new LinkedHashMap();
			defaultGroup.put("identifier", name + "." + DEFAULT_GROUP);
			defaultGroup.put("name", DEFAULT_GROUP);
			defaultGroup.put("objClass", name);
			defaultGroup.put("isDefaultGroup", Boolean.TRUE);
			defaultGroup.put("attributes", new ArrayList());
			ctx.store().table("attributeGroup").put(defaultGroup.get("identifier"), defaultGroup);
			groups.add(0, defaultGroup);
			reindex(groups);
		}
		List groupable = ObjClassEntity.groupableAttributes(objClass);
		Set placed = new HashSet();
		for (Iterator i = groups.iterator(); i.hasNext();) {
			List attributes = attributes((Map)i.next());
			attributes.retainAll(groupable);
			placed.addAll(attributes);
		}
		for (Iterator i = groupable.iterator(); i.hasNext();) {
			Object attribute = i.next();
			if (!placed.contains(attribute)) {
				attributes(defaultGroup).add(attribute);
			}
		}
	}

	/**
	 * Deletes the groups of a class.
	 *
	 * @param ctx the context
	 * @param objClass the class name
	 */
	static void deleteGroups(Context ctx, String objClass) {
		for (Iterator i = groups(ctx, objClass).iterator(); i.hasNext();) {
			ctx.store().table("attributeGroup").remove(((Map)i.next()).get("identifier"));
		}
	}

	protected Object property(Context ctx, Map record, String key) throws ApiException {
		if (key.equals("index")) {
			return String.valueOf(record.get("index"));
		} else if (key.equals("attributes")) {
			return attributes(record);
		} else if (key.equals("isDefaultGroup")) {
			return Boolean.valueOf(Boolean.TRUE.equals(record.get("isDefaultGroup")));
		}
		return super.property(ctx, record, key);
	}

	/**
	 * Creates a group (name and objClass required) at the end of its class's groups.
	 */
	public Map create(Context ctx, Map values) throws ApiException {
		Object objClass = values.get("objClass");
		if (objClass == null || !ctx.store().table("objClass").containsKey(objClass)) {
			throw new ApiException(ObjTree.NO_OBJ_CLASS, "object class " + objClass + " not found");
		}
		if (values.get("name") == null) {
			throw new ApiException(ApiException.UNKNOWN_KEY, "name missing for new attributeGroup");
		}
		int count = groups(ctx, (String)objClass).size();
		Map withKey = new LinkedHashMap(values);
		withKey.put("identifier", objClass + "." + values.get("name"));
		Map record = super.create(ctx, withKey);
		record.put("isDefaultGroup", Boolean.FALSE);
		record.put("attributes", new ArrayList());
		record.put("index", new Integer(count));
		return record;
	}

	/**
	 * Deletes a group other than the default group; its attributes go back to the default group.
	 */
	public void delete(Context ctx, Map record) throws ApiException {
		if (Boolean.TRUE.equals(record.get("isDefaultGroup"))) {
			throw new ApiException(ApiException.PERMISSION_DENIED, "the default group cannot be deleted");
		}
		super.delete(ctx, record);
		List groups = groups(ctx, (String)record.get("objClass"));
		reindex(groups);
		Map defaultGroup = defaultGroup(groups);
		if (defaultGroup != null) {
			attributes(defaultGroup).addAll(attributes(record));
		}
	}

	public boolean isPerEntity(String verb) {
		return verb.equals("addAttributes") || verb.equals("removeAttributes")
				|| verb.equals("moveAttribute") || verb.equals("moveToIndex");
	}

	/**
	 * The actions addAttributes(attributes), removeAttributes(attributes),
	 * moveAttribute(attribute, index), moveToIndex(index).
	 */
	public Object action(Context ctx, String verb, Map record, Element request) throws ApiException {
		if (!isPerEntity(verb)) {
			return super.action(ctx, verb, record, request);
		}
		ctx.require(ObjClassEntity.RTC_EDIT);
		String objClass = (String)record.get("objClass");
		List groups = groups(ctx, objClass);
		if (verb.equals("moveToIndex")) {
			int index = index(param(request, "index", Codec.STRING, true), groups.size());
			groups.remove(record);
			groups.add(index, record);
			reindex(groups);
			return null;
		} else if (verb.equals("moveAttribute")) {
			List attributes = attributes(record);
			Object attribute = param(request, "attribute", Codec.STRING, true);
			if (!attributes.contains(attribute)) {
				throw new ApiException(ApiException.NO_ENTRY, "attribute " + attribute + " is not in "
						+ record.get("identifier"));
			}
			int index = index(param(request, "index", Codec.STRING, true), attributes.size());
			attributes.remove(attribute);
			attributes.add(index, attribute);
			return null;
		}
		Collection changed = (Collection)param(request, "attributes", Codec.LIST, true);
		if (Boolean.TRUE.equals(record.get("isDefaultGroup")) && !changed.isEmpty()) {
			throw new ApiException(ApiException.INVALID_VALUE,
					"the default group holds the attributes not placed in other groups");
		}
		Map defaultGroup = defaultGroup(groups);
		if (verb.equals("addAttributes")) {
			List groupable = ObjClassEntity.groupableAttributes((Map)ctx.store().table("objClass").get(objClass));
			for (Iterator i = changed.iterator(); i.hasNext();) {
				Object attribute = i.next();
				if (!groupable.contains(attribute)) {
					throw new ApiException(ApiException.INVALID_VALUE, "object class " + objClass
							+ " has no attribute " + attribute);
				}
			}
			for (Iterator i = groups.iterator(); i.hasNext();) {
				attributes((Map)i.next()).removeAll(changed);
			}
			attributes(record).addAll(changed);
		} else {
			for (Iterator i = changed.iterator(); i.hasNext();) {
				Object attribute = i.next();
				if (attributes(record).remove(attribute) && defaultGroup != null) {
					attributes(defaultGroup).add(attribute);
				}
			}
		}
		return null;
	}

	private static int index(Object text, int size) throws ApiException {
		try {
			int index = Integer.parseInt(text.toString().trim());
			if (index >= 0 && index < size) {
				return index;
			}
		} catch (NumberFormatException e) {
			// answered below
		}
		throw new ApiException(ApiException.INVALID_VALUE, "invalid index " + text);
	}
}
