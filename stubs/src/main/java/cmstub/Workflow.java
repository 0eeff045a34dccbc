package cmstub;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The workflow rules of the CM stand-in: the actions on the contents of an object and who may
 * take them. An object has at most one working content (state edited, or committed once its
 * editing is done) and one released content; older contents are archived. The workflow of the
 * object (table workflow: editGroups, signatureDefs as [attribute, group] pairs,
 * allowsMultipleSignatures, isEnabled) adds steps:
 * <ul>
 * <li>edit: write permission, no working content of someone else; with edit groups, membership
 * of the first one. Creates the working content from the released one (or from a given version,
 * or empty); the editor is the user. The editor may restore a version over the working content.</li>
 * <li>take: write permission, someone else's working content; with edit groups, membership of
 * the current one.</li>
 * <li>give: the editor (or object root) hands the working content to a user or group.</li>
 * <li>forward: the editor passes it to the next edit group (no editor until a member takes it).</li>
 * <li>commit: the editor ends editing, after the last edit group, with the mandatory attributes
 * filled; no editor.</li>
 * <li>sign: the next missing signature, by a member of its group (once per user unless the
 * workflow allows multiple signatures); the signer is stored in the signature attribute.</li>
 * <li>reject: a member of a signature group (or object root) sends a committed content back to
 * its last editor.</li>
 * <li>release: write permission and complete mandatory attributes; with a workflow the content
 * must be committed and signed, else object root is needed. The released content before it is
 * archived.</li>
 * <li>unrelease / deactivate: write permission (with a workflow object root); archive the released
 * content / end its validity now.</li>
 * <li>revert: the editor (or object root; a committed content only object root) drops the working
 * content, when a released content remains.</li>
 * </ul>
 * A refused action answers 20000 with the reason. The original is acted on for a mirror. Each
 * action is logged on the object, and the object's tasks (table task) follow its state.
 */
public final class Workflow {

	/** The actions, in the order answered by {@link #allowedActions}. */
	public static final String[] ACTIONS = {"edit", "take", "give", "forward", "commit", "sign",
		"reject", "release", "unrelease", "revert", "deactivate"};

	private Workflow() {
	}

	/**
	 * Runs a workflow action.
	 *
	 * @param ctx the context
	 * @param obj the object
	 * @param action one of {@link #ACTIONS}
	 * @param comment the comment, or null
	 * @param argument the version to edit from (edit) or the receiver (give), else null
	 * @throws ApiException PERMISSION_DENIED when the rules refuse the action
	 */
	public static void perform(Context ctx, Map obj, String action, String comment, String argument)
			throws ApiException {
		Map owner = ObjTree.contentOwner(ctx, obj);
		run(ctx, owner, action, argument, true);
		ObjTree.log(ctx, owner, action, comment, action.equals("give") ? argument : null);
		updateTasks(ctx, owner, action, comment);
	}

	/**
	 * Returns the actions the user may take on an object now.
	 *
	 * @param ctx the context
	 * @param obj the object
	 * @return the action names
	 */
	public static List allowedActions(Context ctx, Map obj) {
		List result = new ArrayList();
		for (int i = 0; i < ACTIONS.length; i++) {
			if (isAllowed(ctx, obj, ACTIONS[i])) {
				result.add(ACTIONS[i]);
			}
		}
		return result;
	}

	/**
	 * Tells whether the rules allow an action now (give: to anyone).
	 *
	 * @param ctx the context
	 * @param obj the object
	 * @param action the action
	 * @return true if allowed
	 */
	public static boolean isAllowed(Context ctx, Map obj, String action) {
		try {
			run(ctx, ObjTree.contentOwner(ctx, obj), action, null, false);
			return true;
		} catch (ApiException e) {
			return false;
		}
	}

	private static void run(Context ctx, Map owner, String action, String argument, boolean perform)
			throws ApiException {
		Map workflow = ObjTree.workflow(ctx, owner);
		Map edited = ObjTree.editedContent(ctx, owner);
		if (action.equals("edit")) {
			edit(ctx, owner, workflow, edited, argument, perform);
		} else if (action.equals("take")) {
			requireEdited(edited, false);
			ObjTree.require(ctx, owner, ObjTree.WRITE);
			List groups = editGroups(workflow);
			if (!groups.isEmpty() && !ObjTree.isMeant(ctx, ctx.login(), groups.get(index(edited)))) {
				requireRoot(ctx, owner);
			}
			if (ctx.login().equals(edited.get("editor"))) {
				throw refuse(ctx.login() + " edits " + ObjTree.path(ctx, owner) + " already");
			}
			if (perform) {
				change(edited, "editor", ctx.login());
			}
		} else if (action.equals("give")) {
			requireEditor(ctx, owner, edited, false);
			if (perform) {
				if (argument == null || (!ctx.store().table("user").containsKey(argument)
						&& !ctx.store().table("group").containsKey(argument))) {
					throw new ApiException(ApiException.NO_ENTRY, "no user or group " + argument);
				}
				change(edited, "editor", argument);
			}
		} else if (action.equals("forward")) {
			requireEditor(ctx, owner, edited, false);
			int next = index(edited) + 1;
			if (next >= editGroups(workflow).size()) {
				throw refuse("no further edit group");
			}
			if (perform) {
				edited.put("editGroupIndex", new Integer(next));
				change(edited, "editor", null);
			}
		} else if (action.equals("commit")) {
			requireEditor(ctx, owner, edited, false);
			if (index(edited) + 1 < editGroups(workflow).size()) {
				throw refuse("the content must pass the further edit groups");
			}
			requireComplete(ctx, owner, edited);
			if (perform) {
				edited.put("committedBy", edited.get("editor") == null ? ctx.login() : edited.get("editor"));
				edited.put("editor", null);
				change(edited, "status", "committed");
			}
		} else if (action.equals("sign")) {
			sign(ctx, workflow, edited, perform);
		} else if (action.equals("reject")) {
			requireCommitted(edited);
			if (!isSigner(ctx, workflow)) {
				requireRoot(ctx, owner);
			}
			if (perform) {
				clearSignatures(edited);
				edited.put("editor", edited.get("committedBy"));
				change(edited, "status", "edited");
			}
		} else if (action.equals("release")) {
			release(ctx, owner, workflow, edited, perform);
		} else if (action.equals("unrelease") || action.equals("deactivate")) {
			Map released = ObjTree.releasedContent(ctx, owner);
			if (released == null) {
				throw refuse(ObjTree.path(ctx, owner) + " has no released content");
			}
			ObjTree.require(ctx, owner, workflow == null ? ObjTree.WRITE : ObjTree.ROOT);
			if (perform && action.equals("unrelease")) {
				released.put("status", "archived");
				owner.remove("releasedContentId");
			} else if (perform) {
				change(released, "validUntil", new Date());
			}
		} else if (action.equals("revert")) {
			requireEditor(ctx, owner, edited, true);
			if ("committed".equals(edited.get("status"))) {
				requireRoot(ctx, owner);
			}
			if (ObjTree.releasedContent(ctx, owner) == null) {
				throw refuse(ObjTree.path(ctx, owner) + " has no released content to revert to");
			}
			if (perform) {
				ObjTree.deleteContent(ctx, edited);
				owner.remove("editedContentId");
			}
		} else {
			throw new ApiException(ApiException.UNKNOWN_COMMAND, "unknown workflow action " + action);
		}
	}

	private static void edit(Context ctx, Map owner, Map workflow, Map edited, String versionId,
			boolean perform) throws ApiException {
		ObjTree.require(ctx, owner, ObjTree.WRITE);
		List groups = editGroups(workflow);
		if (!groups.isEmpty() && !ObjTree.isMeant(ctx, ctx.login(), groups.get(0))) {
			requireRoot(ctx, owner);
		}
		Map version = null;
		if (versionId != null) {
			version = ObjTree.content(ctx, versionId);
			if (!owner.get("id").equals(version.get("obj"))) {
				throw new ApiException(ApiException.NO_ENTRY, "content " + versionId + " is no version of "
						+ owner.get("id"));
			}
		}
		if (edited != null) {
			if ("committed".equals(edited.get("status"))) {
				throw refuse(ObjTree.path(ctx, owner) + " is committed");
			}
			if (!ctx.login().equals(edited.get("editor"))) {
				throw refuse(ObjTree.path(ctx, owner) + " is edited by " + edited.get("editor"));
			}
			if (version == null && !perform) {
				throw refuse(ObjTree.path(ctx, owner) + " is edited already");
			}
		}
		if (!perform || (edited != null && version == null)) {
			return;
		}
		if (edited != null) {
			ObjTree.deleteContent(ctx, edited);
		}
		Map from = version != null ? version : ObjTree.releasedContent(ctx, owner);
		Map content = ObjTree.newContent(ctx, owner, from, "edited");
		content.put("editor", ctx.login());
		content.put("editGroupIndex", new Integer(0));
		owner.put("editedContentId", content.get("id"));
	}

	private static void sign(Context ctx, Map workflow, Map edited, boolean perform)
			throws ApiException {
		requireCommitted(edited);
		List pending = pendingSignature(workflow, edited);
		if (pending == null) {
			throw refuse("no signature is pending");
		}
		if (!ObjTree.isMeant(ctx, ctx.login(), pending.get(1))) {
			throw refuse(ctx.login() + " is not in group " + pending.get(1));
		}
		List signatures = ObjTree.list(edited, "signatures");
		if (!Boolean.TRUE.equals(workflow.get("allowsMultipleSignatures"))) {
			for (Iterator i = signatures.iterator(); i.hasNext();) {
				if (ctx.login().equals(((Map)i.next()).get("login"))) {
					throw refuse(ctx.login() + " has signed already");
				}
			}
		}
		if (perform) {
			Map signature = new LinkedHashMap();
			signature.put("attribute", pending.get(0));
			signature.put("login", ctx.login());
			signature.put("time", new Date());
			signatures.add(signature);
			edited.put("signatures", signatures);
			change(edited, (String)pending.get(0), ctx.login());
		}
	}

	private static void release(Context ctx, Map owner, Map workflow, Map edited, boolean perform)
			throws ApiException {
		if (edited == null) {
			throw refuse(ObjTree.path(ctx, owner) + " has no working content");
		}
		ObjTree.require(ctx, owner, ObjTree.WRITE);
		if (workflow != null && (!"committed".equals(edited.get("status"))
				|| pendingSignature(workflow, edited) != null)) {
			if (!ObjTree.has(ctx, owner, ObjTree.ROOT)) {
				throw refuse("the workflow of " + ObjTree.path(ctx, owner) + " demands a committed, signed content");
			}
		}
		requireComplete(ctx, owner, edited);
		if (perform) {
			Map released = ObjTree.releasedContent(ctx, owner);
			if (released != null) {
				released.put("status", "archived");
			}
			edited.remove("editor");
			edited.remove("editGroupIndex");
			change(edited, "status", "released");
			owner.put("releasedContentId", edited.get("id"));
			owner.remove("editedContentId");
		}
	}

	/**
	 * Returns the first signature definition [attribute, group] of the workflow that the content
	 * lacks.
	 *
	 * @param workflow the workflow, or null
	 * @param content the content
	 * @return the definition, or null when none is pending
	 */
	public static List pendingSignature(Map workflow, Map content) {
		List defs = ObjTree.list(workflow, "signatureDefs");
		int given = ObjTree.list(content, "signatures").size();
		return given < defs.size() ? (List)defs.get(given) : null;
	}

	/**
	 * Returns the edit group that a content goes to when forwarded.
	 *
	 * @param ctx the context
	 * @param obj the object
	 * @param content the content
	 * @return the group name, or null when there is none
	 */
	public static String nextEditGroup(Context ctx, Map obj, Map content) {
		List groups = editGroups(ObjTree.workflow(ctx, obj));
		int next = index(content) + 1;
		return "edited".equals(content.get("status")) && next < groups.size() ? (String)groups.get(next) : null;
	}

	private static boolean isSigner(Context ctx, Map workflow) {
		for (Iterator i = ObjTree.list(workflow, "signatureDefs").iterator(); i.hasNext();) {
			if (ObjTree.isMeant(ctx, ctx.login(), ((List)i.next()).get(1))) {
				return true;
			}
		}
		return false;
	}

	private static void clearSignatures(Map edited) {
		for (Iterator i = ObjTree.list(edited, "signatures").iterator(); i.hasNext();) {
			edited.remove(((Map)i.next()).get("attribute"));
		}
		edited.remove("signatures");
	}

	/**
	 * Rebuilds the tasks of an object after an action: an edit task for the receiver of the
	 * working content (after give, forward or reject: its editor, or the current edit group), a
	 * sign task for the group of the pending signature of a committed content.
	 */
	private static void updateTasks(Context ctx, Map owner, String action, String comment) {
		Map tasks = ctx.store().table("task");
		for (Iterator i = tasks.values().iterator(); i.hasNext();) {
			if (owner.get("id").equals(((Map)i.next()).get("objectId"))) {
				i.remove();
			}
		}
		Map edited = ObjTree.editedContent(ctx, owner);
		Object responsible = null;
		String type = null;
		if (edited != null && "committed".equals(edited.get("status"))) {
			List pending = pendingSignature(ObjTree.workflow(ctx, owner), edited);
			responsible = pending == null ? null : pending.get(1);
			type = "sign";
		} else if (edited != null && (action.equals("give") || action.equals("forward") || action.equals("reject"))) {
			responsible = edited.get("editor");
			if (responsible == null) {
				List groups = editGroups(ObjTree.workflow(ctx, owner));
				responsible = groups.isEmpty() ? null : groups.get(Math.min(index(edited), groups.size() - 1));
			}
			type = "edit";
		}
		if (responsible != null) {
			Map task = new LinkedHashMap();
			task.put("id", ObjTree.newId(ctx, "task"));
			task.put("objectId", owner.get("id"));
			task.put("type", type);
			task.put("responsible", responsible);
			task.put("comment", comment);
			tasks.put(task.get("id"), task);
		}
	}

	/**
	 * Returns the names of the mandatory attributes (of the object class) that a content leaves
	 * empty.
	 *
	 * @param ctx the context
	 * @param obj the object
	 * @param content the content
	 * @return the attribute names
	 */
	public static List missingAttributes(Context ctx, Map obj, Map content) {
		List missing = new ArrayList();
		Map objClass = ObjTree.objClass(ctx, (String)ObjTree.contentOwner(ctx, obj).get("objClass"));
		for (Iterator i = ObjTree.list(objClass, "mandatoryAttributes").iterator(); i.hasNext();) {
			String name = (String)i.next();
			Object value = content.get(name);
			if (value == null || value.toString().length() == 0
					|| (value instanceof List && ((List)value).isEmpty())) {
				missing.add(name);
			}
		}
		return missing;
	}

	private static void requireComplete(Context ctx, Map owner, Map content) throws ApiException {
		List missing = missingAttributes(ctx, owner, content);
		if (!missing.isEmpty()) {
			throw refuse("mandatory attributes are empty: " + missing);
		}
	}

	private static List editGroups(Map workflow) {
		return ObjTree.list(workflow, "editGroups");
	}

	private static int index(Map edited) {
		Integer index = (Integer)edited.get("editGroupIndex");
		return index == null ? 0 : index.intValue();
	}

	private static void requireEdited(Map edited, boolean committedToo) throws ApiException {
		if (edited == null) {
			throw refuse("the object has no working content");
		}
		if (!committedToo && "committed".equals(edited.get("status"))) {
			throw refuse("the content is committed");
		}
	}

	private static void requireCommitted(Map edited) throws ApiException {
		if (edited == null || !"committed".equals(edited.get("status"))) {
			throw refuse("the object has no committed content");
		}
	}

	private static void requireEditor(Context ctx, Map owner, Map edited, boolean committedToo)
			throws ApiException {
		requireEdited(edited, committedToo);
		if (!ctx.login().equals(edited.get("editor"))) {
			requireRoot(ctx, owner);
		}
	}

	private static void requireRoot(Context ctx, Map owner) throws ApiException {
		ObjTree.require(ctx, owner, ObjTree.ROOT);
	}

	private static ApiException refuse(String reason) {
		return new ApiException(ApiException.PERMISSION_DENIED, reason);
	}

	private static void change(Map content, String key, Object value) {
		content.put(key, value);
		content.put("lastChanged", new Date());
	}
}
