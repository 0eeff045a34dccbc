package cmstub;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;

/**
 * Users (table user, key login), in two views: the user management entity "user" (editable) and
 * the read-only "userProxy" the content side uses, whose globalPermissions are the effective ones
 * (own plus the groups'). Passwords are stored but never answered.
 */
public class UserEntity extends Entity {

	/** The permission that user and group changes need. */
	public static final String EDIT_PERMISSION = "permissionGlobalUserEdit";

	private final boolean _proxy;

	/**
	 * Creates a view of the users.
	 *
	 * @param name the wire name
	 * @param proxy true for the read-only proxy view
	 */
	public UserEntity(String name, boolean proxy) {
		super(name, "user", "login");
		_proxy = proxy;
		declareType(Codec.BOOLEAN, new String[] {"userLocked"});
		declareType(Codec.LIST, new String[] {"groups", "globalPermissions", "externalAttrNames"});
		if (!proxy) {
			declareSettable(new String[] {"realName", "email", "owner", "defaultGroup", "groups",
					"globalPermissions", "userLocked"});
			declareCreatable(new String[] {"password"});
			setWritePermission(EDIT_PERMISSION);
		}
	}

	protected boolean matches(Context ctx, Map record, String key, String value)
			throws ApiException {
		if (key.equals("userText")) {
			return like((String)record.get("login"), value) || like((String)record.get("realName"), value)
					|| like((String)record.get("email"), value);
		}
		return super.matches(ctx, record, key, value);
	}

	protected Object property(Context ctx, Map record, String key) throws ApiException {
		if (key.equals("password")) {
			return null;
		} else if (key.equals("displayTitle")) {
			String realName = (String)record.get("realName");
			return realName == null || realName.length() == 0 ? record.get("login") : realName;
		} else if (key.equals("globalPermissions") && _proxy) {
			return new ArrayList(ctx.globalPermissions((String)record.get("login")));
		} else if (key.equals("userLocked")) {
			return Boolean.valueOf(Boolean.TRUE.equals(record.get("userLocked")));
		} else if (key.equals("groups") || key.equals("globalPermissions")) {
			return record.get(key) == null ? new ArrayList() : record.get(key);
		} else if (key.equals("externalAttrNames")) {
			return new ArrayList(ctx.store().table("userAttribute").keySet());
		}
		return super.property(ctx, record, key);
	}

	protected void store(Context ctx, Map record, String key, Object value) throws ApiException {
		if (key.equals("userLocked") && ctx.login().equals(record.get("login"))) {
			throw new ApiException(ApiException.PERMISSION_DENIED, "cannot lock or unlock yourself");
		}
		if (key.equals("groups") && value != null) {
			for (Iterator i = ((Collection)value).iterator(); i.hasNext();) {
				Object group = i.next();
				if (!ctx.store().table("group").containsKey(group)) {
					throw new ApiException(ApiException.NO_ENTRY, "group " + group + " not found");
				}
			}
		}
		super.store(ctx, record, key, value);
	}

	/**
	 * Answers an X-get; the values of external user attributes of the types date and multienum
	 * carry their type, as they are sent, and a date its text in the user's format.
	 */
	public void get(Context ctx, Map record, Element request, Element parent) throws ApiException {
		super.get(ctx, record, request, parent);
		for (Iterator i = Codec.children((Element)parent.getLastChild()).iterator(); i.hasNext();) {
			Element e = (Element)i.next();
			markType(ctx, record, e.getNodeName(), e);
		}
	}

	private static void markType(Context ctx, Map record, String name, Element e) {
		Map attribute = (Map)ctx.store().table("userAttribute").get(name);
		Object type = attribute == null ? null : attribute.get("type");
		if ("date".equals(type) || "multienum".equals(type)) {
			e.setAttribute("type", (String)type);
		}
		if ("date".equals(type) && record.get(name) instanceof Date) {
			e.setAttribute("user", UserConfigEntity.userFormat(ctx).format((Date)record.get(name)));
		}
	}

	/**
	 * Decodes values; a value sent with its declared type (an external user attribute) is
	 * decoded by that type: a date, a list for multienum, else text.
	 */
	public Map decodeValues(Element parent) throws ApiException {
		Map values = super.decodeValues(parent);
		for (Iterator i = Codec.children(parent).iterator(); i.hasNext();) {
			Element e = (Element)i.next();
			if (e.getAttribute("type").equals("date")) {
				values.put(e.getNodeName(), Codec.decode(e, Codec.DATE));
			} else if (e.getAttribute("type").equals("multienum")) {
				values.put(e.getNodeName(), Codec.decode(e, Codec.LIST));
			}
		}
		return values;
	}

	/**
	 * Changes a user; values of external user attributes are stored under the attribute names.
	 */
	public void set(Context ctx, Map record, Map values) throws ApiException {
		Map external = external(ctx, values);
		super.set(ctx, record, without(values, external));
		record.putAll(external);
	}

	/**
	 * Creates a user; values of external user attributes are stored under the attribute names.
	 */
	public Map create(Context ctx, Map values) throws ApiException {
		Map external = external(ctx, values);
		Map record = super.create(ctx, without(values, external));
		record.putAll(external);
		return record;
	}

	private Map external(Context ctx, Map values) {
		Map external = new LinkedHashMap();
		for (Iterator i = values.entrySet().iterator(); i.hasNext() && !_proxy;) {
			Map.Entry entry = (Map.Entry)i.next();
			if (ctx.store().table("userAttribute").containsKey(entry.getKey())) {
				external.put(entry.getKey(), entry.getValue());
			}
		}
		return external;
	}

	private static Map without(Map values, Map external) {
		Map own = new LinkedHashMap(values);
		own.keySet().removeAll(external.keySet());
		return own;
	}

	public void delete(Context ctx, Map record) throws ApiException {
		if (ctx.login().equals(record.get("login"))) {
			throw new ApiException(ApiException.PERMISSION_DENIED, "cannot delete yourself");
		}
		super.delete(ctx, record);
		ctx.store().removeUserConfig((String)record.get("login"));
	}

	public boolean isPerEntity(String verb) {
		return verb.equals("hasGlobalPermission") || verb.equals("setPassword")
				|| verb.equals("getExternalUserAttributes");
	}

	/**
	 * The actions: hasGlobalPermission(permission; without one only a root user holds it),
	 * isOwnerOf(owner, login; login may name a group), setPassword(oldPassword, newPassword,
	 * verifyPassword), getExternalUserAttributes(names; the values typed as in X-get).
	 */
	public Object action(Context ctx, String verb, Map record, Element request) throws ApiException {
		if (verb.equals("hasGlobalPermission")) {
			String permission = (String)param(request, "permission", Codec.STRING, false);
			return Boolean.valueOf(ctx.hasPermission((String)record.get("login"), permission));
		} else if (verb.equals("isOwnerOf") && !_proxy) {
			String owner = (String)param(request, "owner", Codec.STRING, true);
			String owned = (String)param(request, "login", Codec.STRING, true);
			Map target = (Map)ctx.store().table("user").get(owned);
			if (target == null) {
				target = (Map)ctx.store().table("group").get(owned);
			}
			if (target == null) {
				throw new ApiException(ApiException.NO_ENTRY, "user or group " + owned + " not found");
			}
			Object ownedBy = target.get("owner");
			Map ownerUser = (Map)ctx.store().table("user").get(owner);
			List ownerGroups = ownerUser == null ? null : (List)ownerUser.get("groups");
			return Boolean.valueOf(owner.equals(ownedBy) || (ownerGroups != null && ownerGroups.contains(ownedBy)));
		} else if (verb.equals("setPassword") && !_proxy) {
			return setPassword(ctx, record, request);
		} else if (verb.equals("getExternalUserAttributes") && !_proxy) {
			Map result = new LinkedHashMap();
			List names = (List)param(request, "names", Codec.LIST, true);
			for (Iterator i = names.iterator(); i.hasNext();) {
				String name = (String)i.next();
				result.put(name, record.get(name));
			}
			Element typed = request.getOwnerDocument().createElement("result");
			Codec.encodeInto(typed, result);
			for (Iterator i = Codec.children(typed).iterator(); i.hasNext();) {
				Element item = (Element)i.next();
				markType(ctx, record, Codec.text(Codec.child(item, "key")), Codec.child(item, "value"));
			}
			return typed;
		}
		return super.action(ctx, verb, record, request);
	}

	/**
	 * Returns the stored password of a user record.
	 *
	 * @param record the record
	 * @return the password; "" when none is set
	 */
	public static String passwordOf(Map record) {
		Object password = record.get("password");
		return password == null ? "" : password.toString();
	}

	/**
	 * Changes a password: the user's own needs the old password, another user's needs the
	 * edit permission; the new password must equal its verification.
	 */
	private Object setPassword(Context ctx, Map record, Element request) throws ApiException {
		String oldPassword = (String)param(request, "oldPassword", Codec.STRING, false);
		String newPassword = (String)param(request, "newPassword", Codec.STRING, false);
		String verify = (String)param(request, "verifyPassword", Codec.STRING, false);
		if (ctx.login().equals(record.get("login"))) {
			if (!passwordOf(record).equals(oldPassword == null ? "" : oldPassword)) {
				throw new ApiException(ApiException.WRONG_OLD_PASSWORD, "the old password is wrong");
			}
		} else {
			ctx.require(EDIT_PERMISSION);
		}
		if (newPassword == null ? verify != null : !newPassword.equals(verify)) {
			throw new ApiException(ApiException.PASSWORD_MISMATCH, "the new password and its verification differ");
		}
		record.put("password", newPassword == null ? "" : newPassword);
		return null;
	}
}
