package cmstub;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.w3c.dom.Element;

/**
 * The objects of the CM (table obj, key id; see {@link ObjTree}): lookups by id, path, visible
 * path, parent and link destination; the object properties in three levels (the micro ones are
 * answered to anyone, the others need read permission, else the code is 20015), with the edited
 * and released content and the children as nested requests; create, rename, move, copy, mirror
 * and delete below the permissions of the tree; the workflow actions (see {@link Workflow}),
 * comments, the log, the content versions, superlinks and mirrors, download and export.
 */
public class ObjEntity extends Entity {

	/** The properties answered without read permission. */
	private static final List MICRO = Arrays.asList(new String[] {"id", "name", "path", "objType",
		"hasChildren", "isActive", "isMirror", "isExplicitMirror", "idPath", "parent"});

	/** The per-object actions. */
	private static final List PER_OBJECT = Arrays.asList(new String[] {"edit", "take", "give", "forward",
		"commit", "sign", "reject", "release", "unrelease", "revert", "deactivate", "addComment", "copy",
		"mirror", "contentVersions", "logEntries", "superlinks", "mirrors", "validSubObjClasses",
		"download", "debugExport"});

	/** The properties obj-set may change. */
	private static final List SETTABLE = Arrays.asList(new String[] {"name", "objClass", "workflow",
		"suppressExport", "parent", ObjTree.READ, ObjTree.WRITE, ObjTree.ROOT, ObjTree.CREATE_CHILDREN,
		ObjTree.LIVE_SERVER_READ});

	private final ContentEntity _contents;

	/**
	 * Creates the entity.
	 *
	 * @param name the wire name
	 * @param contents the content entity, which answers the nested content requests
	 */
	public ObjEntity(String name, ContentEntity contents) {
		super(name, ObjTree.OBJ, "id");
		_contents = contents;
		declareType(Codec.LIST, ObjTree.PERMISSIONS);
		declareType(Codec.LIST, new String[] {"log"});
		declareType(Codec.BOOLEAN, new String[] {"isExplicitMirror", "suppressExport"});
		declareType(Codec.INTEGER, new String[] {"version"});
		declareType(Codec.DATE, new String[] {"lastChanged"});
	}

	/**
	 * Returns 60009 (no object found).
	 */
	public int getNotFoundCode() {
		return ObjTree.NO_OBJECT;
	}

	/**
	 * Selects objects: path and visiblePath are lookups like id (one code per value, 60009 for
	 * none); parent selects the children in their sort order; linkDestination the objects whose
	 * working or released content links there.
	 */
	public List select(Context ctx, Map conditions) throws ApiException {
		Map rest = new LinkedHashMap(conditions);
		List paths = new ArrayList();
		for (Iterator i = Arrays.asList(new String[] {"path", "visiblePath"}).iterator(); i.hasNext();) {
			List values = (List)rest.remove(i.next());
			if (values != null) {
				paths.addAll(values);
			}
		}
		if (!paths.isEmpty()) {
			List ids = rest.containsKey("id") ? new ArrayList((List)rest.get("id")) : new ArrayList();
			for (Iterator i = paths.iterator(); i.hasNext();) {
				String path = (String)i.next();
				Map obj = ObjTree.byPath(ctx, path);
				ids.add(obj == null ? "path " + path : obj.get("id"));
			}
			rest.put("id", ids);
		}
		List result = super.select(ctx, rest);
		List parents = (List)rest.get("parent");
		if (parents != null && parents.size() == 1 && ctx.store().table(ObjTree.OBJ).containsKey(parents.get(0))) {
			List ordered = ObjTree.children(ctx, ObjTree.obj(ctx, (String)parents.get(0)));
			ordered.retainAll(result);
			return ordered;
		}
		return result;
	}

	protected boolean matches(Context ctx, Map record, String key, String value) throws ApiException {
		Boolean found = ObjSearch.matches(ctx, record, key, value);
		if (found != null) {
			return found.booleanValue();
		}
		if (key.equals("linkDestination")) {
			Map[] contents = {ObjTree.editedContent(ctx, record), ObjTree.releasedContent(ctx, record)};
			for (int i = 0; i < contents.length; i++) {
				if (contents[i] != null && !linksTo(ctx, record, contents[i], value).isEmpty()) {
					return true;
				}
			}
			return false;
		}
		return super.matches(ctx, record, key, value);
	}

	/**
	 * Returns all links of a content: the text links and the entries of its link lists.
	 */
	private static List allLinks(Context ctx, Map obj, Map content) {
		List links = new ArrayList(LinkEntity.links(ctx, content, "blob"));
		for (Iterator i = ContentEntity.attributeTypes(ctx, obj).entrySet().iterator(); i.hasNext();) {
			Map.Entry entry = (Map.Entry)i.next();
			if ("linklist".equals(entry.getValue())) {
				links.addAll(LinkEntity.links(ctx, content, (String)entry.getKey()));
			}
		}
		return links;
	}

	/**
	 * Answers the properties of an object; without read permission only the micro ones (else
	 * 20015).
	 */
	public void get(Context ctx, Map record, Element request, Element parent) throws ApiException {
		if (!ObjTree.has(ctx, record, ObjTree.READ)) {
			for (Iterator i = Codec.children(request).iterator(); i.hasNext();) {
				if (!MICRO.contains(((Element)i.next()).getNodeName())) {
					ObjTree.require(ctx, record, ObjTree.READ);
				}
			}
		}
		super.get(ctx, record, request, parent);
	}

	/**
	 * Answers editedContent and releasedContent with the requested content properties (empty
	 * without such a content) and children with the requested properties of each readable child.
	 */
	protected void getNested(Context ctx, Map record, Element wanted, Element out) throws ApiException {
		String name = wanted.getNodeName();
		if (name.equals("editedContent") || name.equals("releasedContent")) {
			Element answer = Codec.append(out, name, null);
			Map content = name.equals("editedContent") ? ObjTree.editedContent(ctx, record)
					: ObjTree.releasedContent(ctx, record);
			for (Iterator i = content == null ? null : Codec.children(wanted).iterator(); i != null && i.hasNext();) {
				String key = ((Element)i.next()).getNodeName();
				Codec.append(answer, key, _contents.property(ctx, content, key));
			}
		} else if (name.equals("children")) {
			Element answer = Codec.append(out, name, null);
			Element objRequest = Codec.child(wanted, getName());
			for (Iterator i = ObjTree.children(ctx, record).iterator(); i.hasNext();) {
				Map child = (Map)i.next();
				try {
					get(ctx, child, objRequest == null ? wanted : objRequest, answer);
				} catch (ApiException e) {
					if (e.getStatus() != ObjTree.READ_DENIED) {
						throw e;
					}
				}
			}
		} else {
			super.getNested(ctx, record, wanted, out);
		}
	}

	protected Object property(Context ctx, Map record, String key) throws ApiException {
		Map owner = ObjTree.contentOwner(ctx, record);
		Map edited = ObjTree.editedContent(ctx, record);
		Map released = ObjTree.releasedContent(ctx, record);
		if (key.equals("path")) {
			return ObjTree.path(ctx, record);
		} else if (key.equals("idPath")) {
			return ObjTree.idsToRoot(ctx, record);
		} else if (key.equals("hasChildren")) {
			return Boolean.valueOf(!ObjTree.children(ctx, record).isEmpty());
		} else if (key.equals("isActive")) {
			return Boolean.valueOf(isValidNow(released));
		} else if (key.equals("isMirror")) {
			return Boolean.valueOf(record.get("originalObject") != null);
		} else if (key.equals("isExplicitMirror")) {
			return Boolean.valueOf(Boolean.TRUE.equals(record.get("isExplicitMirror")));
		} else if (key.equals("isEdited")) {
			return Boolean.valueOf(edited != null && "edited".equals(edited.get("status")));
		} else if (key.equals("isCommitted")) {
			return Boolean.valueOf(edited != null && "committed".equals(edited.get("status")));
		} else if (key.equals("isReleased")) {
			return Boolean.valueOf(released != null);
		} else if (key.equals("permalink")) {
			return "/id/" + record.get("id");
		} else if (key.equals("hasMirrors") || key.equals("hasExplicitMirrors")) {
			List mirrors = mirrorsOf(ctx, record);
			for (Iterator i = mirrors.iterator(); i.hasNext();) {
				if (key.equals("hasMirrors") || Boolean.TRUE.equals(((Map)i.next()).get("isExplicitMirror"))) {
					return Boolean.TRUE;
				}
			}
			return Boolean.FALSE;
		} else if (key.equals("visiblePath")) {
			return ObjTree.visiblePath(ctx, record, null);
		} else if (key.equals("workflow")) {
			return owner.get("workflow");
		} else if (key.equals("workflowActions")) {
			return Workflow.allowedActions(ctx, record);
		} else if (key.equals("grantedPermissions")) {
			List granted = new ArrayList();
			for (int i = 0; i < 4; i++) {
				if (ObjTree.has(ctx, record, ObjTree.PERMISSIONS[i])) {
					granted.add(ObjTree.PERMISSIONS[i]);
				}
			}
			return granted;
		} else if (key.equals("isDeletionAllowed")) {
			return Boolean.valueOf(ObjTree.has(ctx, record, ObjTree.ROOT) && record.get("parent") != null
					&& ObjTree.children(ctx, record).isEmpty() && mirrorsOf(ctx, record).isEmpty());
		} else if (key.equals("isExportable")) {
			return Boolean.valueOf(!Boolean.TRUE.equals(record.get("suppressExport"))
					&& !"template".equals(record.get("objType")));
		} else if (key.equals("suppressExport")) {
			return Boolean.valueOf(Boolean.TRUE.equals(record.get("suppressExport")));
		} else if (key.equals("version")) {
			return record.get("version") == null ? new Integer(0) : record.get("version");
		} else if (key.equals("validSubObjClasses")) {
			return validSubObjClasses(ctx, record, null);
		} else if (key.equals("validObjClasses")) {
			return validObjClasses(ctx, record);
		} else if (key.startsWith("reminder")) {
			Map reminder = (Map)ctx.store().table("reminder").get(record.get("id"));
			String field = key.substring("reminder".length());
			return reminder == null || field.length() == 0 ? null
					: reminder.get(Character.toLowerCase(field.charAt(0)) + field.substring(1));
		} else if (key.equals("editedContent") || key.equals("releasedContent")) {
			Map content = key.equals("editedContent") ? edited : released;
			return content == null ? null : content.get("id");
		} else if (key.equals("children")) {
			List ids = new ArrayList();
			for (Iterator i = ObjTree.children(ctx, record).iterator(); i.hasNext();) {
				ids.add(((Map)i.next()).get("id"));
			}
			return ids;
		} else if (key.equals("displayTitle")) {
			Map content = released != null ? released : edited;
			Object title = content == null ? null : content.get("title");
			return title == null || title.toString().length() == 0 ? record.get("name") : title;
		} else if (key.equals("editor")) {
			return edited == null ? null : edited.get("editor");
		} else if (key.equals("lastChanged")) {
			return record.get("lastChanged");
		} else if (Arrays.asList(ObjTree.PERMISSIONS).contains(key)) {
			return ObjTree.list(record, key);
		} else if (key.equals("log")) {
			return null;
		}
		return super.property(ctx, record, key);
	}

	private static boolean isValidNow(Map content) {
		if (content == null) {
			return false;
		}
		Date now = new Date();
		Date from = (Date)content.get("validFrom");
		Date until = (Date)content.get("validUntil");
		return (from == null || !from.after(now)) && (until == null || until.after(now));
	}

	private static List mirrorsOf(Context ctx, Map obj) {
		List result = new ArrayList();
		for (Iterator i = ctx.store().table(ObjTree.OBJ).values().iterator(); i.hasNext();) {
			Map other = (Map)i.next();
			if (obj.get("id").equals(other.get("originalObject"))) {
				result.add(other);
			}
		}
		return result;
	}

	/**
	 * Returns the classes allowed for children of an object: those its class names (all enabled
	 * ones when it names none), for a content type those that accept it.
	 */
	private static List validSubObjClasses(Context ctx, Map obj, String contentType) {
		List result = new ArrayList();
		if (!"publication".equals(obj.get("objType"))) {
			return result;
		}
		Map objClass = ObjTree.objClass(ctx, (String)obj.get("objClass"));
		List named = ObjTree.list(objClass, "validSubObjClasses");
		for (Iterator i = ctx.store().table("objClass").values().iterator(); i.hasNext();) {
			Map candidate = (Map)i.next();
			List types = ObjTree.list(candidate, "validContentTypes");
			boolean allowed = named.isEmpty() ? !Boolean.FALSE.equals(candidate.get("isEnabled"))
					: named.contains(candidate.get("name"));
			if (allowed && (contentType == null || types.isEmpty() || types.contains(contentType))) {
				result.add(candidate.get("name"));
			}
		}
		return result;
	}

	/**
	 * Returns the classes an object may be changed to: those of its object type that its parent
	 * allows (any of its type for the root).
	 */
	private static List validObjClasses(Context ctx, Map obj) {
		Map parent = (Map)ctx.store().table(ObjTree.OBJ).get(obj.get("parent"));
		List candidates = parent == null ? new ArrayList(ctx.store().table("objClass").keySet())
				: validSubObjClasses(ctx, parent, null);
		List result = new ArrayList();
		for (Iterator i = candidates.iterator(); i.hasNext();) {
			Map objClass = ObjTree.objClass(ctx, (String)i.next());
			if (objClass != null && obj.get("objType").equals(objClass.get("objType"))) {
				result.add(objClass.get("name"));
			}
		}
		return result;
	}

	/**
	 * Changes name, class, workflow, export suppression, parent (move) or permissions (these need
	 * object root, the others write permission).
	 */
	public void set(Context ctx, Map record, Map values) throws ApiException {
		boolean permissions = false;
		for (Iterator i = values.keySet().iterator(); i.hasNext();) {
			String key = (String)i.next();
			if (!SETTABLE.contains(key)) {
				throw new ApiException(ApiException.UNKNOWN_KEY, "cannot set " + key + " of an object");
			}
			permissions |= key.startsWith("permission");
		}
		ObjTree.require(ctx, record, permissions ? ObjTree.ROOT : ObjTree.WRITE);
		if (values.containsKey("parent")) {
			Map target = ObjTree.obj(ctx, (String)values.get("parent"));
			String name = values.containsKey("name") ? (String)values.get("name") : (String)record.get("name");
			requireChildAllowed(ctx, target, name, record);
			if (ObjTree.isInside(ctx, target, record)) {
				throw new ApiException(ApiException.PERMISSION_DENIED, "cannot move an object into itself");
			}
			record.put("parent", target.get("id"));
		}
		if (values.containsKey("name")) {
			Map parent = ObjTree.obj(ctx, (String)record.get("parent"));
			checkName(ctx, parent, (String)values.get("name"), record);
			record.put("name", values.get("name"));
		}
		if (values.containsKey("objClass")) {
			Map objClass = requireObjClass(ctx, (String)values.get("objClass"));
			if (!record.get("objType").equals(objClass.get("objType"))) {
				throw new ApiException(ObjTree.INVALID_OBJ_CLASS, "class " + values.get("objClass")
						+ " is not for " + record.get("objType") + " objects");
			}
			record.put("objClass", values.get("objClass"));
		}
		if (values.containsKey("workflow")) {
			String workflow = (String)values.get("workflow");
			if (workflow != null && !ctx.store().table("workflow").containsKey(workflow)) {
				throw new ApiException(ApiException.NO_ENTRY, "workflow " + workflow + " not found");
			}
			record.put("workflow", workflow);
		}
		if (values.containsKey("suppressExport")) {
			record.put("suppressExport", Boolean.valueOf(Boolean.TRUE.equals(values.get("suppressExport"))));
		}
		for (int i = 0; i < ObjTree.PERMISSIONS.length; i++) {
			if (values.containsKey(ObjTree.PERMISSIONS[i])) {
				Collection groups = (Collection)values.get(ObjTree.PERMISSIONS[i]);
				record.put(ObjTree.PERMISSIONS[i], groups == null ? new ArrayList() : new ArrayList(groups));
			}
		}
		ObjTree.log(ctx, record, values.containsKey("parent") ? "move" : "modify", null, null);
	}

	private static Map requireObjClass(Context ctx, String name) throws ApiException {
		Map objClass = ObjTree.objClass(ctx, name);
		if (objClass == null) {
			throw new ApiException(ObjTree.NO_OBJ_CLASS, "object class " + name + " not found");
		}
		return objClass;
	}

	/**
	 * Refuses a child below a parent: the parent must be a publication on which the user may
	 * create children, and the name must be free.
	 */
	private static void requireChildAllowed(Context ctx, Map parent, String name, Map self) throws ApiException {
		ObjTree.require(ctx, parent, ObjTree.CREATE_CHILDREN);
		if (!"publication".equals(parent.get("objType"))) {
			throw new ApiException(ObjTree.INVALID_OBJ_CLASS, ObjTree.path(ctx, parent) + " is no publication");
		}
		checkName(ctx, parent, name, self);
	}

	private static void checkName(Context ctx, Map parent, String name, Map self) throws ApiException {
		if (name == null || name.length() == 0 || name.indexOf('/') >= 0 || name.startsWith(".")) {
			throw new ApiException(ObjTree.NAME_CONFLICT, "invalid object name '" + name + "'");
		}
		for (Iterator i = ObjTree.children(ctx, parent).iterator(); i.hasNext();) {
			Map sibling = (Map)i.next();
			if (sibling != self && name.equals(sibling.get("name"))) {
				throw new ApiException(ObjTree.NAME_CONFLICT, ObjTree.path(ctx, parent) + " holds " + name
						+ " already");
			}
		}
	}

	/**
	 * Creates an object below parent (id) or parentPath (else the root) with name and objClass.
	 * The class must exist and be allowed there; the object takes the parent's permissions and
	 * the class's workflow (presetAttributes workflowName), else the parent's, and starts with an
	 * empty working content edited by the user.
	 */
	public Map create(Context ctx, Map values) throws ApiException {
		Map parent = values.get("parent") != null ? ObjTree.obj(ctx, (String)values.get("parent"))
				: values.get("parentPath") != null ? byPath(ctx, (String)values.get("parentPath")) : ObjTree.root(ctx);
		String name = (String)values.get("name");
		String className = (String)values.get("objClass");
		requireChildAllowed(ctx, parent, name, null);
		Map objClass = requireObjClass(ctx, className);
		if (!validSubObjClasses(ctx, parent, null).contains(className)) {
			throw new ApiException(ObjTree.INVALID_OBJ_CLASS, "class " + className + " is not allowed in "
					+ ObjTree.path(ctx, parent));
		}
		Map obj = newObject(ctx, parent, name, (String)objClass.get("objType"), className);
		Map preset = (Map)objClass.get("presetAttributes");
		obj.put("workflow", preset != null && preset.get("workflowName") != null ? preset.get("workflowName")
				: parent.get("workflow"));
		Map content = ObjTree.newContent(ctx, obj, null, "edited");
		content.put("editor", ctx.login());
		content.put("editGroupIndex", new Integer(0));
		content.put("title", "");
		List types = ObjTree.list(objClass, "validContentTypes");
		if (!types.isEmpty()) {
			content.put("contentType", types.get(0));
		} else if (!"image".equals(obj.get("objType")) && !"generic".equals(obj.get("objType"))) {
			content.put("contentType", "html");
		}
		if (objClass.get("bodyTemplateName") != null) {
			content.put("bodyTemplateName", objClass.get("bodyTemplateName"));
		}
		obj.put("editedContentId", content.get("id"));
		ObjTree.log(ctx, obj, "create", null, null);
		return obj;
	}

	private static Map byPath(Context ctx, String path) throws ApiException {
		Map obj = path == null ? null : ObjTree.byPath(ctx, path);
		if (obj == null) {
			throw new ApiException(ObjTree.NO_OBJECT, "no object at " + path);
		}
		return obj;
	}

	private static Map newObject(Context ctx, Map parent, String name, String objType, String objClass) {
		Map obj = new LinkedHashMap();
		obj.put("id", ObjTree.newId(ctx, ObjTree.OBJ));
		obj.put("name", name);
		obj.put("parent", parent.get("id"));
		obj.put("objType", objType);
		obj.put("objClass", objClass);
		for (int i = 0; i < ObjTree.PERMISSIONS.length; i++) {
			obj.put(ObjTree.PERMISSIONS[i], new ArrayList(ObjTree.list(parent, ObjTree.PERMISSIONS[i])));
		}
		ctx.store().table(ObjTree.OBJ).put(obj.get("id"), obj);
		return obj;
	}

	/**
	 * Deletes an object with its contents, links, tasks and reminder; needs object root, refused
	 * for the root, for an object with children (80008) and for one with mirrors (80015).
	 */
	public void delete(Context ctx, Map record) throws ApiException {
		ObjTree.require(ctx, record, ObjTree.ROOT);
		if (record.get("parent") == null) {
			throw new ApiException(ApiException.PERMISSION_DENIED, "the root cannot be deleted");
		}
		if (!ObjTree.children(ctx, record).isEmpty()) {
			throw new ApiException(ObjTree.HAS_CHILDREN, ObjTree.path(ctx, record) + " has children");
		}
		if (!mirrorsOf(ctx, record).isEmpty()) {
			throw new ApiException(ObjTree.HAS_MIRRORS, ObjTree.path(ctx, record) + " has mirrors");
		}
		if (record.get("originalObject") == null) {
			for (Iterator i = ObjTree.contents(ctx, record).iterator(); i.hasNext();) {
				ObjTree.deleteContent(ctx, (Map)i.next());
			}
		}
		for (Iterator i = ctx.store().table("task").values().iterator(); i.hasNext();) {
			if (record.get("id").equals(((Map)i.next()).get("objectId"))) {
				i.remove();
			}
		}
		ctx.store().table("reminder").remove(record.get("id"));
		ctx.store().table(ObjTree.OBJ).remove(record.get("id"));
		ObjTree.touch(ObjTree.obj(ctx, (String)record.get("parent")));
	}

	public boolean isPerEntity(String verb) {
		return PER_OBJECT.contains(verb);
	}

	/**
	 * The actions: per object the workflow actions and addComment, copy, mirror, contentVersions,
	 * logEntries, superlinks, mirrors, validSubObjClasses, download, debugExport; for the kind
	 * editStates, repairLinks, contentTypesForObjType, export.
	 */
	public Object action(Context ctx, String verb, Map record, Element request) throws ApiException {
		String comment = (String)param(request, "comment", Codec.STRING, false);
		if (Arrays.asList(Workflow.ACTIONS).contains(verb)) {
			String argument = (String)param(request, verb.equals("give") ? "receiver" : "contentId",
					Codec.STRING, verb.equals("give"));
			Workflow.perform(ctx, record, verb, comment, argument);
			return null;
		} else if (verb.equals("addComment")) {
			ObjTree.require(ctx, record, ObjTree.READ);
			ObjTree.log(ctx, record, "comment", comment, null);
			return null;
		} else if (verb.equals("copy")) {
			return copy(ctx, record, request);
		} else if (verb.equals("mirror")) {
			return mirror(ctx, record, (String)param(request, "parent", Codec.STRING, true));
		} else if (verb.equals("contentVersions")) {
			return contentVersions(ctx, record);
		} else if (verb.equals("logEntries")) {
			return logEntries(ctx, record, (List)param(request, "fields", Codec.LIST, false));
		} else if (verb.equals("superlinks")) {
			return superlinks(ctx, record);
		} else if (verb.equals("mirrors")) {
			ObjTree.require(ctx, record, ObjTree.READ);
			List result = new ArrayList();
			for (Iterator i = mirrorsOf(ctx, record).iterator(); i.hasNext();) {
				Map mirror = (Map)i.next();
				Map entry = new LinkedHashMap();
				entry.put("id", mirror.get("id"));
				entry.put("path", ObjTree.path(ctx, mirror));
				entry.put("objType", mirror.get("objType"));
				result.add(entry);
			}
			return result;
		} else if (verb.equals("validSubObjClasses")) {
			ObjTree.require(ctx, record, ObjTree.READ);
			return validSubObjClasses(ctx, record, (String)param(request, "contentType", Codec.STRING, false));
		} else if (verb.equals("download")) {
			return download(ctx, record, Boolean.TRUE.equals(param(request, "releasedOnly", Codec.BOOLEAN, false)));
		} else if (verb.equals("debugExport")) {
			ObjTree.require(ctx, record, ObjTree.READ);
			Map report = new LinkedHashMap();
			Export.debugExport(ctx, record, Boolean.TRUE.equals(param(request, "detailed", Codec.BOOLEAN, false)),
					Boolean.TRUE.equals(param(request, "preferEditedContents", Codec.BOOLEAN, false)),
					text(request, "lineSeparator", "\n") + text(request, "linePrefix", ""),
					new String[] {text(request, "linePrefix", "") + text(request, "infoPrefix", ""),
						text(request, "infoSuffix", "")},
					new String[] {text(request, "errorPrefix", ""), text(request, "errorSuffix", "")}, report);
			return report;
		} else if (verb.equals("editStates")) {
			return editStates(ctx, (List)param(request, "ids", Codec.LIST, true));
		} else if (verb.equals("repairLinks")) {
			return repairLinks(ctx, (List)param(request, "ids", Codec.LIST, true),
					(String)param(request, "oldUrl", Codec.STRING, true),
					(String)param(request, "newUrl", Codec.STRING, true));
		} else if (verb.equals("contentTypesForObjType")) {
			return contentTypes(ctx, (String)param(request, "objType", Codec.STRING, true));
		} else if (verb.equals("export")) {
			return export(ctx, request);
		}
		return super.action(ctx, verb, record, request);
	}

	private static String text(Element request, String name, String fallback) throws ApiException {
		String value = (String)param(request, name, Codec.STRING, false);
		return value == null ? fallback : value;
	}

	/**
	 * Copies an object (with its subtree, working and released contents and their links) below
	 * parent or parentPath, as name (else the source name, made unique).
	 */
	private Object copy(Context ctx, Map source, Element request) throws ApiException {
		ObjTree.require(ctx, source, ObjTree.READ);
		String parentId = (String)param(request, "parent", Codec.STRING, false);
		Map target = parentId != null ? ObjTree.obj(ctx, parentId)
				: byPath(ctx, (String)param(request, "parentPath", Codec.STRING, true));
		if (ObjTree.isInside(ctx, target, source)) {
			throw new ApiException(ApiException.PERMISSION_DENIED, "cannot copy an object into itself");
		}
		String name = (String)param(request, "name", Codec.STRING, false);
		if (name == null) {
			name = freeName(ctx, target, (String)source.get("name"));
		}
		requireChildAllowed(ctx, target, name, null);
		Map copy = copyTree(ctx, source, target, name);
		ObjTree.log(ctx, copy, "copy", "copy of " + ObjTree.path(ctx, source), null);
		return copy.get("id");
	}

	private static String freeName(Context ctx, Map parent, String name) {
		List taken = new ArrayList();
		for (Iterator i = ObjTree.children(ctx, parent).iterator(); i.hasNext();) {
			taken.add(((Map)i.next()).get("name"));
		}
		String free = name;
		for (int n = 1; taken.contains(free); n++) {
			free = name + "_" + n;
		}
		return free;
	}

	private static Map copyTree(Context ctx, Map source, Map parent, String name) {
		List children = ObjTree.children(ctx, source);
		Map copy = newObject(ctx, parent, name, (String)source.get("objType"), (String)source.get("objClass"));
		for (int i = 0; i < ObjTree.PERMISSIONS.length; i++) {
			copy.put(ObjTree.PERMISSIONS[i], new ArrayList(ObjTree.list(source, ObjTree.PERMISSIONS[i])));
		}
		copy.put("workflow", source.get("workflow"));
		copy.put("suppressExport", source.get("suppressExport"));
		if (source.get("originalObject") != null) {
			copy.put("originalObject", source.get("originalObject"));
			copy.put("isExplicitMirror", source.get("isExplicitMirror"));
		} else {
			String[] kinds = {"editedContentId", "releasedContentId"};
			for (int i = 0; i < kinds.length; i++) {
				Map content = (Map)ctx.store().table(ObjTree.CONTENT).get(source.get(kinds[i]));
				if (content != null) {
					Map contentCopy = ObjTree.newContent(ctx, copy, content, (String)content.get("status"));
					contentCopy.put("editor", content.get("editor"));
					contentCopy.put("editGroupIndex", content.get("editGroupIndex"));
					contentCopy.put("committedBy", content.get("committedBy"));
					copy.put(kinds[i], contentCopy.get("id"));
				}
			}
		}
		for (Iterator i = children.iterator(); i.hasNext();) {
			Map child = (Map)i.next();
			copyTree(ctx, child, copy, (String)child.get("name"));
		}
		return copy;
	}

	/**
	 * Mirrors an object below a parent: the mirror shows the contents of the original.
	 */
	private Object mirror(Context ctx, Map source, String parentId) throws ApiException {
		ObjTree.require(ctx, source, ObjTree.READ);
		Map target = ObjTree.obj(ctx, parentId);
		Map original = ObjTree.contentOwner(ctx, source);
		String name = freeName(ctx, target, (String)source.get("name"));
		requireChildAllowed(ctx, target, name, null);
		Map mirror = newObject(ctx, target, name, (String)original.get("objType"), (String)original.get("objClass"));
		mirror.put("originalObject", original.get("id"));
		mirror.put("isExplicitMirror", Boolean.TRUE);
		ObjTree.log(ctx, mirror, "mirror", "mirror of " + ObjTree.path(ctx, original), null);
		return mirror.get("id");
	}

	private static List contentVersions(Context ctx, Map obj) throws ApiException {
		ObjTree.require(ctx, obj, ObjTree.READ);
		List result = new ArrayList();
		for (Iterator i = ObjTree.contents(ctx, obj).iterator(); i.hasNext();) {
			Map content = (Map)i.next();
			Map entry = new LinkedHashMap();
			entry.put("contentId", content.get("id"));
			entry.put("state", content.get("status"));
			entry.put("title", content.get("title"));
			entry.put("lastChanged", content.get("lastChanged"));
			entry.put("validUntil", content.get("validUntil"));
			result.add(entry);
		}
		return result;
	}

	private static List logEntries(Context ctx, Map obj, List fields) throws ApiException {
		ObjTree.require(ctx, obj, ObjTree.READ);
		List result = new ArrayList();
		for (Iterator i = ObjTree.list(ObjTree.contentOwner(ctx, obj), "log").iterator(); i.hasNext();) {
			Map entry = (Map)i.next();
			Map answer = new LinkedHashMap();
			List names = fields == null || fields.isEmpty() ? new ArrayList(entry.keySet()) : fields;
			for (Iterator j = names.iterator(); j.hasNext();) {
				Object field = j.next();
				answer.put(field, entry.get(field));
			}
			result.add(answer);
		}
		return result;
	}

	/**
	 * Returns the links in the working and released contents of other objects that point at an
	 * object, one per source object and attribute.
	 */
	private static List superlinks(Context ctx, Map obj) throws ApiException {
		ObjTree.require(ctx, obj, ObjTree.READ);
		List result = new ArrayList();
		Set seen = new HashSet();
		for (Iterator i = ctx.store().table(ObjTree.LINK).values().iterator(); i.hasNext();) {
			Map link = (Map)i.next();
			Map content = (Map)ctx.store().table(ObjTree.CONTENT).get(link.get("sourceContent"));
			if (content == null || "archived".equals(content.get("status"))
					|| LinkEntity.destinationObject(ctx, link) != obj) {
				continue;
			}
			Map source = (Map)ctx.store().table(ObjTree.OBJ).get(content.get("obj"));
			if (source == null || source == obj || !seen.add(source.get("id") + "/" + link.get("sourceAttribute"))) {
				continue;
			}
			Map entry = new LinkedHashMap();
			entry.put("sourceObjectId", source.get("id"));
			entry.put("sourcePath", ObjTree.path(ctx, source));
			entry.put("sourceObjType", source.get("objType"));
			entry.put("sourceAttribute", link.get("sourceAttribute"));
			Object title = content.get("title");
			entry.put("displayTitle", title == null || title.toString().length() == 0 ? source.get("name") : title);
			entry.put("isSourceReadable", Boolean.valueOf(ObjTree.has(ctx, source, ObjTree.READ)));
			result.add(entry);
		}
		return result;
	}

	/**
	 * Answers the blob of the released content (or, unless releasedOnly, of the working one when
	 * it exists): text inline with its charset, anything else as a ticket; null without content.
	 */
	private static Map download(Context ctx, Map obj, boolean releasedOnly) throws ApiException {
		ObjTree.require(ctx, obj, ObjTree.READ);
		Map content = Export.chooseContent(ctx, obj, !releasedOnly);
		if (content == null) {
			return null;
		}
		String type = (String)content.get("contentType");
		Map result = new LinkedHashMap();
		result.put("mimeType", ObjTree.mimeType(ctx, type));
		result.put("name", obj.get("name"));
		result.put("contentType", type);
		byte[] blob = ContentEntity.bytes(content);
		if (ContentEntity.isText(content)) {
			result.put("charset", "UTF-8");
			result.put("blob", blob == null ? "" : new String(blob, StandardCharsets.UTF_8));
		} else {
			result.put("blob", new Ticket(ctx.store().putStream(blob == null ? new byte[0] : blob,
					ObjTree.mimeType(ctx, type))));
		}
		return result;
	}

	/**
	 * Answers per object what the user could do to change its contents: edit (no working
	 * content, edit allowed), take (someone else's working content, take allowed), modify (the
	 * user edits it already).
	 */
	private static Map editStates(Context ctx, List ids) {
		Map result = new LinkedHashMap();
		for (Iterator i = ids.iterator(); i.hasNext();) {
			Map obj = (Map)ctx.store().table(ObjTree.OBJ).get(i.next());
			if (obj == null) {
				continue;
			}
			Map edited = ObjTree.editedContent(ctx, obj);
			Map state = new LinkedHashMap();
			state.put("canEdit", flag(edited == null && Workflow.isAllowed(ctx, obj, "edit")));
			state.put("canTake", flag(Workflow.isAllowed(ctx, obj, "take")));
			state.put("canModify", flag(edited != null && ObjTree.has(ctx, obj, ObjTree.WRITE)
					&& "edited".equals(edited.get("status")) && ctx.login().equals(edited.get("editor"))));
			result.put(obj.get("id"), state);
		}
		return result;
	}

	private static String flag(boolean value) {
		return value ? "1" : "0";
	}

	/**
	 * Points the links to oldUrl of the objects' working contents at newUrl, editing or taking
	 * the objects that link there where needed; answers the messages of the objects that failed.
	 */
	private static Map repairLinks(Context ctx, List ids, String oldUrl, String newUrl) {
		Map failures = new LinkedHashMap();
		for (Iterator i = ids.iterator(); i.hasNext();) {
			String id = (String)i.next();
			try {
				Map obj = ObjTree.obj(ctx, id);
				Map content = ObjTree.editedContent(ctx, obj);
				if (content == null) {
					content = ObjTree.releasedContent(ctx, obj);
				}
				if (content == null || linksTo(ctx, obj, content, oldUrl).isEmpty()) {
					continue;
				}
				if (ObjTree.editedContent(ctx, obj) == null) {
					Workflow.perform(ctx, obj, "edit", "repair links", null);
				} else if (!ctx.login().equals(content.get("editor"))) {
					Workflow.perform(ctx, obj, "take", "repair links", null);
				}
				content = ObjTree.editedContent(ctx, obj);
				ContentEntity.requireEditable(ctx, content);
				for (Iterator j = linksTo(ctx, obj, content, oldUrl).iterator(); j.hasNext();) {
					Map values = new LinkedHashMap();
					values.put("destination", newUrl);
					LinkEntity.update(ctx, (Map)j.next(), values);
				}
			} catch (ApiException e) {
				failures.put(id, new ArrayList(Arrays.asList(new String[] {e.getMessage()})));
			}
		}
		return failures;
	}

	/**
	 * Returns the links of a content whose destination is a URL (as given or as resolved).
	 */
	private static List linksTo(Context ctx, Map obj, Map content, String url) {
		Map target = LinkEntity.resolveObject(ctx, url);
		List result = new ArrayList();
		for (Iterator i = allLinks(ctx, obj, content).iterator(); i.hasNext();) {
			Map link = (Map)i.next();
			if (url.equals(link.get("destination")) || url.equals(LinkEntity.destination(ctx, link))
					|| (target != null && target == LinkEntity.destinationObject(ctx, link))) {
				result.add(link);
			}
		}
		return result;
	}

	/**
	 * Returns the content types of the classes of an object type (all known types when they
	 * name none).
	 */
	private static List contentTypes(Context ctx, String objType) {
		List result = new ArrayList();
		for (Iterator i = ctx.store().table("objClass").values().iterator(); i.hasNext();) {
			Map objClass = (Map)i.next();
			if (objType.equals(objClass.get("objType"))) {
				for (Iterator j = ObjTree.list(objClass, "validContentTypes").iterator(); j.hasNext();) {
					Object type = j.next();
					if (!result.contains(type)) {
						result.add(type);
					}
				}
			}
		}
		Element mimeTypes = ctx.store().config("content.mimeTypes");
		for (Iterator i = result.isEmpty() && mimeTypes != null ? Codec.children(mimeTypes).iterator() : null;
				i != null && i.hasNext();) {
			result.add(((Element)i.next()).getNodeName());
		}
		return result;
	}

	/**
	 * Exports the object at path (object or visible path): mode 1 prefers working contents; a
	 * login limits the export to what that login may read (20015 otherwise). Null when the
	 * object has no content to export.
	 */
	private static Map export(Context ctx, Element request) throws ApiException {
		Map obj = byPath(ctx, (String)param(request, "path", Codec.STRING, true));
		String login = (String)param(request, "login", Codec.STRING, false);
		String viewer = login == null || login.length() == 0 ? ctx.login() : login;
		if (!ObjTree.has(ctx, viewer, obj, ObjTree.READ)) {
			throw new ApiException(ObjTree.READ_DENIED, viewer + " may not read " + ObjTree.path(ctx, obj));
		}
		ObjTree.require(ctx, obj, ObjTree.READ);
		Integer mode = (Integer)param(request, "mode", Codec.INTEGER, false);
		boolean preferEdited = mode != null && (mode.intValue() & 1) != 0;
		Map content = Export.chooseContent(ctx, obj, preferEdited);
		if (content == null) {
			return null;
		}
		String urlPrefix = (String)param(request, "urlPrefix", Codec.STRING, false);
		Object[] data = Export.render(ctx, obj, content, urlPrefix, viewer);
		Map result = new LinkedHashMap();
		result.put("path", ObjTree.path(ctx, obj));
		result.put("visiblePath", ObjTree.visiblePath(ctx, obj, content));
		result.put("mimeType", data[1]);
		result.put("blob", new Ticket(ctx.store().putStream((byte[])data[0], (String)data[1])));
		result.put("includes", Export.includes(ctx, content, preferEdited, viewer));
		return result;
	}
}
