package cmstub;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.w3c.dom.Element;

/**
 * Workflow tasks (table task, key id): an object waits for a user or group (responsible) to
 * edit or sign it (type edit or sign), with a comment. The object workflow keeps the table in
 * step with the objects; the overview answers the tasks of the user.
 */
public class TaskEntity extends Entity {

	/**
	 * Creates the entity.
	 *
	 * @param name the wire name
	 */
	public TaskEntity(String name) {
		super(name, "task", "id");
	}

	/**
	 * The action overview(includeGroupTasks): the tasks of the user, and with the flag those of
	 * the user's groups, each with the object's facts; tasks of vanished objects are left out.
	 */
	public Object action(Context ctx, String verb, Map record, Element request) throws ApiException {
		if (!verb.equals("overview")) {
			return super.action(ctx, verb, record, request);
		}
		Boolean includeGroups = (Boolean)param(request, "includeGroupTasks", Codec.BOOLEAN, false);
		Set groups = ObjTree.groups(ctx, ctx.login());
		List result = new ArrayList();
		for (Iterator i = records(ctx).iterator(); i.hasNext();) {
			Map task = (Map)i.next();
			Object responsible = task.get("responsible");
			if (!ctx.login().equals(responsible)
					&& !(Boolean.TRUE.equals(includeGroups) && groups.contains(responsible))) {
				continue;
			}
			Map facts = ObjectLookup.describe(ctx, (String)task.get("objectId"), true);
			if (facts != null) {
				Map entry = new LinkedHashMap();
				entry.put("objectId", task.get("objectId"));
				entry.put("objectType", facts.get("objectType"));
				entry.put("title", facts.get("title"));
				entry.put("path", facts.get("path"));
				entry.put("type", task.get("type"));
				entry.put("responsible", responsible);
				entry.put("comment", task.get("comment"));
				entry.put("isActive", facts.get("isActive"));
				result.add(entry);
			}
		}
		return result;
	}
}
