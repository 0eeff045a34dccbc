package cmstub;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.w3c.dom.Element;

/**
 * The object tree of the CM stand-in, shared by the obj, content and link entities: objects
 * (table obj, key id) hang below their parent from one root; each object owns its contents
 * (table content, key id; status edited, committed, released or archived, the object pointing to
 * its edited and released one) and a content owns its links (table link, key id; the link lists
 * of its attributes and the text links of its blob). A mirror object shows the contents of its
 * original. Object permissions are lists of group names per permission; permissionRoot implies
 * the others, and the global root permission implies all.
 */
public final class ObjTree {

	/** Table of the objects. */
	public static final String OBJ = "obj";
	/** Table of the contents. */
	public static final String CONTENT = "content";
	/** Table of the links. */
	public static final String LINK = "link";

	/** Object read permission. */
	public static final String READ = "permissionRead";
	/** Object write permission. */
	public static final String WRITE = "permissionWrite";
	/** Object root permission (implies the others). */
	public static final String ROOT = "permissionRoot";
	/** Permission to create children. */
	public static final String CREATE_CHILDREN = "permissionCreateChildren";
	/** Read permission on the live server (kept, not checked here). */
	public static final String LIVE_SERVER_READ = "permissionLiveServerRead";
	/** The permission lists of an object. */
	public static final String[] PERMISSIONS = {READ, WRITE, ROOT, CREATE_CHILDREN, LIVE_SERVER_READ};

	/** No object found. */
	public static final int NO_OBJECT = 60009;
	/** The object may not be read. */
	public static final int READ_DENIED = 20015;
	/** The object class does not exist. */
	public static final int NO_OBJ_CLASS = 60024;
	/** The object class is not valid here. */
	public static final int INVALID_OBJ_CLASS = 100117;
	/** An object of this name exists in the parent already, or the name is not valid. */
	public static final int NAME_CONFLICT = 55006;
	/** A value does not fit its attribute. */
	public static final int INVALID_VALUE = 85045;
	/** The object still has children. */
	public static final int HAS_CHILDREN = 80008;
	/** The object still has mirrors. */
	public static final int HAS_MIRRORS = 80015;

	private ObjTree() {
	}

	/**
	 * Returns an object by id.
	 *
	 * @param ctx the context
	 * @param id the id
	 * @return the record
	 * @throws ApiException NO_OBJECT
	 */
	public static Map obj(Context ctx, String id) throws ApiException {
		Map obj = id == null ? null : (Map)ctx.store().table(OBJ).get(id);
		if (obj == null) {
			throw new ApiException(NO_OBJECT, "object " + id + " not found");
		}
		return obj;
	}

	/**
	 * Returns the root object (the one without parent).
	 *
	 * @param ctx the context
	 * @return the root
	 * @throws ApiException NO_OBJECT in an empty store
	 */
	public static Map root(Context ctx) throws ApiException {
		for (Iterator i = ctx.store().table(OBJ).values().iterator(); i.hasNext();) {
			Map obj = (Map)i.next();
			if (obj.get("parent") == null) {
				return obj;
			}
		}
		throw new ApiException(NO_OBJECT, "no root object");
	}

	/**
	 * Returns a content by id.
	 *
	 * @param ctx the context
	 * @param id the id
	 * @return the record
	 * @throws ApiException NO_ENTRY
	 */
	public static Map content(Context ctx, String id) throws ApiException {
		Map content = id == null ? null : (Map)ctx.store().table(CONTENT).get(id);
		if (content == null) {
			throw new ApiException(ApiException.NO_ENTRY, "content " + id + " not found");
		}
		return content;
	}

	/**
	 * Returns a new key for a table: a number not used there yet.
	 *
	 * @param ctx the context
	 * @param table the table
	 * @return the key
	 */
	public static String newId(Context ctx, String table) {
		Map records = ctx.store().table(table);
		String id;
		do {
			id = String.valueOf(ctx.store().nextId());
		} while (records.containsKey(id));
		return id;
	}

	/**
	 * Returns the object whose contents an object shows: the original of a mirror, else itself.
	 *
	 * @param ctx the context
	 * @param obj the object
	 * @return the owner of the contents
	 */
	public static Map contentOwner(Context ctx, Map obj) {
		Map original = (Map)ctx.store().table(OBJ).get(obj.get("originalObject"));
		return original == null ? obj : original;
	}

	/**
	 * Returns the edited (or committed) content of an object.
	 *
	 * @param ctx the context
	 * @param obj the object (a mirror shows its original's)
	 * @return the content, or null
	 */
	public static Map editedContent(Context ctx, Map obj) {
		return (Map)ctx.store().table(CONTENT).get(contentOwner(ctx, obj).get("editedContentId"));
	}

	/**
	 * Returns the released content of an object.
	 *
	 * @param ctx the context
	 * @param obj the object (a mirror shows its original's)
	 * @return the content, or null
	 */
	public static Map releasedContent(Context ctx, Map obj) {
		return (Map)ctx.store().table(CONTENT).get(contentOwner(ctx, obj).get("releasedContentId"));
	}

	/**
	 * Returns all contents of an object, oldest first.
	 *
	 * @param ctx the context
	 * @param obj the object (a mirror shows its original's)
	 * @return the content records
	 */
	public static List contents(Context ctx, Map obj) {
		Object owner = contentOwner(ctx, obj).get("id");
		List result = new ArrayList();
		for (Iterator i = ctx.store().table(CONTENT).values().iterator(); i.hasNext();) {
			Map content = (Map)i.next();
			if (owner.equals(content.get("obj"))) {
				result.add(content);
			}
		}
		return result;
	}

	/**
	 * Returns the path of an object: "/" for the root, else the names from the root.
	 *
	 * @param ctx the context
	 * @param obj the object
	 * @return the path
	 */
	public static String path(Context ctx, Map obj) {
		StringBuffer path = new StringBuffer();
		for (Map o = obj; o != null && o.get("parent") != null;
				o = (Map)ctx.store().table(OBJ).get(o.get("parent"))) {
			path.insert(0, "/" + o.get("name"));
		}
		return path.length() == 0 ? "/" : path.toString();
	}

	/**
	 * Returns the ids from the root down to an object.
	 *
	 * @param ctx the context
	 * @param obj the object
	 * @return the ids, the root first
	 */
	public static List idsToRoot(Context ctx, Map obj) {
		List ids = new ArrayList();
		for (Map o = obj; o != null; o = (Map)ctx.store().table(OBJ).get(o.get("parent"))) {
			ids.add(0, o.get("id"));
		}
		return ids;
	}

	/**
	 * Tells whether an object lies in the subtree of another one (or is it).
	 *
	 * @param ctx the context
	 * @param obj the object
	 * @param ancestor the root of the subtree
	 * @return true if inside
	 */
	public static boolean isInside(Context ctx, Map obj, Map ancestor) {
		return idsToRoot(ctx, obj).contains(ancestor.get("id"));
	}

	/**
	 * Returns the children of an object, in the sort order of its content.
	 *
	 * @param ctx the context
	 * @param obj the object
	 * @return the child records
	 */
	public static List children(Context ctx, Map obj) {
		List children = new ArrayList();
		for (Iterator i = ctx.store().table(OBJ).values().iterator(); i.hasNext();) {
			Map child = (Map)i.next();
			if (obj.get("id").equals(child.get("parent"))) {
				children.add(child);
			}
		}
		Map sorting = editedContent(ctx, obj);
		if (sorting == null || sorting.get("sortKey1") == null) {
			sorting = releasedContent(ctx, obj);
		}
		sort(ctx, children, sorting);
		return children;
	}

	/**
	 * Sorts objects by the sort keys of a publication content: sortKey1..3 name a field of the
	 * children (name, or a field of their released, else edited content), sortType1..3 compare
	 * as numbers (numeric) or as text (alpha; date, dates being compared in their wire form), the
	 * first sortKeyLength1..3 characters only; sortOrder descending reverses. Without keys, by
	 * name.
	 */
	private static void sort(final Context ctx, List objects, final Map sorting) {
		Collections.sort(objects, new Comparator() {
			public int compare(Object a, Object b) {
				for (int k = 1; k <= 3; k++) {
					String key = sorting == null ? (k == 1 ? "name" : null) : (String)sorting.get("sortKey" + k);
					if (key == null || key.length() == 0) {
						continue;
					}
					Integer length = sorting == null ? null : (Integer)sorting.get("sortKeyLength" + k);
					String va = sortValue(ctx, (Map)a, key, length);
					String vb = sortValue(ctx, (Map)b, key, length);
					int c;
					if (sorting != null && "numeric".equals(sorting.get("sortType" + k))) {
						c = Double.compare(number(va), number(vb));
					} else {
						c = va.compareToIgnoreCase(vb);
					}
					if (c != 0) {
						return sorting != null && "descending".equals(sorting.get("sortOrder")) ? -c : c;
					}
				}
				return String.valueOf(((Map)a).get("name")).compareTo(String.valueOf(((Map)b).get("name")));
			}
		});
	}

	private static String sortValue(Context ctx, Map obj, String key, Integer length) {
		Object value;
		if (key.equals("name")) {
			value = obj.get("name");
		} else {
			Map content = releasedContent(ctx, obj);
			if (content == null) {
				content = editedContent(ctx, obj);
			}
			value = content == null ? null : content.get(key);
		}
		String text = value instanceof Date ? Codec.formatDate((Date)value) : value == null ? "" : value.toString();
		return length != null && length.intValue() > 0 && text.length() > length.intValue()
				? text.substring(0, length.intValue()) : text;
	}

	private static double number(String text) {
		try {
			return Double.parseDouble(text.trim());
		} catch (NumberFormatException e) {
			return Double.MAX_VALUE;
		}
	}

	/**
	 * Finds an object by path: its path (a trailing slash allowed) or a visible path (the path
	 * with the content type as extension; for a publication its index file, also without its
	 * extension).
	 *
	 * @param ctx the context
	 * @param path the path
	 * @return the object, or null
	 */
	public static Map byPath(Context ctx, String path) {
		String p = path.trim();
		if (p.length() > 1 && p.endsWith("/")) {
			p = p.substring(0, p.length() - 1);
		}
		Map found = byObjectPath(ctx, p);
		if (found != null) {
			return found;
		}
		int slash = p.lastIndexOf('/');
		int dot = p.lastIndexOf('.');
		if (dot > slash + 1 || p.substring(slash + 1).equals(indexFileName(ctx))) {
			String stem = dot > slash + 1 ? p.substring(0, dot) : p;
			String index = indexFileName(ctx);
			if (stem.substring(slash + 1).equals(index)) {
				Map publication = byObjectPath(ctx, slash == 0 ? "/" : p.substring(0, slash));
				if (publication != null && "publication".equals(publication.get("objType"))) {
					return publication;
				}
			}
			return byObjectPath(ctx, stem);
		}
		return null;
	}

	private static Map byObjectPath(Context ctx, String path) {
		if (!path.startsWith("/")) {
			return null;
		}
		Map obj;
		try {
			obj = root(ctx);
		} catch (ApiException e) {
			return null;
		}
		String[] steps = path.substring(1).split("/");
		for (int i = 0; i < steps.length && obj != null; i++) {
			if (steps[i].length() == 0) {
				continue;
			}
			Map next = null;
			for (Iterator j = ctx.store().table(OBJ).values().iterator(); j.hasNext() && next == null;) {
				Map child = (Map)j.next();
				if (obj.get("id").equals(child.get("parent")) && steps[i].equals(child.get("name"))) {
					next = child;
				}
			}
			obj = next;
		}
		return obj;
	}

	/**
	 * Returns the name of the index file of publications (system configuration
	 * content.publicationIndexFileName).
	 *
	 * @param ctx the context
	 * @return the name without extension
	 */
	public static String indexFileName(Context ctx) {
		Element e = ctx.store().config("content.publicationIndexFileName");
		return e == null || Codec.text(e).length() == 0 ? "index" : Codec.text(e);
	}

	/**
	 * Returns the visible (export) path of an object with one of its contents: the path with the
	 * content type as extension; for a publication the index file inside it.
	 *
	 * @param ctx the context
	 * @param obj the object
	 * @param content the content, or null for the released (else edited) one
	 * @return the visible path
	 */
	public static String visiblePath(Context ctx, Map obj, Map content) {
		if (content == null) {
			content = releasedContent(ctx, obj);
		}
		if (content == null) {
			content = editedContent(ctx, obj);
		}
		String type = content == null ? null : (String)content.get("contentType");
		String path = path(ctx, obj);
		if ("publication".equals(obj.get("objType"))) {
			return (path.equals("/") ? "" : path) + "/" + indexFileName(ctx) + "." + (type == null ? "html" : type);
		}
		return type == null ? path : path + "." + type;
	}

	/**
	 * Returns the MIME type of a content type (system configuration content.mimeTypes).
	 *
	 * @param ctx the context
	 * @param contentType the file extension, or null
	 * @return the MIME type; application/octet-stream when unknown
	 */
	public static String mimeType(Context ctx, String contentType) {
		Element types = ctx.store().config("content.mimeTypes");
		Element type = types == null || contentType == null ? null : Codec.child(types, contentType);
		return type == null ? "application/octet-stream" : Codec.text(type);
	}

	/**
	 * Tells whether a content type holds text (its MIME type is text/... or names XML or script).
	 *
	 * @param ctx the context
	 * @param contentType the file extension
	 * @return true for text
	 */
	public static boolean isText(Context ctx, String contentType) {
		String mime = mimeType(ctx, contentType);
		return mime.startsWith("text/") || mime.endsWith("xml") || mime.endsWith("javascript");
	}

	/**
	 * Returns the groups of a login.
	 *
	 * @param ctx the context
	 * @param login the login
	 * @return the group names (empty for an unknown login)
	 */
	public static Set groups(Context ctx, String login) {
		Map user = (Map)ctx.store().table("user").get(login);
		Collection groups = user == null ? null : (Collection)user.get("groups");
		return groups == null ? new HashSet() : new HashSet(groups);
	}

	/**
	 * Tells whether a login holds an object permission: through one of its groups, through the
	 * object root permission, or through the global root permission; read permission also
	 * follows from write permission.
	 *
	 * @param ctx the context
	 * @param login the login
	 * @param obj the object
	 * @param permission one of {@link #PERMISSIONS}
	 * @return true if held
	 */
	public static boolean has(Context ctx, String login, Map obj, String permission) {
		if (ctx.globalPermissions(login).contains(Context.ROOT_PERMISSION)) {
			return true;
		}
		Set groups = groups(ctx, login);
		return intersects(groups, obj.get(permission)) || intersects(groups, obj.get(ROOT))
				|| (permission.equals(READ) && intersects(groups, obj.get(WRITE)));
	}

	/**
	 * Tells whether the login of the context holds an object permission.
	 *
	 * @param ctx the context
	 * @param obj the object
	 * @param permission the permission
	 * @return true if held
	 */
	public static boolean has(Context ctx, Map obj, String permission) {
		return has(ctx, ctx.login(), obj, permission);
	}

	/**
	 * Refuses unless the login of the context holds an object permission.
	 *
	 * @param ctx the context
	 * @param obj the object
	 * @param permission the permission
	 * @throws ApiException READ_DENIED for read, else PERMISSION_DENIED
	 */
	public static void require(Context ctx, Map obj, String permission) throws ApiException {
		if (!has(ctx, obj, permission)) {
			throw new ApiException(permission.equals(READ) ? READ_DENIED : ApiException.PERMISSION_DENIED,
					ctx.login() + " lacks " + permission + " on " + path(ctx, obj));
		}
	}

	private static boolean intersects(Set groups, Object list) {
		if (list instanceof Collection) {
			for (Iterator i = ((Collection)list).iterator(); i.hasNext();) {
				if (groups.contains(i.next())) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Tells whether a login is a user who belongs to a group, or is that group, or is the login.
	 *
	 * @param ctx the context
	 * @param login the login
	 * @param userOrGroup a login or a group name
	 * @return true if the login is meant
	 */
	public static boolean isMeant(Context ctx, String login, Object userOrGroup) {
		return userOrGroup != null && (login.equals(userOrGroup) || groups(ctx, login).contains(userOrGroup));
	}

	/**
	 * Appends an entry to the log of an object and counts up its version.
	 *
	 * @param ctx the context
	 * @param obj the object
	 * @param logType the action
	 * @param comment the comment, or null
	 * @param receiver who receives the object (give), or null
	 */
	public static void log(Context ctx, Map obj, String logType, String comment, String receiver) {
		Map entry = new LinkedHashMap();
		entry.put("logTime", new Date());
		entry.put("logType", logType);
		entry.put("userLogin", ctx.login());
		entry.put("receiver", receiver);
		entry.put("logText", comment);
		List log = (List)obj.get("log");
		if (log == null) {
			log = new ArrayList();
			obj.put("log", log);
		}
		log.add(entry);
		touch(obj);
	}

	/**
	 * Marks an object changed: counts up its version and sets lastChanged.
	 *
	 * @param obj the object
	 */
	public static void touch(Map obj) {
		Integer version = (Integer)obj.get("version");
		obj.put("version", new Integer(version == null ? 1 : version.intValue() + 1));
		obj.put("lastChanged", new Date());
	}

	/**
	 * Creates a content of an object: empty, or a copy of another content with copies of its
	 * links.
	 *
	 * @param ctx the context
	 * @param obj the object that owns the new content
	 * @param from the content to copy, or null
	 * @param status the status of the new content
	 * @return the new content
	 */
	public static Map newContent(Context ctx, Map obj, Map from, String status) {
		Map content = new LinkedHashMap();
		String id = newId(ctx, CONTENT);
		if (from != null) {
			content.putAll(from);
			for (Iterator i = from.entrySet().iterator(); i.hasNext();) {
				Map.Entry entry = (Map.Entry)i.next();
				if (entry.getValue() instanceof List) {
					content.put(entry.getKey(), new ArrayList((List)entry.getValue()));
				}
			}
		}
		content.put("id", id);
		content.put("obj", obj.get("id"));
		content.put("status", status);
		content.put("created", new Date());
		content.put("lastChanged", new Date());
		content.remove("editor");
		content.remove("editGroupIndex");
		content.remove("committedBy");
		content.remove("signatures");
		ctx.store().table(CONTENT).put(id, content);
		if (from != null) {
			copyLinks(ctx, from, content);
		}
		return content;
	}

	/**
	 * Copies the links of a content to another one and points the link lists of the content that
	 * gets the copies at them. A new content of the same object (editing starts, a version is
	 * restored) takes over the links with their ids, which the client still holds, and the old
	 * content gets the copies; a content of another object (a copied object) gets the copies.
	 */
	private static void copyLinks(Context ctx, Map from, Map to) {
		boolean keepIds = from.get("obj").equals(to.get("obj"));
		Map withCopies = keepIds ? from : to;
		Map table = ctx.store().table(LINK);
		Map copies = new LinkedHashMap();
		for (Iterator i = new ArrayList(table.values()).iterator(); i.hasNext();) {
			Map link = (Map)i.next();
			if (from.get("id").equals(link.get("sourceContent"))) {
				Map copy = new LinkedHashMap(link);
				copy.put("id", newId(ctx, LINK));
				copy.put("sourceContent", withCopies.get("id"));
				link.put("sourceContent", (keepIds ? to : from).get("id"));
				table.put(copy.get("id"), copy);
				copies.put(link.get("id"), copy.get("id"));
			}
		}
		Set done = new HashSet();
		for (Iterator i = copies.values().iterator(); i.hasNext();) {
			String attribute = (String)((Map)table.get(i.next())).get("sourceAttribute");
			if (!"blob".equals(attribute) && withCopies.get(attribute) instanceof List && done.add(attribute)) {
				List ids = new ArrayList();
				for (Iterator j = ((List)withCopies.get(attribute)).iterator(); j.hasNext();) {
					Object copy = copies.get(j.next());
					if (copy != null) {
						ids.add(copy);
					}
				}
				withCopies.put(attribute, ids);
			}
		}
	}

	/**
	 * Deletes a content with its links.
	 *
	 * @param ctx the context
	 * @param content the content
	 */
	public static void deleteContent(Context ctx, Map content) {
		ctx.store().table(CONTENT).remove(content.get("id"));
		for (Iterator i = ctx.store().table(LINK).values().iterator(); i.hasNext();) {
			if (content.get("id").equals(((Map)i.next()).get("sourceContent"))) {
				i.remove();
			}
		}
	}

	/**
	 * Returns the type of an attribute (table attribute, key name, property type); the built-in
	 * content fields have fixed types.
	 *
	 * @param ctx the context
	 * @param name the attribute name
	 * @return string, text, html, date, enum, multienum, linklist, signature; null when unknown
	 */
	public static String attributeType(Context ctx, String name) {
		if (name.equals("validFrom") || name.equals("validUntil")) {
			return "date";
		} else if (name.equals("channels")) {
			return "multienum";
		} else if (name.equals("title") || name.equals("contentType")) {
			return "string";
		} else if (name.equals("blob")) {
			return "html";
		}
		Map attribute = (Map)ctx.store().table("attribute").get(name);
		return attribute == null ? null : (String)attribute.get("type");
	}

	/**
	 * Tells whether an attribute is a link list.
	 *
	 * @param ctx the context
	 * @param name the attribute name
	 * @return true for a link list
	 */
	public static boolean isLinkList(Context ctx, String name) {
		return "linklist".equals(attributeType(ctx, name));
	}

	/**
	 * Returns an object class record (table objClass of the object class entity).
	 *
	 * @param ctx the context
	 * @param name the class name
	 * @return the record, or null
	 */
	public static Map objClass(Context ctx, String name) {
		return name == null ? null : (Map)ctx.store().table("objClass").get(name);
	}

	/**
	 * Returns the workflow of an object (table workflow of the workflow entity), if it is set
	 * and enabled.
	 *
	 * @param ctx the context
	 * @param obj the object (a mirror follows its original)
	 * @return the workflow record, or null
	 */
	public static Map workflow(Context ctx, Map obj) {
		Object name = contentOwner(ctx, obj).get("workflow");
		Map workflow = name == null ? null : (Map)ctx.store().table("workflow").get(name);
		return workflow == null || Boolean.FALSE.equals(workflow.get("isEnabled")) ? null : workflow;
	}

	/**
	 * Returns a list property of a record, never null.
	 *
	 * @param record the record
	 * @param key the property
	 * @return the list (a live one when stored, else a new empty one)
	 */
	public static List list(Map record, String key) {
		Object value = record == null ? null : record.get(key);
		return value instanceof List ? (List)value : new ArrayList();
	}
}
