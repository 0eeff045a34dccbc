package cmstub;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;

/**
 * Reminders (table reminder, key objectId): an object has at most one, due from a date, for
 * users and groups, with a comment.
 */
public class ReminderEntity extends Entity {

	/**
	 * Creates the entity.
	 *
	 * @param name the wire name
	 */
	public ReminderEntity(String name) {
		super(name, "reminder", "objectId");
		declareType(Codec.DATE, new String[] {"from"});
		declareType(Codec.LIST, new String[] {"users", "groups"});
	}

	/**
	 * The actions define(objectIds, from, users, groups, comment) (replacing the objects'
	 * reminders), deleteReminders(objectIds) and list(user, group, from, until, objectId); a
	 * listed reminder carries the object's path, objectType, isMirror and isActive.
	 */
	public Object action(Context ctx, String verb, Map record, Element request) throws ApiException {
		Map table = ctx.store().table("reminder");
		if (verb.equals("define")) {
			List objectIds = (List)param(request, "objectIds", Codec.LIST, true);
			Date from = (Date)param(request, "from", Codec.DATE, true);
			List users = list(param(request, "users", Codec.LIST, false));
			List groups = list(param(request, "groups", Codec.LIST, false));
			requireAll(ctx, "user", users);
			requireAll(ctx, "group", groups);
			for (Iterator i = objectIds.iterator(); i.hasNext();) {
				String objectId = (String)i.next();
				if (ObjectLookup.describe(ctx, objectId, false) == null) {
					throw new ApiException(ObjTree.NO_OBJECT, "object " + objectId + " not found");
				}
			}
			for (Iterator i = objectIds.iterator(); i.hasNext();) {
				Map reminder = new LinkedHashMap();
				reminder.put("objectId", i.next());
				reminder.put("from", from);
				reminder.put("comment", param(request, "comment", Codec.STRING, false));
				reminder.put("users", users);
				reminder.put("groups", groups);
				table.put(reminder.get("objectId"), reminder);
			}
			return null;
		} else if (verb.equals("deleteReminders")) {
			table.keySet().removeAll((List)param(request, "objectIds", Codec.LIST, true));
			return null;
		} else if (verb.equals("list")) {
			return list(ctx, request);
		}
		return super.action(ctx, verb, record, request);
	}

	private static List list(Object value) {
		return value == null ? new ArrayList() : (List)value;
	}

	private static void requireAll(Context ctx, String table, Collection keys) throws ApiException {
		for (Iterator i = keys.iterator(); i.hasNext();) {
			Object key = i.next();
			if (!ctx.store().table(table).containsKey(key)) {
				throw new ApiException(ApiException.NO_ENTRY, table + " " + key + " not found");
			}
		}
	}

	private List list(Context ctx, Element request) throws ApiException {
		String user = (String)param(request, "user", Codec.STRING, false);
		String group = (String)param(request, "group", Codec.STRING, false);
		Date from = (Date)param(request, "from", Codec.DATE, false);
		Date until = (Date)param(request, "until", Codec.DATE, false);
		String objectId = (String)param(request, "objectId", Codec.STRING, false);
		List result = new ArrayList();
		for (Iterator i = records(ctx).iterator(); i.hasNext();) {
			Map reminder = (Map)i.next();
			Date due = (Date)reminder.get("from");
			List users = list(reminder.get("users"));
			List groups = list(reminder.get("groups"));
			boolean forUser = user == null || users.contains(user)
					|| !Collections.disjoint(groups, ObjTree.groups(ctx, user));
			if (!forUser || (group != null && !groups.contains(group))
					|| (from != null && due.before(from)) || (until != null && due.after(until))
					|| (objectId != null && !objectId.equals(reminder.get("objectId")))) {
				continue;
			}
			Map facts = ObjectLookup.describe(ctx, (String)reminder.get("objectId"), false);
			if (facts != null) {
				Map entry = new LinkedHashMap(reminder);
				entry.put("path", facts.get("path"));
				entry.put("objectType", facts.get("objectType"));
				entry.put("isMirror", facts.get("isMirror"));
				entry.put("isActive", facts.get("isActive"));
				entry.put("users", users);
				entry.put("groups", groups);
				result.add(entry);
			}
		}
		return result;
	}
}
