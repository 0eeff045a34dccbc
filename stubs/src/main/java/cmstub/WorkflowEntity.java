package cmstub;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Workflows (table workflow, key name): the groups of the edit steps (editGroups) and the
 * signature steps (signatureDefs, pairs [signature attribute, group]). The groups must exist and
 * the attributes be of type signature. Changes need permissionGlobalRTCEdit.
 */
public class WorkflowEntity extends Entity {

	/**
	 * Creates the entity.
	 *
	 * @param name the wire name
	 */
	public WorkflowEntity(String name) {
		super(name, "workflow", "name");
		declareType(Codec.BOOLEAN, new String[] {"isEnabled", "allowsMultipleSignatures"});
		declareType(Codec.LIST, new String[] {"editGroups", "signatureDefs"});
		declareSettable(new String[] {"title", "isEnabled", "editGroups", "signatureDefs",
			"allowsMultipleSignatures"});
		setWritePermission(ObjClassEntity.RTC_EDIT);
	}

	protected Object property(Context ctx, Map record, String key) throws ApiException {
		if ((key.equals("editGroups") || key.equals("signatureDefs")) && record.get(key) == null) {
			return new ArrayList();
		} else if (key.equals("isEnabled") || key.equals("allowsMultipleSignatures")) {
			return Boolean.valueOf(Boolean.TRUE.equals(record.get(key)));
		}
		return super.property(ctx, record, key);
	}

	/**
	 * Checks the groups and signature attributes of the steps.
	 */
	protected void store(Context ctx, Map record, String key, Object value) throws ApiException {
		if (key.equals("editGroups") && value != null) {
			for (Iterator i = ((Collection)value).iterator(); i.hasNext();) {
				requireGroup(ctx, i.next());
			}
		} else if (key.equals("signatureDefs") && value != null) {
			for (Iterator i = ((Collection)value).iterator(); i.hasNext();) {
				Object step = i.next();
				if (!(step instanceof List) || ((List)step).size() != 2) {
					throw new ApiException(ApiException.INVALID_VALUE, "a signature step is [attribute, group]");
				}
				Object attribute = ((List)step).get(0);
				Map definition = (Map)ctx.store().table("attribute").get(attribute);
				if (definition == null || !"signature".equals(definition.get("type"))) {
					throw new ApiException(ApiException.INVALID_VALUE, attribute + " is no signature attribute");
				}
				requireGroup(ctx, ((List)step).get(1));
			}
		}
		super.store(ctx, record, key, value);
	}

	private static void requireGroup(Context ctx, Object group) throws ApiException {
		if (!ctx.store().table("group").containsKey(group)) {
			throw new ApiException(ApiException.NO_ENTRY, "group " + group + " not found");
		}
	}
}
