package com.belbelio.libs.oif.cm;

import com.belbelio.libs.oif.OifException;
import com.belbelio.libs.xmlapi.XMLAPIException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The handle of a CM object, by id. It loads the object's data on demand and keeps them: the
 * micro object (what may be known of an object the user may not read), the mini object (for
 * trees and lists) and the full object, and the list of children. The workflow actions on the
 * object go through the handle; each forgets the kept data.
 */
public class CMObjectHandle extends CMHandle {

	private final CMObjectManager _manager;
	private CMMicroObject _micro;
	private CMMiniObject _mini;
	private CMObject _object;
	private boolean _unreadable;
	private List _children;

	/**
	 * Creates the handle of the object with the given id.
	 */
	CMObjectHandle(CMObjectManager manager, String id) {
		super(id);
		_manager = manager;
	}

	/**
	 * Returns the id of the object.
	 */
	public String getObjectId() {
		return getIdentifier();
	}

	/**
	 * Fetches the object as {@link #fetchMiniObject(boolean)} with <code>true</code> does.
	 */
	public Object fetchNpsObject() throws OifException {
		return fetchMiniObject(true);
	}

	/**
	 * Returns the mini object (or the full object, if that is loaded).
	 *
	 * @throws NoReadPermissionException if the user may not read the object
	 * @throws ObjectDoesNotExistException if the object does not exist (any more)
	 */
	public CMMiniObject fetchMiniObject() throws OifException {
		CMMiniObject object = getCachedMiniObject();
		if (object != null) {
			return object;
		}
		if (isUnreadable()) {
			throw new NoReadPermissionException("The object may not be read.", getObjectId());
		}
		_manager.loadObjects(Collections.singletonList(this), CMObjectManager.MINI, false);
		return getCachedMiniObject();
	}

	/**
	 * Returns the mini object (or the full object, if that is loaded); of an object the user
	 * may not read, if allowed, the micro object, whose
	 * {@link CMMicroObject#userHasReadPermission()} is false.
	 *
	 * @param mayBeUnreadable whether the micro object of an object the user may not read is
	 *        returned instead of throwing a {@link NoReadPermissionException}
	 */
	public CMMicroObject fetchMiniObject(boolean mayBeUnreadable) throws OifException {
		try {
			return fetchMiniObject();
		} catch (NoReadPermissionException e) {
			if (!mayBeUnreadable) {
				throw e;
			}
			synchronized (this) {
				if (_micro != null) {
					return _micro;
				}
			}
			_manager.loadObjects(Collections.singletonList(this), CMObjectManager.MICRO, false);
			synchronized (this) {
				return _micro;
			}
		}
	}

	/**
	 * Returns the full object.
	 *
	 * @param refresh whether the object is loaded anew even if it is kept
	 */
	public CMObject fetchObject(boolean refresh) throws OifException {
		synchronized (this) {
			if (!refresh && _object != null) {
				return _object;
			}
		}
		_manager.loadObjects(Collections.singletonList(this), CMObjectManager.FULL, false);
		synchronized (this) {
			return _object;
		}
	}

	/**
	 * Returns a copy of the full object, freshly loaded, whose properties may be changed and
	 * stored.
	 */
	public CMModifiableObject createModifiableObject() throws OifException {
		return new CMModifiableObject(_manager, this, fetchObject(true).getFields());
	}

	/**
	 * Returns the groups that have the permissions on the object.
	 */
	public CMObjectPermissions fetchPermissions() throws OifException {
		Map fields;
		try {
			fields = _manager.objectAccessor().mget(getObjectId(),
					java.util.Arrays.asList(CMObjectPermissions.ALL_PERMISSIONS));
		} catch (XMLAPIException e) {
			throw OifErrors.translate(e, OifErrors.OBJECT, getObjectId());
		}
		Map permissions = new HashMap();
		for (int i = 0; i < CMObjectPermissions.ALL_PERMISSIONS.length; i++) {
			String name = CMObjectPermissions.ALL_PERMISSIONS[i];
			permissions.put(name, _manager.toGroupHandles(CMFieldValues.list(fields, name)));
		}
		return new CMObjectPermissions(getObjectId(), permissions);
	}

	/**
	 * Returns the mirrors of the object, as a list of {@link CMMirrorLink}.
	 */
	public List fetchMirrorLinks() throws OifException {
		List links = new ArrayList();
		for (Iterator i = _manager.fetchList(getObjectId(), "mirrors", null).iterator(); i.hasNext();) {
			Map fields = (Map) i.next();
			links.add(new CMMirrorLink(_manager.getObjectHandle(CMFieldValues.string(fields, "id")),
					CMFieldValues.string(fields, "path"),
					CMObjectType.getType(CMFieldValues.string(fields, "objType"))));
		}
		return links;
	}

	/**
	 * Returns the links in other objects' contents that lead to this object, as a list of
	 * {@link CMSuperlink}.
	 */
	public List fetchSuperlinks() throws OifException {
		List links = new ArrayList();
		for (Iterator i = _manager.fetchList(getObjectId(), "superlinks", null).iterator(); i.hasNext();) {
			Map fields = (Map) i.next();
			links.add(new CMSuperlink(
					_manager.getObjectHandle(CMFieldValues.string(fields, "sourceObjectId")),
					CMFieldValues.string(fields, "sourcePath"),
					CMObjectType.getType(CMFieldValues.string(fields, "sourceObjType")),
					CMFieldValues.string(fields, "displayTitle"),
					CMFieldValues.string(fields, "sourceAttribute"),
					CMFieldValues.bool(fields, "isSourceReadable")));
		}
		return links;
	}

	/**
	 * Returns the handles of the object classes the object may have.
	 */
	public Set fetchValidObjectClassHandles() throws OifException {
		Object names;
		try {
			names = _manager.objectAccessor().get(getObjectId(), "validObjClasses");
		} catch (XMLAPIException e) {
			throw OifErrors.translate(e, OifErrors.OBJECT, getObjectId());
		}
		Set handles = new HashSet();
		if (names instanceof List) {
			for (Iterator i = ((List) names).iterator(); i.hasNext();) {
				handles.add(_manager.getRtcManager().getObjClassHandle((String) i.next()));
			}
		}
		return handles;
	}

	/**
	 * Creates a child of the object.
	 *
	 * @return the handle of the new object
	 */
	public CMObjectHandle createChild(String name, CMObjClassHandle objClass) throws OifException {
		return _manager.createObject(this, name, objClass);
	}

	/**
	 * Deletes the object.
	 */
	public void delete() throws OifException {
		String parent = getCachedParentId();
		try {
			_manager.objectAccessor().delete(getObjectId());
		} catch (XMLAPIException e) {
			throw CMObjectManager.translateChange(e, getObjectId());
		}
		forgetData();
		if (parent != null) {
			_manager.forgetObject(parent);
		}
	}

	/**
	 * Starts editing the object: the user becomes the editor of a new working content.
	 *
	 * @param contentId the content to restore as the working content, or null for a copy of the
	 *        released content
	 * @param comment the comment for the log, or null
	 */
	public void edit(String contentId, String comment) throws OifException {
		try {
			_manager.objectAccessor().edit(getObjectId(), contentId, comment);
		} catch (XMLAPIException e) {
			throw CMObjectManager.translateChange(e, getObjectId());
		}
		forgetData();
	}

	/**
	 * Takes the working content over from its editor.
	 */
	public void take(String comment) throws OifException {
		_manager.performAction(this, "take", comment);
	}

	/**
	 * Hands the working content to a user or group.
	 */
	public void give(CMPeopleHandle receiver, String comment) throws OifException {
		try {
			_manager.objectAccessor().give(getObjectId(), receiver.getIdentifier(), comment);
		} catch (XMLAPIException e) {
			throw CMObjectManager.translateChange(e, getObjectId());
		}
		forgetData();
	}

	/**
	 * Passes the working content on to the next edit group of the workflow.
	 */
	public void forward(String comment) throws OifException {
		_manager.performAction(this, "forward", comment);
	}

	/**
	 * Commits the working content, so that it can be signed and released.
	 */
	public void commit(String comment) throws OifException {
		_manager.performAction(this, "commit", comment);
	}

	/**
	 * Signs the committed content.
	 */
	public void sign(String comment) throws OifException {
		_manager.performAction(this, "sign", comment);
	}

	/**
	 * Sends the committed content back to editing.
	 */
	public void reject(String comment) throws OifException {
		_manager.performAction(this, "reject", comment);
	}

	/**
	 * Releases the working content.
	 */
	public void release(String comment) throws OifException {
		_manager.performAction(this, "release", comment);
	}

	/**
	 * Withdraws the released content.
	 */
	public void unrelease(String comment) throws OifException {
		_manager.performAction(this, "unrelease", comment);
	}

	/**
	 * Drops the working content.
	 */
	public void revert(String comment) throws OifException {
		_manager.performAction(this, "revert", comment);
	}

	/**
	 * Ends the validity of the released content now.
	 */
	public void deactivate(String comment) throws OifException {
		_manager.performAction(this, "deactivate", comment);
	}

	/**
	 * Forgets the kept data, so that they are loaded anew.
	 */
	public void refresh() throws OifException {
		forgetData();
	}

	/**
	 * Returns the handles of the children, loading them once.
	 */
	List fetchChildren() throws OifException {
		synchronized (this) {
			if (_children != null) {
				return _children;
			}
		}
		List children = Collections.unmodifiableList(_manager.loadChildren(this));
		synchronized (this) {
			_children = children;
		}
		return children;
	}

	/**
	 * Forgets the list of children.
	 */
	synchronized void forgetChildren() {
		_children = null;
	}

	/**
	 * Returns the list of children if it is kept, else null.
	 */
	synchronized List getCachedChildren() {
		return _children;
	}

	/**
	 * Forgets the kept records, the list of children and the kept contents of the object.
	 */
	synchronized void forgetData() {
		CMMiniObject mini = getCachedMiniObject();
		if (mini != null) {
			forgetContent(mini.getEditedContentHandle());
			forgetContent(mini.getReleasedContentHandle());
		}
		_micro = null;
		_mini = null;
		_object = null;
		_unreadable = false;
		_children = null;
	}

	/**
	 * Keeps a loaded record: a full, a mini or (of an unreadable object) a micro object.
	 */
	synchronized void setRecord(CMMicroObject record) {
		if (record instanceof CMObject) {
			_object = (CMObject) record;
			_mini = _object;
			_unreadable = false;
		} else if (record instanceof CMMiniObject) {
			_mini = (CMMiniObject) record;
			_unreadable = false;
		} else {
			_micro = record;
		}
	}

	/**
	 * Notes that the user may not read the object.
	 */
	synchronized void setUnreadable() {
		_unreadable = true;
		_mini = null;
		_object = null;
	}

	/**
	 * Tells whether the record of the given level is kept, or the object is known to be
	 * unreadable and its micro object is kept.
	 */
	synchronized boolean hasRecord(int level) {
		if (_unreadable && _micro != null) {
			return true;
		}
		return level == CMObjectManager.FULL ? _object != null : _mini != null;
	}

	/**
	 * Returns the kept full or mini object, or null.
	 */
	synchronized CMMiniObject getCachedMiniObject() {
		return _object != null ? _object : _mini;
	}

	/**
	 * Returns the id of the parent from a kept record, or null.
	 */
	synchronized String getCachedParentId() {
		CMMicroObject record = _mini != null ? _mini : _micro;
		return record == null ? null : CMFieldValues.string(record.getFields(), "parent");
	}

	private static void forgetContent(CMContentHandle handle) {
		if (handle != null) {
			handle.forgetData();
		}
	}

	private synchronized boolean isUnreadable() {
		return _unreadable;
	}
}
