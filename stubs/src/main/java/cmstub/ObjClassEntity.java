package cmstub;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;

/**
 * Object classes (table objClass, key name): the object type, the attributes the class's
 * objects have beside the content attributes every object has, which of them are mandatory or
 * preset, and content settings. A class's attributes are shown in its attribute groups (see
 * {@link AttributeGroupEntity}); creating a class creates its default group. Changes need the
 * global permission permissionGlobalRTCEdit.
 */
public class ObjClassEntity extends Entity {

	/** The permission that changes to classes, attributes, groups, channels and workflows need. */
	public static final String RTC_EDIT = "permissionGlobalRTCEdit";

	/** The attributes of every object's contents. */
	public static final List CONTENT_ATTRIBUTES = Arrays.asList(new String[] {"title", "validFrom",
		"validUntil", "contentType", "blob", "channels"});

	private static final List OBJ_TYPES = Arrays.asList(new String[] {"document", "publication",
		"template", "image", "generic"});

	private static final List DOCUMENT_EDITORS = Arrays.asList(new String[] {"html", "tinymce",
		"msie", "internal", "external"});

	private static final List TEMPLATE_EDITORS = Arrays.asList(new String[] {"internal", "external"});

	private static final List FILE_EDITORS = Arrays.asList(new String[] {"external"});

	/**
	 * Creates the entity.
	 *
	 * @param name the wire name
	 */
	public ObjClassEntity(String name) {
		super(name, "objClass", "name");
		declareType(Codec.BOOLEAN, new String[] {"isEnabled", "canCreateNewsItems"});
		declareType(Codec.MAP, new String[] {"presetAttributes"});
		declareType(Codec.LIST, new String[] {"validContentTypes", "presetFromParentAttributes",
			"mandatoryAttributes", "attributes", "availableBlobEditors", "validSubObjClasses",
			"goodPresetAttributes", "goodPresetFromParentAttributes", "goodMandatoryAttributes",
			"goodAttributeGroupAttributes"});
		declareSettable(new String[] {"title", "isEnabled", "recordSetCallback", "createPermission",
			"workflowModification", "completionCheck", "validContentTypes", "presetAttributes",
			"presetFromParentAttributes", "mandatoryAttributes", "attributes", "availableBlobEditors",
			"validSubObjClasses", "validSubObjClassCheck", "bodyTemplateName", "canCreateNewsItems"});
		declareCreatable(new String[] {"objType"});
		setWritePermission(RTC_EDIT);
	}

	/**
	 * Returns the attributes a class's objects have: the content attributes and the class's own.
	 *
	 * @param objClass the class record
	 * @return the attribute names
	 */
	public static List groupableAttributes(Map objClass) {
		List result = new ArrayList(CONTENT_ATTRIBUTES);
		result.addAll(list(objClass, "attributes"));
		return result;
	}

	private static List list(Map record, String key) {
		Object value = record.get(key);
		return value instanceof Collection ? new ArrayList((Collection)value) : new ArrayList();
	}

	/**
	 * The derived lists: goodMandatoryAttributes, goodPresetAttributes and
	 * goodPresetFromParentAttributes are the stored ones that the class's objects have;
	 * goodAttributeGroupAttributes are those not placed in a group other than the default group.
	 */
	protected Object property(Context ctx, Map record, String key) throws ApiException {
		if (key.equals("goodMandatoryAttributes") || key.equals("goodPresetFromParentAttributes")) {
			List good = list(record, key.equals("goodMandatoryAttributes") ? "mandatoryAttributes"
					: "presetFromParentAttributes");
			good.retainAll(groupableAttributes(record));
			return good;
		} else if (key.equals("goodPresetAttributes")) {
			Map preset = (Map)record.get("presetAttributes");
			List good = preset == null ? new ArrayList() : new ArrayList(preset.keySet());
			good.retainAll(groupableAttributes(record));
			return good;
		} else if (key.equals("goodAttributeGroupAttributes")) {
			List good = groupableAttributes(record);
			good.removeAll(AttributeGroupEntity.groupedAttributes(ctx, (String)record.get("name")));
			return good;
		} else if (Codec.LIST.equals(typeOf(key)) && record.get(key) == null) {
			return new ArrayList();
		}
		return super.property(ctx, record, key);
	}

	/**
	 * Checks the object type and that the attributes exist.
	 */
	protected void store(Context ctx, Map record, String key, Object value) throws ApiException {
		if (key.equals("objType") && !OBJ_TYPES.contains(value)) {
			throw new ApiException(ApiException.INVALID_VALUE, "unknown object type " + value);
		}
		if (key.equals("attributes") && value != null) {
			for (Iterator i = ((Collection)value).iterator(); i.hasNext();) {
				Object attribute = i.next();
				if (!ctx.store().table("attribute").containsKey(attribute)) {
					throw new ApiException(ApiException.NO_ENTRY, "attribute " + attribute + " not found");
				}
			}
		}
		super.store(ctx, record, key, value);
	}

	/**
	 * Creates a class (objType is required) with its default attribute group.
	 */
	public Map create(Context ctx, Map values) throws ApiException {
		if (values.get("objType") == null) {
			throw new ApiException(ApiException.UNKNOWN_KEY, "objType missing for new objClass");
		}
		Map record = super.create(ctx, values);
		AttributeGroupEntity.syncClass(ctx, record);
		return record;
	}

	/**
	 * Changes a class; its attribute groups follow its attributes.
	 */
	public void set(Context ctx, Map record, Map values) throws ApiException {
		super.set(ctx, record, values);
		AttributeGroupEntity.syncClass(ctx, record);
	}

	/**
	 * Deletes a class and its attribute groups.
	 */
	public void delete(Context ctx, Map record) throws ApiException {
		super.delete(ctx, record);
		AttributeGroupEntity.deleteGroups(ctx, (String)record.get("name"));
	}

	/**
	 * The action goodAvailableBlobEditors(objType): the blob editors classes of the type may
	 * offer.
	 */
	public Object action(Context ctx, String verb, Map record, Element request) throws ApiException {
		if (verb.equals("goodAvailableBlobEditors")) {
			String objType = (String)param(request, "objType", Codec.STRING, true);
			if (!OBJ_TYPES.contains(objType)) {
				throw new ApiException(ApiException.INVALID_VALUE, "unknown object type " + objType);
			}
			return objType.equals("template") ? TEMPLATE_EDITORS
					: objType.equals("image") || objType.equals("generic") ? FILE_EDITORS : DOCUMENT_EDITORS;
		}
		return super.action(ctx, verb, record, request);
	}
}
