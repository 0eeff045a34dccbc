package com.belbelio.libs.oif.cm;

import com.belbelio.libs.i18n.FixedLocalizedString;
import com.belbelio.libs.i18n.LocalizedString;
import com.belbelio.libs.oif.OifException;

import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * The least that is known of a CM object, also of one the user may not read: id, name, path,
 * type, whether it has children, is active and is a mirror, and the ids down from the root.
 */
public class CMMicroObject {

	private final CMObjectManager _manager;
	private final CMObjectHandle _handle;
	private final Map _fields;
	private final boolean _readable;

	/**
	 * Creates an object without data and without read permission.
	 */
	public CMMicroObject() {
		this(null, null, Collections.EMPTY_MAP, false);
	}

	/**
	 * Creates the object from the loaded fields.
	 *
	 * @param readable whether the user may read the object
	 */
	CMMicroObject(CMObjectManager manager, CMObjectHandle handle, Map fields, boolean readable) {
		_manager = manager;
		_handle = handle;
		_fields = fields;
		_readable = readable;
	}

	/**
	 * Returns the handles of the children, ordered by name ({@link CMObjectHandle} elements).
	 */
	public List fetchChildren() throws OifException {
		return _handle.fetchChildren();
	}

	/**
	 * Marks the list of children as complete; false forgets it, so that it is loaded anew.
	 */
	public void setChildrenListIsKnownToBeComplete(boolean complete) throws OifException {
		if (!complete) {
			_handle.forgetChildren();
		}
	}

	/**
	 * Returns the id.
	 */
	public String getId() {
		return string("id");
	}

	/**
	 * Returns the name.
	 */
	public String getName() {
		return string("name");
	}

	/**
	 * Returns the path, e.g. <code>/news/today</code>.
	 */
	public String getPath() {
		return string("path");
	}

	/**
	 * Returns the type, or null if it is unknown.
	 */
	public CMObjectType getType() {
		return CMObjectType.getType(string("objType"));
	}

	/**
	 * Returns what the object is shown as: here its name.
	 */
	public LocalizedString getLabel() throws OifException {
		return new FixedLocalizedString(getName());
	}

	/**
	 * Returns the ids of the objects from the root publication down to this one.
	 */
	public CMObjectIdPath getObjectsToRoot() throws OifException {
		return new CMObjectIdPath(CMFieldValues.list(_fields, "idPath"));
	}

	/**
	 * Tells whether the object has children.
	 */
	public boolean hasChildren() throws OifException {
		return bool("hasChildren");
	}

	/**
	 * Tells whether the released content of the object is valid now.
	 */
	public boolean isActive() {
		return bool("isActive");
	}

	/**
	 * Tells whether the object is a mirror of another object.
	 */
	public boolean isMirror() throws OifException {
		return bool("isMirror");
	}

	/**
	 * Tells whether the object is a mirror that was made explicitly.
	 */
	public boolean isExplicitMirror() throws OifException {
		return bool("isExplicitMirror");
	}

	/**
	 * Tells whether the object is a layout template.
	 */
	public boolean isTemplate() {
		return getType() == CMObjectType.TEMPLATE;
	}

	/**
	 * Tells whether the user may read the object; if not, only this micro object is known.
	 */
	public boolean userHasReadPermission() throws OifException {
		return _readable;
	}

	/**
	 * Returns the loaded fields.
	 */
	Map getFields() {
		return _fields;
	}

	/**
	 * Returns the manager that loaded the object.
	 */
	CMObjectManager getManager() {
		return _manager;
	}

	/**
	 * Returns the handle of the object.
	 */
	CMObjectHandle handle() {
		return _handle;
	}

	/**
	 * Returns a text field, or null.
	 */
	String string(String name) {
		return CMFieldValues.string(_fields, name);
	}

	/**
	 * Returns a boolean field.
	 */
	boolean bool(String name) {
		return CMFieldValues.bool(_fields, name);
	}
}
