package cmstub;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Groups (table group, key name), in three views: the user management entity "group"
 * (editable), and the read-only proxies of the content side for the primary groups and for the
 * secondary ones (records with isSecondary set). Membership is kept on the users (their groups
 * list); a group's users are derived from it, and setting them updates the users.
 */
public class GroupEntity extends Entity {

	private final Boolean _secondary;

	/**
	 * Creates a view of the groups.
	 *
	 * @param name the wire name
	 * @param secondary null for the editable view of all groups, else the read-only proxy of the
	 *            secondary (TRUE) or primary (FALSE) groups
	 */
	public GroupEntity(String name, Boolean secondary) {
		super(name, "group", "name");
		_secondary = secondary;
		declareType(Codec.LIST, new String[] {"globalPermissions", "users"});
		declareType(Codec.BOOLEAN, new String[] {"isSecondary"});
		if (secondary == null) {
			declareSettable(new String[] {"realName", "owner", "globalPermissions", "users"});
			setWritePermission(UserEntity.EDIT_PERMISSION);
		}
	}

	protected Collection records(Context ctx) {
		Collection all = super.records(ctx);
		if (_secondary == null) {
			return all;
		}
		List result = new ArrayList();
		for (Iterator i = all.iterator(); i.hasNext();) {
			Map record = (Map)i.next();
			if (_secondary.equals(Boolean.valueOf(Boolean.TRUE.equals(record.get("isSecondary"))))) {
				result.add(record);
			}
		}
		return result;
	}

	protected boolean matches(Context ctx, Map record, String key, String value)
			throws ApiException {
		if (key.equals("groupText")) {
			return like((String)record.get("name"), value) || like((String)record.get("realName"), value);
		}
		return super.matches(ctx, record, key, value);
	}

	protected Object property(Context ctx, Map record, String key) throws ApiException {
		if (key.equals("displayTitle")) {
			String realName = (String)record.get("realName");
			return realName == null || realName.length() == 0 ? record.get("name") : realName;
		} else if (key.equals("users")) {
			List users = new ArrayList();
			for (Iterator i = ctx.store().table("user").values().iterator(); i.hasNext();) {
				Map user = (Map)i.next();
				if (groupsOf(user).contains(record.get("name"))) {
					users.add(user.get("login"));
				}
			}
			return users;
		} else if (key.equals("globalPermissions")) {
			return record.get(key) == null ? new ArrayList() : record.get(key);
		}
		return super.property(ctx, record, key);
	}

	protected void store(Context ctx, Map record, String key, Object value) throws ApiException {
		if (!key.equals("users")) {
			super.store(ctx, record, key, value);
			return;
		}
		Collection members = value == null ? new ArrayList() : (Collection)value;
		Map users = ctx.store().table("user");
		for (Iterator i = members.iterator(); i.hasNext();) {
			Object login = i.next();
			if (!users.containsKey(login)) {
				throw new ApiException(ApiException.NO_ENTRY, "user " + login + " not found");
			}
		}
		for (Iterator i = users.values().iterator(); i.hasNext();) {
			Map user = (Map)i.next();
			List groups = groupsOf(user);
			groups.remove(record.get("name"));
			if (members.contains(user.get("login"))) {
				groups.add(record.get("name"));
			}
			user.put("groups", groups);
		}
	}

	public void delete(Context ctx, Map record) throws ApiException {
		super.delete(ctx, record);
		store(ctx, record, "users", null);
	}

	private static List groupsOf(Map user) {
		Collection groups = (Collection)user.get("groups");
		return groups == null ? new ArrayList() : new ArrayList(groups);
	}
}
