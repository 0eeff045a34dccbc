package cmstub;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;

/**
 * What the entities outside the object tree (task overview, reminder list, content service)
 * need from the objects, in one place, answered from the object tree ({@link ObjTree}).
 */
public final class ObjectLookup {

	/** The object type of a put file does not fit the existing object. */
	public static final int TYPE_MISMATCH_EXISTING = 160000;
	/** The object type of a put file does not fit the object class chosen for it. */
	public static final int TYPE_MISMATCH_CLASS = 160001;
	/** A put may not create the object. */
	public static final int CREATION_FORBIDDEN = 160002;

	private ObjectLookup() {
	}

	/**
	 * Describes an object for task and reminder lists.
	 *
	 * @param ctx the context
	 * @param objectId the object id
	 * @param preferEdited whether the title comes from the edited content when there is one
	 * @return path, objectType, title, isActive (Boolean: it has a released content), isMirror
	 *         (Boolean); null if there is no such object
	 */
	public static Map describe(Context ctx, String objectId, boolean preferEdited) {
		Map obj = objectId == null ? null : (Map)ctx.store().table(ObjTree.OBJ).get(objectId);
		if (obj == null) {
			return null;
		}
		Map released = ObjTree.releasedContent(ctx, obj);
		Map content = preferEdited || released == null ? ObjTree.editedContent(ctx, obj) : released;
		if (content == null) {
			content = released;
		}
		Object title = content == null ? null : content.get("title");
		Map facts = new LinkedHashMap();
		facts.put("path", ObjTree.path(ctx, obj));
		facts.put("objectType", obj.get("objType"));
		facts.put("title", title == null || title.toString().length() == 0 ? obj.get("name") : title);
		facts.put("isActive", Boolean.valueOf(released != null));
		facts.put("isMirror", Boolean.valueOf(ObjTree.contentOwner(ctx, obj) != obj));
		return facts;
	}

	/**
	 * Returns the paths of the objects that have an edited (or a released) content, sorted.
	 *
	 * @param ctx the context
	 * @param released true for the released contents
	 * @return the paths
	 */
	public static List paths(Context ctx, boolean released) {
		List paths = new ArrayList();
		for (Iterator i = ctx.store().table(ObjTree.OBJ).values().iterator(); i.hasNext();) {
			Map obj = (Map)i.next();
			if ((released ? ObjTree.releasedContent(ctx, obj) : ObjTree.editedContent(ctx, obj)) != null) {
				paths.add(ObjTree.path(ctx, obj));
			}
		}
		Collections.sort(paths);
		return paths;
	}

	/**
	 * Returns the file of the edited (or released) content of the object at a path.
	 *
	 * @param ctx the context
	 * @param path the path
	 * @param released true for the released content
	 * @return {byte[] content, String MIME type}
	 * @throws ApiException 60009 when there is no such object or content
	 */
	public static Object[] file(Context ctx, String path, boolean released) throws ApiException {
		Map obj = object(ctx, path);
		Map content = released ? ObjTree.releasedContent(ctx, obj) : ObjTree.editedContent(ctx, obj);
		if (content == null) {
			throw new ApiException(ObjTree.NO_OBJECT, "no " + (released ? "released" : "edited")
					+ " content at " + path);
		}
		byte[] bytes = ContentEntity.bytes(content);
		return new Object[] {bytes == null ? new byte[0] : bytes,
			ObjTree.mimeType(ctx, (String)content.get("contentType"))};
	}

	/**
	 * Stores a file as the edited content of the object at a path: the object must exist and
	 * have the object type the file's extension stands for (system configuration
	 * gui.webDav.objectClasses); the user edits it if it has no working content.
	 *
	 * @param ctx the context
	 * @param path the path, its extension naming the content type
	 * @param bytes the file
	 * @throws ApiException CREATION_FORBIDDEN for a new path, TYPE_MISMATCH_EXISTING for a file of
	 *             another object type, a refusal of the workflow
	 */
	public static void putEdited(Context ctx, String path, byte[] bytes) throws ApiException {
		Map obj = ObjTree.byPath(ctx, path);
		if (obj == null) {
			throw new ApiException(CREATION_FORBIDDEN, "no object at " + path + " to store the file in");
		}
		int slash = path.lastIndexOf('/');
		int dot = path.lastIndexOf('.');
		String extension = dot > slash ? path.substring(dot + 1) : null;
		Element classes = ctx.store().config("gui.webDav.objectClasses");
		Element className = classes == null || extension == null ? null : Codec.child(classes, extension);
		Map objClass = className == null ? null : ObjTree.objClass(ctx, Codec.text(className));
		if (objClass != null && !objClass.get("objType").equals(obj.get("objType"))) {
			throw new ApiException(TYPE_MISMATCH_EXISTING, "a ." + extension + " file does not fit the "
					+ obj.get("objType") + " at " + path);
		}
		Map content = ObjTree.editedContent(ctx, obj);
		if (content == null || !ctx.login().equals(content.get("editor"))) {
			Workflow.perform(ctx, obj, content == null ? "edit" : "take", null, null);
			content = ObjTree.editedContent(ctx, obj);
		}
		ContentEntity.requireEditable(ctx, content);
		content.put("blob", bytes);
		if (extension != null) {
			content.put("contentType", extension);
		}
		LinkEntity.scanTextLinks(ctx, content);
		ContentEntity.changed(ctx, content);
	}

	/**
	 * Deactivates the object at a path (the workflow action deactivate).
	 *
	 * @param ctx the context
	 * @param path the path
	 * @throws ApiException 60009 when there is no such object, a refusal of the workflow
	 */
	public static void deactivate(Context ctx, String path) throws ApiException {
		Workflow.perform(ctx, object(ctx, path), "deactivate", null, null);
	}

	private static Map object(Context ctx, String path) throws ApiException {
		Map obj = ObjTree.byPath(ctx, path);
		if (obj == null) {
			throw new ApiException(ObjTree.NO_OBJECT, "no object at " + path);
		}
		return obj;
	}
}
